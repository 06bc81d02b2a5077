package ai.garrovio.stub

import io.ktor.server.routing.Route

fun Route.accountRoutes(backend: StandInBackend) {
}
