/*
 * Assembles a gRPC ServerServiceDefinition from descriptor and handler pairs. The work is deferred
 * in Sync, so building, and any error it throws, happen in F.
 */
package higherkindness.mu.rpc.internal.service

import cats.effect.Sync
import io.grpc.{MethodDescriptor, ServerCallHandler, ServerMethodDefinition, ServerServiceDefinition}

import scala.language.existentials

object GRPCServiceDefBuilder {

  def build[F[_]](
      serviceName: String,
      calls: (MethodDescriptor[Req, Res], ServerCallHandler[Req, Res]) forSome { type Req; type Res }*)(
      implicit F: Sync[F]): F[ServerServiceDefinition] =
    F.delay {
      calls
        .foldLeft(ServerServiceDefinition.builder(serviceName)) {
          // The existential lets the pairs differ in request and response types, while each
          // descriptor must match its own handler.
          case (builder, (descriptor, handler)) =>
            builder.addMethod(ServerMethodDefinition.create(descriptor, handler))
        }
        .build()
    }
}
