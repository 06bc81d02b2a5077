package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.LogRequestPayload
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

/**
 * Passes outgoing websocket requests downstream while the session is active;
 * otherwise reconnects and sends the request directly.
 */
class HandleWebsocketRequestsCollector(
    private val downstream: FlowCollector<GarrovioWebsocketRequest>,
    private val client: GarrovioWebsocketClient
) : FlowCollector<GarrovioWebsocketRequest> {
    override suspend fun emit(value: GarrovioWebsocketRequest) {
        // If the socket is still active, emit the payload and leave.
        if (client.websocketSession?.isActive == true) {
            downstream.emit(value)
            return
        }

        // Something has failed, so try to reconnect
        client.reconnect("request handler")

        // Wait for the reconnect before sending the request again
        delay(GarrovioWebsocketClient.reconnectTimeout)
        if (value.payload !is LogRequestPayload) {
            client.sendRequest(value)
        }
    }
}
