package higherkindness.mu.rpc.channel

import cats.effect.Sync
import higherkindness.mu.rpc.{ChannelFor, ChannelForAddress}
import io.grpc.{ManagedChannel, ManagedChannelBuilder}

import scala.language.existentials

/** A setting applied to the channel builder. */
sealed trait ManagedChannelConfig

/** No TLS. */
final case class UsePlaintext() extends ManagedChannelConfig

class ManagedChannelInterpreter[F[_]](
    channelFor: ChannelFor,
    channelConfigList: List[ManagedChannelConfig])(implicit F: Sync[F]) {

  /** Builds a new channel each time it runs. */
  def build: F[ManagedChannel] = F.delay(unsafeBuild)

  def unsafeBuild: ManagedChannel = {
    val builder = channelFor match {
      case ChannelForAddress(host, port) => ManagedChannelBuilder.forAddress(host, port)
    }
    channelConfigList.foreach { case UsePlaintext() => builder.usePlaintext() }
    builder.build()
  }
}
