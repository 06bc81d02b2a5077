/*
 * Exposes an untyped upstream flow as a flow of OperationState<String> values, with the mapping
 * applied during collection.
 */
package ai.garrovio.api.clients

import ai.garrovio.tools.coroutines.OperationState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class SubscribeMigrateUserRequestFlow(
    private val flow: Flow<Any?>,
) : Flow<OperationState<String>> {
    override suspend fun collect(collector: FlowCollector<OperationState<String>>) {
        // Each collect call collects the upstream flow again, through a fresh mapping collector.
        flow.collect(SubscribeMigrateUserRequestMapCollector(collector))
    }
}
