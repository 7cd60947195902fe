/*
 * Adapts effect-returning and Observable-returning functions into gRPC server method handlers,
 * setting the reply compression on the call before any reply is sent. unaryMethod runs f and
 * answers from its outcome. serverStreamingMethod forwards each emitted item and ties the call's
 * cancel to the subscription.
 */
package higherkindness.mu.rpc.internal.server

import cats.effect.{Effect, IO}
import io.grpc.stub.{ServerCallStreamObserver, ServerCalls, StreamObserver}
import monix.execution.{Ack, Scheduler}
import monix.reactive.Observable

object unaryCalls {

  /** Replies with f's result, or ends the call with its error. */
  def unaryMethod[F[_], Req, Res](f: Req => F[Res], compression: Option[String])(
      implicit F: Effect[F]): ServerCalls.UnaryMethod[Req, Res] =
    (request: Req, observer: StreamObserver[Res]) => {
      monixCalls.compress(observer, compression)
      // runAsync only describes the run; unsafeRunSync starts it, and the reply is sent whenever f
      // finishes.
      F.runAsync(f(request)) {
        case Right(response) => IO { observer.onNext(response); observer.onCompleted() }
        case Left(e) => IO(observer.onError(e))
      }.unsafeRunSync()
    }
}

object monixCalls {

  /** Sends what f's Observable emits and ends as it does; a cancelled call cancels it. */
  def serverStreamingMethod[Req, Res](f: Req => Observable[Res], compression: Option[String])(
      implicit S: Scheduler): ServerCalls.ServerStreamingMethod[Req, Res] =
    (request: Req, observer: StreamObserver[Res]) => {
      val call = compress(observer, compression)
      // Each item is sent at once and Ack.Continue is returned, so the Observable never waits on
      // the client.
      val subscription = f(request).subscribe(
        response => { observer.onNext(response); Ack.Continue },
        e => observer.onError(e),
        () => observer.onCompleted())
      call.setOnCancelHandler(() => subscription.cancel())
    }

  private[server] def compress[Res](
      observer: StreamObserver[Res],
      compression: Option[String]): ServerCallStreamObserver[Res] = {
    val call = observer.asInstanceOf[ServerCallStreamObserver[Res]]
    compression.foreach(call.setCompression)
    call
  }
}
