/*
 * Serializable enum of three job run creators, encoded by constant name.
 */
package ai.garrovio.api.types

import kotlinx.serialization.Serializable

@Serializable
enum class JobRunCreator {
    MANUAL,
    SCHEDULE,
    EXTERNAL_API
}
