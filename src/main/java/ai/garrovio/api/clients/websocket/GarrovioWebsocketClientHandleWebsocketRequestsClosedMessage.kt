/*
 * A single object, since the text has no inputs. It works as a lazy log message returning fixed
 * text.
 */
package ai.garrovio.api.clients.websocket

internal object GarrovioWebsocketClientHandleWebsocketRequestsClosedMessage : () -> Any? {
    override fun invoke(): Any? {
        return "Send a message to websocket that has been closed"
    }
}
