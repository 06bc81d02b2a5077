package ai.garrovio.api.clients

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeResultPayload

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the job run descriptor carried by each flow job run life payload.
public class SubscribeFlowJobRunLifeMapFlow(private val flow: Flow<SubscribeFlowJobRunLifeResultPayload>) : Flow<JobRunDescriptor> {
    public override suspend fun collect(collector: FlowCollector<JobRunDescriptor>) {
      flow.collect {
        collector.emit(it.data)
      }
    }
}
