package ai.garrovio.api.types.webscoket

/**
 * Set of messages that end a query definitively.
 * Receiving one of these messages can be interpreted as the termination of query.
 * */
val terminalMessages = setOf(
WebsocketServerMessages.WS_CONNECTION_ERROR,
WebsocketServerMessages.WS_COMPLETE,
)
