/*
 * Exercises the monix health-check service over a real local server taken from HealthCheckExample,
 * and the protobuf marshaller on its own. Each test that uses connected or server gets its own
 * handler, so statuses never carry over between tests. Each test returns its Task run as a Future
 * for munit to await.
 */
package higherkindness.mu.rpc.healthcheck.monix

import java.util.concurrent.TimeUnit.SECONDS

import cats.effect.Resource
import higherkindness.mu.rpc.ChannelForAddress
import higherkindness.mu.rpc.channel.{ManagedChannelInterpreter, UsePlaintext}
import HealthCheckExample.{connected, server, S}
import higherkindness.mu.rpc.healthcheck.unary.handler._
import higherkindness.mu.rpc.internal.encoders.pbd.marshaller
import higherkindness.mu.rpc.protocol.Empty
import io.grpc.StatusRuntimeException
import monix.eval.Task
import serviceMonix.HealthCheckServiceMonix

class HealthCheckTest extends munit.FunSuite {
  private val db = HealthCheck("db")
  private val cache = HealthCheck("cache")
  private def status(service: HealthCheck, s: String) = HealthStatus(service, ServerStatus(s))

  test("check gives UNKNOWN until setStatus, and a later setStatus replaces the status") {
    connected.use { client =>
      for {
        unset <- client.check(db)
        _ <- client.setStatus(status(db, "SERVING"))
        _ <- client.setStatus(status(db, "NOT_SERVING"))
        set <- client.check(db)
      } yield assertEquals((unset.status, set.status), ("UNKNOWN", "NOT_SERVING"))
    }.runToFuture
  }

  test("clearStatus forgets that service only; checkAll lists the rest, until cleanAll") {
    connected.use { client =>
      for {
        _ <- Task.traverse(List(status(db, "SERVING"), status(cache, "NOT_SERVING")))(client.setStatus)
        _ <- client.clearStatus(db)
        cleared <- client.check(db)
        all <- client.checkAll(Empty)
        _ <- client.cleanAll(Empty)
        none <- client.checkAll(Empty)
      } yield assertEquals((cleared.status, all, none),
        ("UNKNOWN", AllStatus(List(status(cache, "NOT_SERVING"))), AllStatus(Nil)))
    }.runToFuture
  }

  // The watch is already listening when the UNKNOWN read arrives, so the later sets run at that
  // point: the cache set is filtered out, and the db set becomes the second item.
  test("watch gives the current status, then later sets of that service only") {
    connected.use { client =>
      val later = Task.traverse(List(status(cache, "SERVING"), status(db, "NOT_SERVING")))(client.setStatus).void
      client.watch(db)
        .mapEval(seen => Task.when(seen.status.status == "UNKNOWN")(later).as(seen))
        .take(2)
        .toListL
        .map(seen => assertEquals(seen, List(status(db, "UNKNOWN"), status(db, "NOT_SERVING"))))
    }.runToFuture
  }

  test("messages stream as protobuf and parse back unchanged") {
    // The expected bytes pin the exact wire encoding of one HealthStatus.
    val bytes = marshaller[HealthStatus].stream(status(db, "SERVING")).readAllBytes()
    assertEquals(
      bytes.map(b => f"$b%02x").mkString(" "),
      "0a 04 0a 02 64 62 12 09 0a 07 53 45 52 56 49 4e 47")
    // The second entry holds only empty strings, which are never written yet must parse back
    // equal.
    val all = AllStatus(List(status(db, "SERVING"), status(HealthCheck(""), "")))
    assertEquals(marshaller[AllStatus].parse(marshaller[AllStatus].stream(all)), all)
    // A message whose only field is empty encodes to no bytes at all.
    assertEquals(marshaller[HealthCheck].stream(HealthCheck("")).available(), 0)
  }

  test("each factory's client, and its with* copy, reaches the server") {
    server.use { s =>
      val address = ChannelForAddress("localhost", s.getPort)
      val channel = new ManagedChannelInterpreter[Task](address, List(UsePlaintext())).build
      val clients = List(
        HealthCheckServiceMonix.clientFromChannel[Task](channel),
        Resource.eval(Task(HealthCheckServiceMonix.unsafeClient[Task](address))),
        Resource.eval(channel.map(HealthCheckServiceMonix.unsafeClientFromChannel[Task](_))))
      // The type pattern gives the Client type, which carries withDeadlineAfter.
      Task.traverse(clients)(_.use { case c: HealthCheckServiceMonix.Client[Task] =>
        c.withDeadlineAfter(10, SECONDS).check(db)
      }).map(checked => assertEquals(checked.map(_.status), List.fill(3)("UNKNOWN")))
    }.runToFuture
  }

  test("calls through a released client fail") {
    // use(Task.pure) hands out the client after its resource has been released.
    connected.use(Task.pure).flatMap { released =>
      // failed turns each failure into the value and itself fails if a call succeeds, so both
      // calls must fail; parSequence runs them together.
      Task.parSequence(List(released.check(db), released.watch(db).firstL).map(_.failed))
    }.map(errors => assert(errors.forall(_.isInstanceOf[StatusRuntimeException]), errors)).runToFuture
  }
}
