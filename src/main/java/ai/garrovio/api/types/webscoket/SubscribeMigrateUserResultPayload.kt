/*
 * Wraps an OperationState with a String result as one kind of subscription result payload.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.tools.coroutines.OperationState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName, not the package-qualified class name, names this type when encoded.
 */
@Serializable
@SerialName("SubscribeMigrateUserResultPayload")
data class SubscribeMigrateUserResultPayload(
    val state: OperationState<String>
): GarrovioSubscriptionResultPayload
