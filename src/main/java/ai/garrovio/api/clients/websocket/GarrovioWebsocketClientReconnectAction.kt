/*
 * A reconnect handler: each value it receives triggers client.clientConnect(), and the Boolean
 * itself is ignored.
 */
package ai.garrovio.api.clients.websocket

internal class GarrovioWebsocketClientReconnectAction(private val client: GarrovioWebsocketClient) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(value: Boolean) {
        client.clientConnect()
    }
}
