/*
 * Extracts the flow job run life payload from a generic subscription result by casting. A result
 * carrying another payload type makes the cast throw ClassCastException to the caller.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeResultPayload

public class RuntimeJobRunsClientSubscribeFlowJobRunLifeRequestPayloadCast() : suspend (GarrovioSubscriptionResult) -> SubscribeFlowJobRunLifeResultPayload {
  public override suspend operator fun invoke(result: GarrovioSubscriptionResult): SubscribeFlowJobRunLifeResultPayload {
        return result.payload as SubscribeFlowJobRunLifeResultPayload;
    }
}
