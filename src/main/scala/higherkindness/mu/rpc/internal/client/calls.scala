/*
 * Bridges gRPC client stub calls into effects. unary turns the single reply into an Async result,
 * and serverStreaming turns a streamed reply into a Monix Observable. Both hand gRPC a
 * StreamObserver whose callbacks feed either the effect's callback or the subscriber.
 */
package higherkindness.mu.rpc.internal.client

import cats.effect.Async
import io.grpc.{CallOptions, Channel, MethodDescriptor}
import io.grpc.stub.{ClientCalls, StreamObserver}
import monix.eval.Task
import monix.execution.Cancelable
import monix.reactive.{Observable, OverflowStrategy}
import monix.reactive.observers.Subscriber

object unaryCalls {

  /** One call when run: the reply, or the call's error. */
  def unary[F[_], Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions)(implicit F: Async[F]): F[Res] =
    F.async { cb =>
      ClientCalls.asyncUnaryCall(
        channel.newCall(descriptor, options),
        request,
        new StreamObserver[Res] {
          def onNext(value: Res): Unit = cb(Right(value))
          def onError(t: Throwable): Unit = cb(Left(t))
          // Does nothing, because the reply or the error has already completed the effect.
          def onCompleted(): Unit = ()
        })
    }
}

object monixCalls {

  /** Each subscription makes its own call; a cancel or an early stop downstream cancels it. */
  def serverStreaming[Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions): Observable[Res] =
    // defer makes a fresh call for each subscriber rather than one call shared by all of them.
    Observable.defer {
      val call = channel.newCall(descriptor, options)
      val cancel = Task(call.cancel("cancelled by the subscriber", null))
      Observable
        .create(OverflowStrategy.Unbounded) { (subscriber: Subscriber.Sync[Res]) =>
          ClientCalls.asyncServerStreamingCall(
            call,
            request,
            new StreamObserver[Res] {
              def onNext(value: Res): Unit = { subscriber.onNext(value); () }
              def onError(t: Throwable): Unit = subscriber.onError(t)
              def onCompleted(): Unit = subscriber.onComplete()
            })
          // Cancellation goes through the two hooks below, so this Cancelable itself does nothing.
          Cancelable.empty
        }
        .doOnEarlyStop(cancel)
        .doOnSubscriptionCancel(cancel)
    }
}
