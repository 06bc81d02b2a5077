package ai.garrovio.api.types.webscoket

import kotlinx.serialization.Serializable

@Serializable enum class WebsocketServerMessages {
    WS_CONNECTION_ACK,
    WS_CONNECTION_ERROR,
    WS_DATA,
    /**
     * WS_ERROR is not in terminalMessages, so on its own it does not end a query.
     */
    WS_ERROR,
    WS_COMPLETE,
    WS_CONNECTION_KEEP_ALIVE,
}

/**
 * Set of messages that end a query definitively.
 * Receiving one of these messages can be interpreted as the termination of query.
 * */
val terminalMessages = setOf(
WebsocketServerMessages.WS_CONNECTION_ERROR,
WebsocketServerMessages.WS_COMPLETE,
)
