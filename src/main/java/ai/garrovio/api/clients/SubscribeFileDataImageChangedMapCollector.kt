/*
 * Lets a downstream collector of OperationState<Unit> receive subscription payloads by forwarding
 * only each payload's state and dropping everything else.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.SubscribeFileDataImageChangedResultPayload
import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.flow.FlowCollector

class SubscribeFileDataImageChangedMapCollector(
    private val collector: FlowCollector<OperationState<Unit>>
) :
    FlowCollector<SubscribeFileDataImageChangedResultPayload> {

    override suspend fun emit(value: SubscribeFileDataImageChangedResultPayload) {
        // Suspends until the downstream collector has handled the state, so upstream emission
        // waits on it.
        collector.emit(value.state)
    }
}
