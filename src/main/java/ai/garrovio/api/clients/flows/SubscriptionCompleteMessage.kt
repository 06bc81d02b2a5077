/*
 * Function object that builds text announcing a websocket subscription's completion, including the
 * request's string form, on each call.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest

public class SubscriptionCompleteMessage(
    private val request: GarrovioWebsocketRequest,
) : () -> String {
    public override fun invoke(): String =
        "Websocket complete subscription: $request"
}
