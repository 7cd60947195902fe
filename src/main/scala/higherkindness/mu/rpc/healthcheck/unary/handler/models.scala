package higherkindness.mu.rpc.healthcheck.unary.handler

final case class HealthCheck(name: String)

/** status is "SERVING", "NOT_SERVING" or "UNKNOWN". */
final case class ServerStatus(status: String)

final case class HealthStatus(service: HealthCheck, status: ServerStatus)

final case class AllStatus(all: List[HealthStatus])
