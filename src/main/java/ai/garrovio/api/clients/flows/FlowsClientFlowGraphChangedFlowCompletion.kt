/*
 * Stops the flow graph change subscription once its result flow completes. A failure is reported
 * unless it is a cancellation. The request is then removed from currentSubscriptions and a WS_STOP
 * with its payload is sent, on every completion.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs when the flow graph subscription completes: reports a failure, then stops the subscription.
 */
public class FlowsClientFlowGraphChangedFlowCompletion(
    private val client: GarrovioWebsocketClient,
    private val request: GarrovioWebsocketRequest,
) : suspend (FlowCollector<SubscribeFlowGraphChangeResultPayload>, Throwable?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<SubscribeFlowGraphChangeResultPayload>,
        cause: Throwable?,
    ) {
        // The let block runs only for a non-null cause, so a normal completion skips straight to
        // logging and cleanup.
        cause?.let {
            // Cancellation is treated as an expected end and is not reported.
            if (cause !is CancellationException) {
                client.errorConsoleLogger("ShareResultFlow error: $cause")
            }
        }

        GarrovioWebsocketClient.logger.info(SubscriptionCompleteMessage(request))

        client.currentSubscriptions.remove(request)
        // The stop uses the subscribe request's payload so it names the same subscription.
        client.sendRequest(GarrovioWebsocketRequest(WebsocketClientMessages.WS_STOP, request.payload))
    }
}
