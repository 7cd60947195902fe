/*
 * Builds an in-memory health-check service. A Ref holds the map from service to status, and a hot
 * subject carries each setStatus to watchers. setStatus writes the map and then publishes. watch
 * merges the later publishes for one service with a read of the map. clearStatus and cleanAll
 * change the map without publishing anything.
 */
package higherkindness.mu.rpc.healthcheck.monix

import cats.effect.Effect
import cats.effect.concurrent.Ref
import cats.syntax.all._
import higherkindness.mu.rpc.healthcheck.unary.handler._
import higherkindness.mu.rpc.protocol.Empty
import monix.execution.Scheduler
import monix.reactive.Observable
import monix.reactive.subjects.ConcurrentSubject
import serviceMonix.HealthCheckServiceMonix

object HealthCheckHandler {

  /** The statuses live in memory, one set per handler; a service with none is UNKNOWN. */
  def apply[F[_]](implicit F: Effect[F], S: Scheduler): F[HealthCheckServiceMonix[F]] =
    Ref.of[F, Map[HealthCheck, ServerStatus]](Map.empty).map { statuses =>
      // Created once per handler and shared by all its watchers; being hot, it pushes only the
      // sets made after a watcher has subscribed.
      val updates = ConcurrentSubject.publish[HealthStatus]

      new HealthCheckServiceMonix[F] {
        def check(service: HealthCheck): F[ServerStatus] =
          statuses.get.map(_.getOrElse(service, ServerStatus("UNKNOWN")))

        def setStatus(newStatus: HealthStatus): F[Unit] =
          statuses.update(_.updated(newStatus.service, newStatus.status)) *>
            F.delay(updates.onNext(newStatus)).void

        def clearStatus(service: HealthCheck): F[Unit] = statuses.update(_ - service)

        def checkAll(empty: Empty.type): F[AllStatus] =
          // Each map entry becomes one HealthStatus, listed in the map's iteration order.
          statuses.get.map(all => AllStatus(all.toList.map((HealthStatus.apply _).tupled)))

        def cleanAll(empty: Empty.type): F[Unit] = statuses.set(Map.empty)

        /** Listens before it reads the current status, so a set in between may come first. */
        def watch(service: HealthCheck): Observable[HealthStatus] =
          Observable(
            updates.filter(_.service == service),
            Observable.from(check(service)).map(HealthStatus(service, _))).merge
      }
    }
}
