/*
 * Runs a command-line walk through the client API. It builds one Ktor HTTP client that sends JSON
 * and speaks CBOR over websockets, and wraps it in the auth, teams, prompts and flows clients. It
 * prints each call's result in order, then creates a flow, changes its memory and waits for the
 * first graph change on that flow before closing the client and ending the process.
 */
package ai.garrovio.example

import ai.garrovio.api.clients.AuthClient
import ai.garrovio.api.clients.PromptsClient
import ai.garrovio.api.clients.TeamsClient
import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.graph.MemoryChangeSet
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json

/** Signs in, makes a team and a flow, and follows the flow's graph changes, against the back end at the given URL. */
fun main(args: Array<String>): Unit = runBlocking {
    // The first command-line argument, if any, overrides the built-in local URL.
    val baseUrl = args.firstOrNull() ?: "http://127.0.0.1:8080/"
    val http = HttpClient(CIO) {
        // Every request resolves against baseUrl and is sent as JSON unless it says otherwise.
        defaultRequest {
            url(baseUrl)
            contentType(ContentType.Application.Json)
        }
        install(ContentNegotiation) {
            // ignoreUnknownKeys skips response fields the types do not declare instead of failing,
            // and allowStructuredMapKeys lets maps with non-primitive keys be read and written.
            json(Json { ignoreUnknownKeys = true; allowStructuredMapKeys = true })
        }
        // Websocket messages are serialized with CBOR, matching the Cbor instance given to the
        // websocket client.
        install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Cbor) }
    }
    val websocket = GarrovioWebsocketClient(http, Cbor, isSecured = false, errorConsoleLogger = { System.err.println(it) })
    val auth = AuthClient(http)
    val flows = FlowsClient(http, websocket)

    println("Signed in: ${auth.authorize(code = "ada@example.com", state = "example")}")
    println("Subscription: ${auth.checkSubscription()}")
    println("Team: ${TeamsClient(http).createTeam("Analysts")}")
    println("Prompts: ${PromptsClient(http).prompts()}")

    val flowId = flows.createFlow(flowName = "Example flow").flowId
    println("Flows: ${flows.allFlows(sortBy = "name", sortType = "asc")}")

    // Sends no graph changes and one memory change set.
    val update = flows.updateFlow(flowId, emptyList(), listOf(MemoryChangeSet("owner", "ada")), epoch = 0)
    println("Memory after the update: ${update.graphMemory}")
    // Fails with a timeout exception if no change arrives within 30 seconds; the exception then
    // propagates out of runBlocking, so exitProcess is never reached.
    val change = withTimeout(30_000) { flows.flowGraphChangedFlow(flowId).first() }
    println("Graph change pushed over the websocket: $change")

    http.close()
}.also { exitProcess(0) }
