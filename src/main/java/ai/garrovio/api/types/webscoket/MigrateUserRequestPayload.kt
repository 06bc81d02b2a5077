/*
 * A websocket request payload that carries no data, with one shared data-object instance.
 */
package ai.garrovio.api.types.webscoket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("MigrateUserRequestPayload")
data object MigrateUserRequestPayload: GarrovioWebsocketRequestPayload
