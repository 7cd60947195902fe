package higherkindness.mu.rpc.protocol

/** The argument that carries no data; on the wire, the empty message. */
object Empty
