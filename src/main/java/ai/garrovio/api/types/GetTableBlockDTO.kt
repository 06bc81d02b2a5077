/*
 * Serializable request naming a job run and node for a table block, with nullable row and column
 * limits and omittable permissions.
 */
package ai.garrovio.api.types

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId

import kotlinx.serialization.Serializable

@Serializable
data class GetTableBlockDTO(
    val jobRunId: JobRunId,
    val nodeId: NodeId,

    val blockRowLimit: Int?,
    val blockColumnLimit: Int?,
    val permissions: Permissions? = null
)
