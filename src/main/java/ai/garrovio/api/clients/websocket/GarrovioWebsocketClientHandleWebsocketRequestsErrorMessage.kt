/*
 * A lazy log message for a failed request, built from the exception's message when invoked.
 */
package ai.garrovio.api.clients.websocket

internal class GarrovioWebsocketClientHandleWebsocketRequestsErrorMessage(private val e: Exception) : () -> Any? {
    override fun invoke(): Any? {
        return "Request error: ${e.message}"
    }
}
