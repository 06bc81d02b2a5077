/*
 * Websocket request payload that carries only the id of a data image.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.identifiers.DataImageId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Its serial name, not the class name, is the label written to the wire.
 */
@Serializable
@SerialName("FileDataImageChangedRequestPayload")
data class FileDataImageChangedRequestPayload(val dataImageId: DataImageId) : GarrovioWebsocketRequestPayload
