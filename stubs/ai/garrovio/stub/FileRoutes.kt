/*
 * Stand-in of the Garrovio back end: file transfer (uploaded bytes kept under their path and served back) and a plain
 * endpoint that external API calls can reach.
 */
package ai.garrovio.stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentLength
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route

fun Route.fileRoutes() {
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    route("/files/{path...}") {
        /** Stores the bytes under the path; an upload must declare its Content-Length. */
        put {
            val path = call.parameters.getAll("path").orEmpty().joinToString("/")
            if (call.request.contentLength() == null) {
                return@put call.respondText("Content-Length required", status = HttpStatusCode.LengthRequired)
            }
            files[path] = call.receive<ByteArray>()
            call.respondText("${files.getValue(path).size}", status = HttpStatusCode.Created)
        }
        get {
            val path = call.parameters.getAll("path").orEmpty().joinToString("/")
            files[path]?.let { call.respondBytes(it) } ?: call.respondText("File $path not found", status = HttpStatusCode.NotFound)
        }
    }

    /** Answers any method with the method and the body it was sent. */
    route("/echo") {
        handle { call.respondText("${call.request.httpMethod.value} ${call.receiveText()}") }
    }
}
