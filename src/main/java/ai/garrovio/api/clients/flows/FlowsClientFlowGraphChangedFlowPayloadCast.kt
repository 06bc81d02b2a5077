/*
 * Returns a flow graph change result's payload as SubscribeFlowGraphChangeResultPayload. A result
 * holding any other payload type makes the cast throw ClassCastException to the caller.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeResultPayload

/**
 * Maps GarrovioSubscriptionResult to SubscribeFlowGraphChangeResultPayload
 */
class FlowsClientFlowGraphChangedFlowPayloadCast :
    suspend (GarrovioSubscriptionResult) -> SubscribeFlowGraphChangeResultPayload {

    override suspend fun invoke(change: GarrovioSubscriptionResult): SubscribeFlowGraphChangeResultPayload {
        return change.payload as SubscribeFlowGraphChangeResultPayload
    }
}
