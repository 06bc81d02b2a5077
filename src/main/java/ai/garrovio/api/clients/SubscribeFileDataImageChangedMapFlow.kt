/*
 * Presents a flow of subscription payloads as a flow of their OperationState<Unit> values by
 * routing every collection through the mapping collector.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.SubscribeFileDataImageChangedResultPayload
import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscribeFileDataImageChangedMapFlow(
    private val flow: Flow<SubscribeFileDataImageChangedResultPayload>
) :
    Flow<OperationState<Unit>> {

    override suspend fun collect(collector: FlowCollector<OperationState<Unit>>) {
        // Each call collects the upstream flow anew, so a cold upstream runs once per subscriber,
        // and states arrive in upstream order.
        flow.collect(SubscribeFileDataImageChangedMapCollector(collector))
    }
}
