/*
 * Defines a kotlinx-serializable set of websocket message kinds, encoded by constant name.
 */
package ai.garrovio.api.types.webscoket

import kotlinx.serialization.Serializable

@Serializable enum class WebsocketClientMessages {
    WS_CONNECTION_INIT,
    WS_SUBSCRIBE,
    WS_MESSAGE,
    WS_STOP,
    WS_CONNECTION_TERMINATE,
}
