/*
 * Finishes a job run state change subscription when its result flow completes, whether normally,
 * by cancellation or by an error. The original subscribe request is held in the field named
 * message and drives both the cleanup and the stop.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

// Runs when the subscription flow completes: drops the subscription and tells the server to stop it.
class RuntimeJobRunsClientSubscribeJobRunStateChangeRequestCompletion(
    private val client: GarrovioWebsocketClient,
    private val message: GarrovioWebsocketRequest,
) : suspend (FlowCollector<SubscribeJobRunStateChangeResultPayload>, Throwable?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<SubscribeJobRunStateChangeResultPayload>,
        cause: Throwable?,
    ) {
        // Only non-cancellation failures are reported, because cancellation is an expected way to
        // end collection.
        if (cause != null && cause !is CancellationException) {
            client.errorConsoleLogger("ShareResultFlow error: $cause")
        }
        GarrovioWebsocketClient.logger.info { "Websocket complete subscription: $message" }
        // The request is removed by equality, so a later completion of the same request finds
        // nothing to remove.
        client.currentSubscriptions.remove(message)
        // WS_STOP carries the subscribe request's own payload, so it identifies the same
        // subscription.
        client.sendRequest(
            GarrovioWebsocketRequest(
                WebsocketClientMessages.WS_STOP,
                message.payload
            )
        )
    }
}
