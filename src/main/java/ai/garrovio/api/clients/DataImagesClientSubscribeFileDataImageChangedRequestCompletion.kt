/*
 * Cleans up one file data image subscription when its result flow ends. The signature matches a
 * Flow.onCompletion action, so cause is null after normal completion and set after a failure or
 * cancellation; the collector is not used.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.SubscribeFileDataImageChangedResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

// Runs when the subscription flow completes: reports real errors, then stops the subscription on the server.
class DataImagesClientSubscribeFileDataImageChangedRequestCompletion(
    private val client: GarrovioWebsocketClient,
    private val request: GarrovioWebsocketRequest,
) : suspend (FlowCollector<SubscribeFileDataImageChangedResultPayload>, Throwable?) -> Unit {

    override suspend operator fun invoke(
        collector: FlowCollector<SubscribeFileDataImageChangedResultPayload>,
        cause: Throwable?
    ) {
        // Cancellation is the usual way a collector stops, so only other causes reach the error
        // console.
        if (cause != null && cause !is CancellationException) {
            client.errorConsoleLogger.invoke("ShareResultFlow error: $cause")
        }

        // This is logged at info level on every completion, including failed and cancelled ones.
        GarrovioWebsocketClient.logger.info { "Websocket complete subscription: $request" }

        // The request is dropped from currentSubscriptions before the stop is sent.
        client.currentSubscriptions.remove(request)
        // The stop reuses the original payload, so it names the same subscription.
        client.sendRequest(GarrovioWebsocketRequest(WebsocketClientMessages.WS_STOP, request.payload))
    }
}
