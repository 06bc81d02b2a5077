/*
 * Serializable event naming a job to create for a flow; its schedule and permissions may be null.
 */
package ai.garrovio.api.types.flow

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

@Serializable
data class FlowJobCreateEvent(
    val flowId: FlowId,
    val name: String,
    val jobSchedule: String?,
    val permissions: Permissions?
)
