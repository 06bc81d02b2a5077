/*
 * Wraps a Unit-valued operation state as one subscription result payload.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.tools.coroutines.OperationState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SubscribeFileDataImageChangedResultPayload")
data class SubscribeFileDataImageChangedResultPayload(
    val state: OperationState<Unit>,
): GarrovioSubscriptionResultPayload {
    /**
     * Empty companion, a target for companion extension functions.
     */
    companion object
}
