/*
 * Closes a migrate user subscription after its result flow completes, with the shape of a
 * Flow.onCompletion action. The collector is unused, and the cause decides only whether an error
 * is logged.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.SubscribeMigrateUserResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * Completion handler of the subscription: reports real failures, then stops the subscription on the server.
 */
public class UsersClientSubscribeMigrateUserRequestCompletion(
    private val client: GarrovioWebsocketClient,
    private val request: GarrovioWebsocketRequest,
) : suspend (FlowCollector<SubscribeMigrateUserResultPayload>, Throwable?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<SubscribeMigrateUserResultPayload>,
        cause: Throwable?,
    ) {
        // A null cause means normal completion, and CancellationException means collection was
        // stopped. Neither is reported.
        if (cause != null && cause !is CancellationException) {
            client.errorConsoleLogger.invoke("ShareResultFlow error: $cause")
        }

        GarrovioWebsocketClient.logger.info(SubscribeMigrateUserRequestLogMessage(request))

        // The request leaves currentSubscriptions before the WS_STOP is sent.
        client.currentSubscriptions.remove(request)
        // The stop request reuses the subscribe payload so that both name the same subscription.
        client.sendRequest(
            GarrovioWebsocketRequest(
                WebsocketClientMessages.WS_STOP,
                request.payload
            )
        )
    }
}
