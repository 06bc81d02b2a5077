package ai.garrovio.api.types.webscoket

import ai.garrovio.types.identifiers.FlowJobId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subscribe to the run life of a flow job by FlowJobId
 */
@Serializable
@SerialName("SubscribeFlowJobRunLifeRequestPayload")
data class SubscribeFlowJobRunLifeRequestPayload(
    val flowJobId: FlowJobId,
): GarrovioWebsocketRequestPayload
