package ai.garrovio.api.clients

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeResultPayload

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the job run descriptor carried by each job run state change payload.
public class SubscribeJobRunStateChangeMapFlow(private val flow: Flow<SubscribeJobRunStateChangeResultPayload>) : Flow<JobRunDescriptor> {
    public override suspend fun collect(collector: FlowCollector<JobRunDescriptor>) {
      flow.collect {
        collector.emit(it.data)
      }
    }
}
