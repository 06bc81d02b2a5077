/*
 * Sealed base letting websocket request payloads serialize polymorphically by subtype serial name.
 */
package ai.garrovio.api.types.webscoket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("GarrovioWebsocketRequestPayload")
@Serializable
public sealed interface GarrovioWebsocketRequestPayload {
    /**
     * Computed getter with no backing field, so it is never serialized.
     */
    public val withReplayCache: Boolean get() = true

    public companion object
}
