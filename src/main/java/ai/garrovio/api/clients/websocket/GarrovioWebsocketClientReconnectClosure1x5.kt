package ai.garrovio.api.clients.websocket

internal class GarrovioWebsocketClientReconnectClosure1x5(private val client: GarrovioWebsocketClient) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(value: Boolean) {
        client.clientConnect()
    }
}
