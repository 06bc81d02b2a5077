/*
 * Wraps one log message as a serializable websocket request payload.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.api.logs.LogMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically, this fixed serial name is used as the type tag instead of the
 * qualified class name.
 */
@Serializable
@SerialName("LogRequestPayload")
data class LogRequestPayload(
    val logMessage: LogMessage,
): GarrovioWebsocketRequestPayload
