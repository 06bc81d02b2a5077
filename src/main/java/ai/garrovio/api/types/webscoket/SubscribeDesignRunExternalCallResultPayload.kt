/*
 * Wraps a batch task progress state as one subscription result payload.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.api.flows.BatchTaskProgressState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the serial name below rather than the class's package path.
 */
@Serializable
@SerialName("SubscribeDesignRunExternalCallResultPayload")
data class SubscribeDesignRunExternalCallResultPayload(
    val state: BatchTaskProgressState,
): GarrovioSubscriptionResultPayload {
    companion object
}
