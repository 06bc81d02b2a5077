/*
 * Casts a subscription result's payload to the job run state change type. Any other payload type
 * throws ClassCastException out of invoke.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeResultPayload

class RuntimeJobRunsClientSubscribeJobRunStateChangeRequestPayloadCast :
    suspend (GarrovioSubscriptionResult) -> SubscribeJobRunStateChangeResultPayload {

    override suspend fun invoke(result: GarrovioSubscriptionResult): SubscribeJobRunStateChangeResultPayload {
        return result.payload as SubscribeJobRunStateChangeResultPayload
    }
}
