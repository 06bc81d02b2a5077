/*
 * Sends each incoming request over the client's current websocket session and emits Unit
 * downstream once the send attempt ends. A cancelled send hands the request back to
 * client.sendRequest, and any other exception is only logged.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import io.ktor.client.plugins.websocket.sendSerialized
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MappedRequestCollector(
    private val downstream: FlowCollector<Unit>,
    private val client: GarrovioWebsocketClient
): FlowCollector<GarrovioWebsocketRequest> {

    override suspend fun emit(value: GarrovioWebsocketRequest) {
        // Without an open session the request is skipped, and nothing is emitted downstream for
        // it.
        val websocketSession = client.websocketSession ?: return
        downstream.emit(run {
            try {
                websocketSession.sendSerialized(value)
            } catch (e: CancellationException) {
                // Sending was cancelled, so the request is sent again
                GarrovioWebsocketClient.logger.debug(GarrovioWebsocketClientHandleWebsocketRequestsClosedMessage)
                // The request goes back to the client rather than being lost, and downstream still
                // receives Unit.
                client.sendRequest(value)
                Unit
            } catch (e: Exception) {
                GarrovioWebsocketClient.logger.error(GarrovioWebsocketClientHandleWebsocketRequestsErrorMessage(e))
            }
        })
    }
}
