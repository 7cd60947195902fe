package higherkindness.mu.rpc

/** Where a client connects. */
sealed trait ChannelFor

final case class ChannelForAddress(host: String, port: Int) extends ChannelFor
