package ai.garrovio.api.clients.websocket

internal class GarrovioWebsocketClientHandleWebsocketRequestsClosure3x3(private val e: Exception) : () -> Any? {
    override fun invoke(): Any? {
        return "Request error: ${e.message}"
    }
}
