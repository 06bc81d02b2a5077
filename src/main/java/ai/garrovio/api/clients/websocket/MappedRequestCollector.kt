package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import io.ktor.client.plugins.websocket.sendSerialized
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MappedRequestCollector<T>(
    private val downstream: FlowCollector<Unit>,
    private val client: GarrovioWebsocketClient
): FlowCollector<T> {

    override suspend fun emit(value: T) {
        val request = value as GarrovioWebsocketRequest
        val websocketSession = client.websocketSession ?: return
        downstream.emit(run {
            try {
                websocketSession.sendSerialized(request)
            } catch (e: CancellationException) {
                // Sending was cancelled, so the request is sent again
                GarrovioWebsocketClient.logger.debug(GarrovioWebsocketClientHandleWebsocketRequestsClosedMessage)
                client.sendRequest(request)
                Unit
            } catch (e: Exception) {
                GarrovioWebsocketClient.logger.error(GarrovioWebsocketClientHandleWebsocketRequestsErrorMessage(e))
            }
        })
    }
}
