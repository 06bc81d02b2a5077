/*
 * Lazily builds a log text naming the completed websocket subscription request, formatting it only
 * when invoked.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest

public class SubscribeMigrateUserRequestLogMessage(private val request: GarrovioWebsocketRequest) : () -> Any? {
    override fun invoke(): Any = "Websocket complete subscription: $request"
}
