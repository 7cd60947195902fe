/*
 * Runs the monix health-check service end to end. server starts a fresh HealthCheckHandler on a
 * free localhost port, and connected opens a client to it. main drives set, check, checkAll, watch
 * and cleanAll through that client, printing each result. The tests reuse server and connected.
 */
package higherkindness.mu.rpc.healthcheck.monix

import java.net.InetSocketAddress

import cats.effect.Resource
import higherkindness.mu.rpc.ChannelForAddress
import higherkindness.mu.rpc.healthcheck.unary.handler._
import higherkindness.mu.rpc.protocol.Empty
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import monix.eval.Task
import monix.execution.Scheduler
import serviceMonix.HealthCheckServiceMonix

/** Sets a status for each NAME=STATUS argument on a local server and prints what the client sees. */
object HealthCheckExample {

  implicit val S: Scheduler = Scheduler.global

  /** bindService over a new HealthCheckHandler, served on a free localhost port. */
  val server: Resource[Task, Server] =
    // The handler is implicit because bindService takes it that way.
    Resource.make(HealthCheckHandler[Task].flatMap { implicit handler =>
      HealthCheckServiceMonix.bindService[Task].map(service =>
        NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0))
          .addService(service).build().start())
    })(server => Task(server.shutdownNow().awaitTermination()))

  val connected: Resource[Task, HealthCheckServiceMonix[Task]] =
    // The client resource is acquired after the server and released before it.
    server.flatMap(s => HealthCheckServiceMonix.client[Task](ChannelForAddress("localhost", s.getPort)))

  def main(args: Array[String]): Unit = {
    // Splitting at most once keeps any further = inside the status; an argument without = is
    // dropped by collect.
    val statuses = args.toList.map(_.split("=", 2)).collect { case Array(name, status) =>
      HealthStatus(HealthCheck(name), ServerStatus(status))
    }
    connected.use { client =>
      for {
        _ <- Task.traverse(statuses)(client.setStatus)
        _ <- Task.traverse(statuses)(s =>
          client.check(s.service).map(r => println(s"check ${s.service.name}: ${r.status}")))
        _ <- client.checkAll(Empty).map(all => println(s"checkAll: $all"))
        _ <- Task.traverse(statuses.take(1)) { first =>
          val next = ServerStatus(if (first.status.status == "SERVING") "NOT_SERVING" else "SERVING")
          // With db=SERVING, watch first gives the current SERVING, which equals first, so
          // NOT_SERVING is set. That set arrives as the second item and take(2) ends the stream;
          // the second item is not first, so no further set follows.
          client.watch(first.service).take(2).mapEval(seen =>
            Task(println(s"watch: $seen")) >>
              Task.when(seen == first)(client.setStatus(HealthStatus(first.service, next)))).completedL
        }
        _ <- client.cleanAll(Empty)
        _ <- client.checkAll(Empty).map(all => println(s"checkAll after cleanAll: $all"))
      } yield ()
    }.runSyncUnsafe()
  }
}
