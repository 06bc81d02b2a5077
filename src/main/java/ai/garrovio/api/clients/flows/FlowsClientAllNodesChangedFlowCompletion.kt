/*
 * Runs as the completion step of the all nodes state change subscription flow. A non-cancellation
 * error is written to the client's error console, then the completion is logged. After that, the
 * request is removed from currentSubscriptions and a WS_STOP with the same payload is sent.
 * Cleanup and the stop run on every completion, whatever the cause.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles errors and cleanup for all nodes change subscription
 */
class FlowsClientAllNodesChangedFlowCompletion(
    private val websocketClient: GarrovioWebsocketClient,
    private val subscribeWebsocketMessage: GarrovioWebsocketRequest
) : suspend (FlowCollector<SubscribeAllNodesStateChangeResultPayload>, Throwable?) -> Unit {

    /**
     * The parameter is named error, but it holds the flow's terminal cause, which is null when the
     * flow completed normally.
     */
    override suspend fun invoke(
        collector: FlowCollector<SubscribeAllNodesStateChangeResultPayload>,
        error: Throwable?
    ) {
        // Handle error if present
        if (error != null && error !is CancellationException) {
            // Cancellation is excluded because it is the ordinary way a subscriber stops
            // collecting.
            websocketClient.errorConsoleLogger("ShareResultFlow error: $error")
        }

        // This info log appears for every completion, before the subscription is cleaned up.
        GarrovioWebsocketClient.logger.info { "Websocket complete subscription: $subscribeWebsocketMessage" }

        // Clean up subscription
        websocketClient.currentSubscriptions.remove(subscribeWebsocketMessage)

        // Send stop request
        websocketClient.sendRequest(
            GarrovioWebsocketRequest(
                WebsocketClientMessages.WS_STOP,
                subscribeWebsocketMessage.payload
            )
        )
    }
}
