/*
 * Stand-in of the Garrovio back end, for the example and the tests: a plain Ktor server that answers the routes the
 * library's clients call, computing each answer from the request and its in-memory state. It is not the back end.
 * Start it on its own with `mvn -q test-compile exec:java -Dexec.mainClass=ai.garrovio.stub.StandInBackendKt
 * -Dexec.args=PORT` (or the environment variable GARROVIO_STAND_IN_PORT); it listens on 127.0.0.1.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json

/** JSON as the library's callers configure it; map keys may be objects. */
val standInJson = Json {
    ignoreUnknownKeys = true
    allowStructuredMapKeys = true
}

/** The in-memory state of the stand-in back end that several route groups share. */
class StandInBackend {
    private val ids = AtomicInteger(0)

    /** The next id: ids are given out in order. */
    fun nextId(): Int = ids.incrementAndGet()

    fun now(): String = Instant.now().toString()

    val hub = SubscriptionHub()

    /** The user signed in through the sign-in stand-in, if any. */
    @Volatile
    var signedInUserId: String? = null

    val flows: MutableMap<FlowId, StoredFlow> = java.util.Collections.synchronizedMap(LinkedHashMap())

    /** The active version of each flow. */
    val activeVersions = java.util.concurrent.ConcurrentHashMap<FlowId, FlowVersionId>()

    /** The id of the flow job of a flow, if it has one; the run routes set it. */
    lateinit var flowJobIdOf: (FlowId) -> FlowJobId?

    /** Starts a run of a flow as `/runtime/job-run/start` does and calls `onEnd` once it has ended; the run routes set it. */
    lateinit var startRun: suspend (flow: StoredFlow, onEnd: suspend () -> Unit) -> JobRunDescriptor

    fun newPermissions(): UiPermissions = UiPermissions(owner = Role(signedInUserId ?: "anonymous", "OWNER"), roles = emptyList())
}

/** A flow as the stand-in keeps it. */
class StoredFlow(
    val id: FlowId,
    var name: String,
    var nodes: List<Node>,
    val createdAt: String,
    var permissions: UiPermissions,
) {
    var updatedAt: String = createdAt
    var memory: Map<String, String> = emptyMap()
    var epoch: Int = 0
    var settings: ExactFlowSettings = ExactFlowSettings()
    var lastChangeSet: GraphAndMemoryChangeSet? = null
}

/** Applies a permissions delta: removed principals go, added roles replace those of the same principal. */
fun UiPermissions.apply(delta: PermissionsDelta): UiPermissions {
    val changed = delta.removed.toSet() + delta.added.map { it.principalId }
    return copy(roles = roles.filter { it.principalId !in changed } + delta.added)
}

fun UiPermissions.toPermissions(): Permissions = Permissions(listOfNotNull(owner) + roles)

/**
 * Sorts [items] by the key that the query parameter `sortBy` names among [keys] (the given order when it names none),
 * descending when the parameter `sortType` is `desc`.
 */
fun <T> ApplicationCall.sortedAsAsked(items: List<T>, keys: Map<String, (T) -> String>): List<T> {
    val sorted = keys[request.queryParameters["sortBy"]]?.let { key -> items.sortedBy(key) } ?: items
    return if (request.queryParameters["sortType"].equals("desc", ignoreCase = true)) sorted.reversed() else sorted
}

/** Answers a JSON `null`, which the clients read as an absent value. */
suspend fun ApplicationCall.respondNull() = respondText("null", ContentType.Application.Json, HttpStatusCode.OK)

fun Application.standInModule(backend: StandInBackend) {
    install(ContentNegotiation) { json(standInJson) }
    install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Cbor) }
    routing {
        websocketRoute(backend)
        accountRoutes(backend)
        flowRoutes(backend)
        driveRoutes(backend)
        connectorRoutes(backend)
        runRoutes(backend)
    }
}

/** Starts the stand-in on 127.0.0.1:[port] (0: a free port). */
fun startStandIn(port: Int, backend: StandInBackend = StandInBackend()): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = "127.0.0.1") { standInModule(backend) }.start(wait = false)

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("GARROVIO_STAND_IN_PORT")?.toInt() ?: 8080
    val server = startStandIn(port)
    val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
    println("Garrovio stand-in back end listening on http://127.0.0.1:$actualPort")
    Thread.currentThread().join()
}

/** A CSV file as the stand-in reads it: the header and all the rows. */
class CsvTable(val header: List<String>, val rows: List<List<String>>)

/** Reads the CSV file at [path]; a missing file fails with an [IllegalArgumentException]. */
fun readCsv(path: String, delimiter: String = ","): CsvTable {
    val file = java.io.File(path)
    require(file.isFile) { "File not found: $path" }
    val lines = file.readLines().filter { it.isNotBlank() }.map { it.split(delimiter) }
    return CsvTable(lines.firstOrNull() ?: emptyList(), lines.drop(1))
}
