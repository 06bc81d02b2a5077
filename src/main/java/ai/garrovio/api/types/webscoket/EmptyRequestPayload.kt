/*
 * Singleton websocket request payload for requests that carry no fields.
 */
package ai.garrovio.api.types.webscoket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("EmptyRequestPayload")
data object EmptyRequestPayload : GarrovioWebsocketRequestPayload
