package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/**
 * Request body for creating a drive item from a [DataImage].
 *
 * `name` and `dataImage` are required. `ownerNodeId` and `permissions` are
 * optional and default to `null`.
 */
@Serializable
data class DriveItemCreateDTO(
    val name: String,
    val dataImage: DataImage,
    val ownerNodeId: NodeId? = null,
    val permissions: Permissions? = null,
)
