package ai.garrovio.api

import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.core.graph.node.Node
import ai.garrovio.stub.StandInBackend
import ai.garrovio.stub.standInJson
import ai.garrovio.stub.startStandIn
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.cbor.Cbor
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/** Builds the `HttpClient` as a caller of the library does. */
fun garrovioHttpClient(baseUrl: String) = HttpClient(CIO) {
    // Every request is resolved against [baseUrl], so clients can use relative paths, and is
    // marked as JSON by default.
    defaultRequest {
        url(baseUrl)
        contentType(ContentType.Application.Json)
    }
    install(ContentNegotiation) { json(standInJson) }
    // Websocket frames are converted with CBOR, the same format handed to the websocket client in
    // `StandInTest`.
    install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Cbor) }
}

/** A test class run against one stand-in back end started on a free port. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class StandInTest {
    val backend = StandInBackend()
    private lateinit var server: EmbeddedServer<*, *>
    lateinit var http: HttpClient
    val websocket by lazy { GarrovioWebsocketClient(http, Cbor, isSecured = false, errorConsoleLogger = {}) }

    /** Creates a flow of [nodes] as a caller does. */
    suspend fun createFlow(name: String, vararg nodes: Node): FlowId =
        FlowsClient(http, websocket).createFlow(flowName = name, nodes = nodes.toList()).flowId

    @BeforeAll
    fun startStandIn() {
        server = startStandIn(0, backend)
        // `resolvedConnectors` suspends, hence `runBlocking`; with port 0 it yields the port
        // actually bound.
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        http = garrovioHttpClient("http://127.0.0.1:$port/")
    }

    @AfterAll
    fun stopStandIn() {
        // The client is closed before the server stops.
        http.close()
        server.stop(0, 0)
    }
}
