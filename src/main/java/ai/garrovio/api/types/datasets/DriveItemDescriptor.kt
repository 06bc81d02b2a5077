/*
 * Holds the serializable summary of one drive item: its identity, data image, timestamps as plain
 * strings, available and current variants, and nullable owner and sharing details.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills in notifiedAboutFileSize as false and variants as
 * DatasetVariant.defaultVariants if they are absent, but currentVariant has no default and so must
 * always be supplied.
 */
@Serializable
data class DriveItemDescriptor(
  val id: DriveItemId,
  val name: String,
  val description: String?,
  val ownerNodeId: NodeId?,
  val dataImage: DataImage,
  val createdAt: String,
  val updatedAt: String,
  val notifiedAboutFileSize: Boolean = false,
  val variants: List<DatasetVariant> = DatasetVariant.defaultVariants,
  val currentVariant: DatasetVariant,
  val owner: Role?,
  val sharedMembers: Int?
)
