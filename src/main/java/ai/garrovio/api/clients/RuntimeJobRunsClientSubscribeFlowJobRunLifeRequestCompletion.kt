/*
 * Ends a flow job run life subscription once its result flow completes, normally (null cause), by
 * cancellation or with an error. The collector argument goes unused; only the cause and the stored
 * request matter.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeResultPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

// Runs when the subscription flow completes: drops the subscription and tells the server to stop it.
public class RuntimeJobRunsClientSubscribeFlowJobRunLifeRequestCompletion(
  private val client: GarrovioWebsocketClient,
  private val request: GarrovioWebsocketRequest
) : suspend (FlowCollector<SubscribeFlowJobRunLifeResultPayload>, Throwable?) -> Unit {
   public override suspend operator fun invoke(collector: FlowCollector<SubscribeFlowJobRunLifeResultPayload>, cause: Throwable?) {
          // A CancellationException marks an expected end of collection, so it is not reported as
          // an error.
          if (cause != null && cause !is CancellationException) {
            client.errorConsoleLogger.invoke("ShareResultFlow error: $cause");
          }
          GarrovioWebsocketClient.logger.info { "Websocket complete subscription: $request" };
          // The request leaves currentSubscriptions first, and then a WS_STOP built from the same
          // payload is sent, so the stop refers to the same subscription.
          client.currentSubscriptions.remove(request);
          client.sendRequest( GarrovioWebsocketRequest(WebsocketClientMessages.WS_STOP, request.payload));
        }
}
