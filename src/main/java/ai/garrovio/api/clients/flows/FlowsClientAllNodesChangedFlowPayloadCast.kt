/*
 * Gives the concrete payload of an all nodes state change result. The cast succeeds only for
 * SubscribeAllNodesStateChangeResultPayload; any other payload throws ClassCastException out of
 * invoke to the calling coroutine.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeResultPayload

/**
 * Maps GarrovioSubscriptionResult to SubscribeAllNodesStateChangeResultPayload
 */
class FlowsClientAllNodesChangedFlowPayloadCast :
    suspend (GarrovioSubscriptionResult) -> SubscribeAllNodesStateChangeResultPayload {

    override suspend fun invoke(change: GarrovioSubscriptionResult): SubscribeAllNodesStateChangeResultPayload {
        return change.payload as SubscribeAllNodesStateChangeResultPayload
    }
}
