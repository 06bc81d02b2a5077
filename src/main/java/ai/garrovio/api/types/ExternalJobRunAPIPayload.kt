/*
 * Kotlinx-serializable holder of string key-value pairs, decoded as an empty map when the field is
 * absent.
 */
package ai.garrovio.api.types

import kotlinx.serialization.Serializable

@Serializable
data class ExternalJobRunAPIPayload(
    val payloadToProcess: Map<String, String> = emptyMap()
)
