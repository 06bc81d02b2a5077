/*
 * Returns the migrate user payload of a subscription result. The cast throws ClassCastException
 * when the result carries a different payload type.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.SubscribeMigrateUserResultPayload

public class UsersClientSubscribeMigrateUserRequestPayloadCast :
    suspend (GarrovioSubscriptionResult) -> SubscribeMigrateUserResultPayload {
    override suspend fun invoke(result: GarrovioSubscriptionResult): SubscribeMigrateUserResultPayload {
        return result.payload as SubscribeMigrateUserResultPayload
    }
}
