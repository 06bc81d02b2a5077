/*
 * Sealed base type, so kotlinx serialization handles each subscription result payload
 * polymorphically.
 */
package ai.garrovio.api.types.webscoket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GarrovioSubscriptionResultPayload")
sealed interface GarrovioSubscriptionResultPayload
