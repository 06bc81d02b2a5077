/*
 * Serializable record holding a required message type, an optional request, and a payload that
 * defaults to EmptyResultPayload.
 */
package ai.garrovio.api.types.webscoket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GarrovioSubscriptionResult")
data class GarrovioSubscriptionResult(
    val request: GarrovioWebsocketRequest? = null,
    val messageType: WebsocketServerMessages,
    val payload: GarrovioSubscriptionResultPayload = EmptyResultPayload,
)
