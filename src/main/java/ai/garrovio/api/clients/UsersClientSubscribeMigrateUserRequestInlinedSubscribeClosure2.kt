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
public class UsersClientSubscribeMigrateUserRequestInlinedSubscribeClosure2(
    private val client: GarrovioWebsocketClient,
    private val request: GarrovioWebsocketRequest,
) : suspend (FlowCollector<SubscribeMigrateUserResultPayload>, Throwable?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<SubscribeMigrateUserResultPayload>,
        result: Throwable?,
    ) {
        if (result != null && result !is CancellationException) {
            client.errorConsoleLogger.invoke("ShareResultFlow error: $result")
        }

        GarrovioWebsocketClient.logger.info(SubscribeMigrateUserRequestLogMessage(request))

        client.currentSubscriptions.remove(request)
        client.sendRequest(
            GarrovioWebsocketRequest(
                WebsocketClientMessages.WS_STOP,
                request.payload
            )
        )
    }
}
