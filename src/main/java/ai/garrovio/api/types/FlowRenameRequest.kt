/*
 * Carries only the new name as the serializable body of a flow rename request.
 */
package ai.garrovio.api.types

import kotlinx.serialization.Serializable

@Serializable
public data class FlowRenameRequest(
    val newName: String,
)
