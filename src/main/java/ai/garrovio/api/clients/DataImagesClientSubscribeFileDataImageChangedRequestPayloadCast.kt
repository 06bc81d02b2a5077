/*
 * Narrows a subscription result to its file data image payload. The as-cast throws
 * ClassCastException to the caller when the payload holds any other type.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.SubscribeFileDataImageChangedResultPayload

class DataImagesClientSubscribeFileDataImageChangedRequestPayloadCast :
    suspend (GarrovioSubscriptionResult) -> SubscribeFileDataImageChangedResultPayload {

    override suspend fun invoke(result: GarrovioSubscriptionResult): SubscribeFileDataImageChangedResultPayload {
        return result.payload as SubscribeFileDataImageChangedResultPayload
    }
}
