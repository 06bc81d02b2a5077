package ai.garrovio.stub

import io.ktor.server.routing.Route

fun Route.flowRoutes(backend: StandInBackend) {
}
