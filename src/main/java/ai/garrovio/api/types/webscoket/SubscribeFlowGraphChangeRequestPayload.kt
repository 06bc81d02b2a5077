/*
 * Serializable request payload carrying one flow identifier; SerialName fixes the name that
 * identifies this class in serialized form.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subscribe Flow DAG Graph Change
 */
@Serializable
@SerialName("SubscribeFlowGraphChangeRequestPayload")
data class SubscribeFlowGraphChangeRequestPayload(
    val flowId: FlowId,
): GarrovioWebsocketRequestPayload {
    /**
     * Not a constructor parameter, so instances built in code always have false here.
     */
    override val withReplayCache: Boolean = false
}
