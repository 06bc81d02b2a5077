package ai.garrovio.api

import ai.garrovio.api.clients.AuthClient
import ai.garrovio.api.types.webscoket.MigrateUserRequestPayload
import ai.garrovio.api.types.webscoket.ResetTableDataCache
import ai.garrovio.api.types.webscoket.SubscribeMigrateUserResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WebsocketClientTest : StandInTest() {
    /**
     * Checks every 50 ms; after 30 s `withTimeout` throws and the test fails.
     */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(30_000) { while (!condition()) delay(50) }

    @Test
    fun `connects on the first request, sends messages, subscribes and stops`() = runBlocking {
        // The signed-in user's id is what the migration result is expected to carry in the check
        // further down.
        val userId = AuthClient(http).authorize("ada@example.com", "state").user!!.userId
        websocket.sendMessage(ResetTableDataCache(FlowId("1"), NodeId("2")))
        waitFor { backend.hub.messages.isNotEmpty() }
        // The first recorded request must be the connection init, so the connection was opened by
        // this send.
        assertEquals(WebsocketClientMessages.WS_CONNECTION_INIT, backend.hub.requests.first().messageType)
        assertEquals(listOf(ResetTableDataCache(FlowId("1"), NodeId("2"))), backend.hub.messages)

        val result = withTimeout(30_000) {
            // `first()` stops collecting after one non-null result; the test then expects a stop
            // request and no remaining subscription.
            websocket.subscribe<SubscribeMigrateUserResultPayload>(MigrateUserRequestPayload).filterNotNull().first()
        }
        assertEquals(userId, result.state.result)
        waitFor { backend.hub.requests.any { it.messageType == WebsocketClientMessages.WS_STOP } }
        waitFor { backend.hub.subscriptions.isEmpty() }
    }

    @Test
    fun `subscribes again after the server drops the connection`() = runBlocking {
        val results = CopyOnWriteArrayList<SubscribeMigrateUserResultPayload>()
        val collecting = launch {
            websocket.subscribe<SubscribeMigrateUserResultPayload>(MigrateUserRequestPayload).filterNotNull().toList(results)
        }
        waitFor { backend.hub.subscriptions.isNotEmpty() && results.isNotEmpty() }
        // The counts are taken after this pause, and the checks after the drop only pass once
        // subscribes and results go beyond them.
        delay(500)
        val subscribes = backend.hub.requests.count { it.messageType == WebsocketClientMessages.WS_SUBSCRIBE }
        val received = results.size
        backend.hub.dropConnections()
        // A subscribe beyond the baseline shows the client subscribed again without being asked.
        waitFor { backend.hub.requests.count { it.messageType == WebsocketClientMessages.WS_SUBSCRIBE } > subscribes }
        waitFor { results.size > received }
        // The flow does not end by itself, so without this cancel `runBlocking` would wait for the
        // launched collector forever.
        collecting.cancel()
    }
}
