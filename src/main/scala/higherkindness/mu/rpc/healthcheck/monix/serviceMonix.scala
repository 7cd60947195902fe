/*
 * Defines a gRPC health-check service contract and its wiring for Monix streaming. The trait
 * declares five unary operations that return the effect F, plus a server-streaming watch that
 * returns a Monix Observable. The companion builds one gRPC MethodDescriptor per operation, all
 * under the service name "HealthCheckServiceMonix". bindService pairs each descriptor with a
 * server handler that calls an implementation of the trait, and Client sends each call through the
 * same descriptors over a channel. The Resource-based constructors shut their channel down on
 * release, while the unsafe ones leave the channel's lifetime to the caller.
 */
package higherkindness.mu.rpc.healthcheck.monix

import cats.effect.{ConcurrentEffect, ContextShift, Resource}
import higherkindness.mu.rpc.healthcheck.unary.handler._
import higherkindness.mu.rpc.ChannelFor
import higherkindness.mu.rpc.channel.{ManagedChannelConfig, ManagedChannelInterpreter, UsePlaintext}
import higherkindness.mu.rpc.internal.encoders.pbd._
import higherkindness.mu.rpc.internal.server.{monixCalls, unaryCalls}
import higherkindness.mu.rpc.internal.service.GRPCServiceDefBuilder
import higherkindness.mu.rpc.protocol.Empty

import io.grpc.{CallOptions, ManagedChannel, MethodDescriptor}
import io.grpc.MethodDescriptor.MethodType
import io.grpc.stub.{AbstractStub, ServerCalls}
import monix.execution.Scheduler
import monix.reactive.Observable

object serviceMonix {

  /**
   * Contract shared by server implementations, which bindService receives implicitly, and by
   * Client, which implements it by forwarding every call over gRPC.
   */
  trait HealthCheckServiceMonix[F[_]] {

    def check(service: HealthCheck): F[ServerStatus]

    def setStatus(newStatus: HealthStatus): F[Unit]

    def clearStatus(service: HealthCheck): F[Unit]

    def checkAll(empty: Empty.type): F[AllStatus]

    def cleanAll(empty: Empty.type): F[Unit]

    /**
     * The only streaming operation, so both the server and client sides route it through the
     * monixCalls helpers rather than the unaryCalls ones.
     */
    def watch(service: HealthCheck): Observable[HealthStatus]

  }

  object HealthCheckServiceMonix {

    /**
     * Marshallers are found implicitly at each call site, and a new descriptor is built on every
     * call. generateFullMethodName joins service and method with a slash, giving
     * "HealthCheckServiceMonix/check", and server and client must agree on that string.
     */
    def checkMethodDescriptor(
        implicit ReqM: MethodDescriptor.Marshaller[HealthCheck],
        RespM: MethodDescriptor.Marshaller[ServerStatus]): MethodDescriptor[HealthCheck, ServerStatus] =
      MethodDescriptor
        .newBuilder(ReqM, RespM)
        .setType(MethodType.UNARY)
        .setFullMethodName(
          MethodDescriptor.generateFullMethodName("HealthCheckServiceMonix", "check"))
        .build()

    def setStatusMethodDescriptor(
        implicit ReqM: MethodDescriptor.Marshaller[HealthStatus],
        RespM: MethodDescriptor.Marshaller[Unit]): MethodDescriptor[HealthStatus, Unit] =
      MethodDescriptor
        .newBuilder(ReqM, RespM)
        .setType(MethodType.UNARY)
        .setFullMethodName(
          MethodDescriptor.generateFullMethodName("HealthCheckServiceMonix", "setStatus"))
        .build()

    def clearStatusMethodDescriptor(
        implicit ReqM: MethodDescriptor.Marshaller[HealthCheck],
        RespM: MethodDescriptor.Marshaller[Unit]): MethodDescriptor[HealthCheck, Unit] =
      MethodDescriptor
        .newBuilder(ReqM, RespM)
        .setType(MethodType.UNARY)
        .setFullMethodName(
          MethodDescriptor.generateFullMethodName("HealthCheckServiceMonix", "clearStatus"))
        .build()

    def checkAllMethodDescriptor(
        implicit ReqM: MethodDescriptor.Marshaller[Empty.type],
        RespM: MethodDescriptor.Marshaller[AllStatus]): MethodDescriptor[Empty.type, AllStatus] =
      MethodDescriptor
        .newBuilder(ReqM, RespM)
        .setType(MethodType.UNARY)
        .setFullMethodName(
          MethodDescriptor.generateFullMethodName("HealthCheckServiceMonix", "checkAll"))
        .build()

    def cleanAllMethodDescriptor(
        implicit ReqM: MethodDescriptor.Marshaller[Empty.type],
        RespM: MethodDescriptor.Marshaller[Unit]): MethodDescriptor[Empty.type, Unit] =
      MethodDescriptor
        .newBuilder(ReqM, RespM)
        .setType(MethodType.UNARY)
        .setFullMethodName(
          MethodDescriptor.generateFullMethodName("HealthCheckServiceMonix", "cleanAll"))
        .build()

    /**
     * Marked SERVER_STREAMING, unlike the five unary descriptors above. This must agree with
     * asyncServerStreamingCall in bindService and with serverStreaming in Client.watch, or calls
     * will not match up.
     */
    def watchMethodDescriptor(
        implicit ReqM: MethodDescriptor.Marshaller[HealthCheck],
        RespM: MethodDescriptor.Marshaller[HealthStatus]): MethodDescriptor[HealthCheck, HealthStatus] =
      MethodDescriptor
        .newBuilder(ReqM, RespM)
        .setType(MethodType.SERVER_STREAMING)
        .setFullMethodName(
          MethodDescriptor.generateFullMethodName("HealthCheckServiceMonix", "watch"))
        .build()

    /**
     * Each handler is built from a method of the implicit algebra, so the implementation must be
     * in implicit scope together with the Scheduler. The service definition is returned inside F
     * because GRPCServiceDefBuilder.build produces it in F.
     */
    def bindService[F[_]](
        implicit CE: ConcurrentEffect[F],
        algebra: HealthCheckServiceMonix[F],
        S: Scheduler): F[_root_.io.grpc.ServerServiceDefinition] =
      GRPCServiceDefBuilder.build[F](
        "HealthCheckServiceMonix",
        (
          checkMethodDescriptor,
          ServerCalls.asyncUnaryCall(unaryCalls.unaryMethod(algebra.check, None))),
        (
          setStatusMethodDescriptor,
          ServerCalls.asyncUnaryCall(unaryCalls.unaryMethod(algebra.setStatus, None))),
        (
          clearStatusMethodDescriptor,
          ServerCalls.asyncUnaryCall(unaryCalls.unaryMethod(algebra.clearStatus, None))),
        (
          checkAllMethodDescriptor,
          ServerCalls.asyncUnaryCall(unaryCalls.unaryMethod(algebra.checkAll, None))),
        (
          cleanAllMethodDescriptor,
          ServerCalls.asyncUnaryCall(unaryCalls.unaryMethod(algebra.cleanAll, None))),
        (
          watchMethodDescriptor,
          ServerCalls.asyncServerStreamingCall(monixCalls.serverStreamingMethod(algebra.watch, None)))
      )

    /**
     * Channels are built through ManagedChannelInterpreter with plaintext as the default
     * configuration. The inner Resource only wraps the channel in a Client, and its release is a
     * no-op, so all cleanup comes from the outer channel Resource.
     */
    def client[F[_]](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        options: CallOptions = CallOptions.DEFAULT)(
        implicit CE: ConcurrentEffect[F],
        CS: ContextShift[F],
        S: Scheduler): Resource[F, HealthCheckServiceMonix[F]] = {
      // the channel is shut down when the resource is released
      Resource
        .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
          CE.void(CE.delay(channel.shutdown())))
        .flatMap(ch =>
          Resource.make[F, HealthCheckServiceMonix[F]](CE.delay(new Client[F](ch, options)))(_ =>
            CE.unit))
    }

    /**
     * The supplied F[ManagedChannel] is run when the resource is acquired. Even though the caller
     * supplies the channel, this resource takes ownership of it and shuts it down on release.
     */
    def clientFromChannel[F[_]](
        channel: F[ManagedChannel],
        options: CallOptions = CallOptions.DEFAULT)(
        implicit CE: ConcurrentEffect[F],
        CS: ContextShift[F],
        S: Scheduler): Resource[F, HealthCheckServiceMonix[F]] = {
      Resource
        .make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
        .flatMap(ch =>
          Resource.make[F, HealthCheckServiceMonix[F]](CE.delay(new Client[F](ch, options)))(_ =>
            CE.unit))
    }

    /**
     * unsafeBuild creates the channel immediately, outside of F. No shutdown is ever registered
     * for it, so the caller has no handle with which to close it.
     */
    def unsafeClient[F[_]](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        options: CallOptions = CallOptions.DEFAULT)(
        implicit CE: ConcurrentEffect[F],
        CS: ContextShift[F],
        S: Scheduler): HealthCheckServiceMonix[F] = {
      new Client[F](
        new ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild,
        options)
    }

    /**
     * Wraps an existing plain Channel without taking ownership of it. The io.grpc.Channel type
     * exposes no shutdown, so closing it is left to whoever created it.
     */
    def unsafeClientFromChannel[F[_]](
        channel: _root_.io.grpc.Channel,
        options: CallOptions = CallOptions.DEFAULT)(
        implicit CE: ConcurrentEffect[F],
        CS: ContextShift[F],
        S: Scheduler): HealthCheckServiceMonix[F] = {
      new Client[F](channel, options)
    }

    /**
     * Extending AbstractStub lets the standard stub copy methods derive new Clients that keep this
     * channel but use changed CallOptions. The effect instances are exposed as vals.
     */
    class Client[F[_]](
        channel: _root_.io.grpc.Channel,
        options: CallOptions = CallOptions.DEFAULT)(
        implicit val CE: ConcurrentEffect[F],
        val CS: ContextShift[F],
        val S: Scheduler)
        extends AbstractStub[Client[F]](channel, options) with HealthCheckServiceMonix[F] {
      /**
       * AbstractStub calls this hook whenever it copies the stub. Returning a Client here keeps
       * the copied stub's type, so it still implements the service trait.
       */
      override def build(channel: _root_.io.grpc.Channel, options: CallOptions): Client[F] =
        new Client[F](channel, options)

      /**
       * The request is sent with this stub's channel and options, and the reply is decoded by the
       * descriptor's response marshaller. The result is suspended in F through ConcurrentEffect.
       */
      def check(input: HealthCheck): F[ServerStatus] =
        _root_.higherkindness.mu.rpc.internal.client.unaryCalls
          .unary[F, HealthCheck, ServerStatus](
            input,
            HealthCheckServiceMonix.checkMethodDescriptor,
            channel,
            options)

      /**
       * Same unary pattern as check; the Unit response still needs a Unit marshaller in implicit
       * scope.
       */
      def setStatus(input: HealthStatus): F[Unit] =
        _root_.higherkindness.mu.rpc.internal.client.unaryCalls
          .unary[F, HealthStatus, Unit](
            input,
            HealthCheckServiceMonix.setStatusMethodDescriptor,
            channel,
            options)

      def clearStatus(input: HealthCheck): F[Unit] =
        _root_.higherkindness.mu.rpc.internal.client.unaryCalls
          .unary[F, HealthCheck, Unit](
            input,
            HealthCheckServiceMonix.clearStatusMethodDescriptor,
            channel,
            options)

      /**
       * Empty.type requests must be marshalled through an implicit Marshaller[Empty.type], the
       * same as on the server side.
       */
      def checkAll(input: Empty.type): F[AllStatus] =
        _root_.higherkindness.mu.rpc.internal.client.unaryCalls
          .unary[F, Empty.type, AllStatus](
            input,
            HealthCheckServiceMonix.checkAllMethodDescriptor,
            channel,
            options)

      def cleanAll(input: Empty.type): F[Unit] =
        _root_.higherkindness.mu.rpc.internal.client.unaryCalls
          .unary[F, Empty.type, Unit](
            input,
            HealthCheckServiceMonix.cleanAllMethodDescriptor,
            channel,
            options)

      /**
       * Unlike the unary calls, this is not parameterised by F. It returns an Observable built by
       * the Monix client helper, which emits each HealthStatus message the server streams.
       */
      def watch(input: HealthCheck): Observable[HealthStatus] =
        _root_.higherkindness.mu.rpc.internal.client.monixCalls
          .serverStreaming[HealthCheck, HealthStatus](
            input,
            HealthCheckServiceMonix.watchMethodDescriptor,
            channel,
            options)

    }

  }

}
