/*
 * Forwards the state of each upstream value, which must be a SubscribeMigrateUserResultPayload, to
 * the wrapped collector.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.SubscribeMigrateUserResultPayload
import ai.garrovio.tools.coroutines.OperationState

import kotlinx.coroutines.flow.FlowCollector

public class SubscribeMigrateUserRequestMapCollector(
    private val collector: FlowCollector<OperationState<String>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null value or one of any other type throws ClassCastException here.
        collector.emit((value as SubscribeMigrateUserResultPayload).state)
    }
}
