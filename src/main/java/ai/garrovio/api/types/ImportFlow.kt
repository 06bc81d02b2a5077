/*
 * Serializable pairing of a name with its data, both plain strings.
 */
package ai.garrovio.api.types

import kotlinx.serialization.Serializable

@Serializable
data class ImportFlow(
    val name: String,
    val data: String
)
