/*
 * Websocket request payload that names the one JobRunId whose state changes are subscribed to.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.identifiers.JobRunId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic serialization tags it with the SerialName string shown.
 */
@Serializable
@SerialName("SubscribeJobRunStateChangeRequestPayload")
public data class SubscribeJobRunStateChangeRequestPayload(
    val jobRunId: JobRunId
) : GarrovioWebsocketRequestPayload
