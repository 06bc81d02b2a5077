package ai.garrovio.api.clients.flows

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs error if an unexpected Throwable is passed,
 * sends [GarrovioWebsocketRequest] with type of [WebsocketClientMessages.WS_STOP],
 * removes request from [GarrovioWebsocketClient.currentSubscriptions]
 */
internal class FlowsClientNodeChangedFlowCompletion(
    private val client: GarrovioWebsocketClient,
    private val request: GarrovioWebsocketRequest,
) : suspend (FlowCollector<SubscribeNodeStateChangeResultPayload>, Throwable?) -> Unit
{
    // Called once when the flow ends, however it ends; the collector is not used.
    override suspend fun invoke(collector: FlowCollector<SubscribeNodeStateChangeResultPayload>, cause: Throwable?)
    {
        // if error is unknown, log it
        if (cause != null && cause !is CancellationException) // shouldn't this be a warning?
            // The if has no braces, so only this call depends on it; the info log, the removal and
            // the stop always run.
            client.errorConsoleLogger( "ShareResultFlow error: $cause" )

        GarrovioWebsocketClient.logger.info { "Websocket complete subscription: $request" }
        // Undoes the add made at subscribe time; the stop then reuses the original payload.
        client.currentSubscriptions.remove(request)
        client.sendRequest(GarrovioWebsocketRequest(
            WebsocketClientMessages.WS_STOP,
            request.payload
        ))
    }
}
