/*
 * Internal to the flows package. Invoke returns the result's payload typed as a node state change,
 * and throws ClassCastException when the payload has any other type.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload

/**
 * Casts payload content to [SubscribeNodeStateChangeResultPayload]
 */
internal class FlowsClientNodeChangedFlowPayloadCast
    : suspend (GarrovioSubscriptionResult) -> SubscribeNodeStateChangeResultPayload
{
    override suspend fun invoke(result: GarrovioSubscriptionResult)
            : SubscribeNodeStateChangeResultPayload =
        result.payload as SubscribeNodeStateChangeResultPayload
}
