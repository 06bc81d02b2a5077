/*
 * Models a drive item wrapping any non-drive data image, with name, owner node, timestamps,
 * dataset variants and optional permissions, serialized with kotlinx. Construction rejects drive
 * images and resolves the selected variant, then lazy properties derive a drive image or, for file
 * images, a DatasetInfo.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class DriveItemInfo(
    override val id: DriveItemId,
    val name: String,
    val description: String?,
    val ownerNodeId: NodeId?,
    val dataImage: DataImage,
    val createdAt: String,
    val updatedAt: String,
    val notifiedAboutFileSize: Boolean = false,
    val variants: List<DatasetVariant> = DatasetVariant.defaultVariants,
    @SerialName("currentVariant")
    val currentVariantId: VariantId = DatasetVariant.defaultVariant.id,
    override val permissions: Permissions? = null
 ) : InfoWithPermissions<DriveItemId> {
     /**
      * require throws IllegalArgumentException, so a drive image can never be nested inside a
      * drive item.
      */
     init {
         require(dataImage !is DriveDataImage) { "A drive item can't contain a drive image" }
     }
     /**
      * Resolved once at construction, so an unknown currentVariantId makes construction throw
      * IllegalStateException; it is not serialized and is recomputed from variants and
      * currentVariantId on decode.
      */
     @Transient
     val currentVariant: DatasetVariant =
         variants.firstOrNull { it.id == currentVariantId }
             ?: error("invalid currentVariantId = $currentVariantId")

     val driveDataImage: DriveDataImage by lazy {
         DriveDataImage(id, dataImage)
     }

     /**
      * Computed on first access only; the cast throws ClassCastException unless dataImage is a
      * FileDataImage.
      */
     val dataset: DatasetInfo by lazy {
         toDataset((dataImage as FileDataImage).fileLink.filePath)
     }

     /**
      * The bare cast smart-casts dataImage for the reads below; callers may pass a path other than
      * the file link's own.
      */
     fun toDataset(filePath: String): DatasetInfo {
         dataImage as FileDataImage
         return DatasetInfo(
             id = id.datasetId,
             name = name,
             description = description,
             dataSourceType = dataImage.dataSourceType,
             dataSourcePath = filePath,
             createdAt = createdAt,
             updatedAt = updatedAt,
             dataSourceId = dataImage.id.dataSourceId,
             notifiedAboutFileSize = notifiedAboutFileSize,
             variants = variants,
             currentVariantId = currentVariantId,
             permissions = permissions
         )
     }

     /**
      * Renumbers the data image too, keeping both ids in step.
      */
     override fun withId(id: Int): DriveItemInfo =
         copy(
             id = DriveItemId(id),
             dataImage = dataImage.withId(id)
         )

     companion object {
         // Both timestamps get now, description is null, and variants keep their defaults.
         fun create(
             dataImage: DataImage,
             ownerNodeId: NodeId?,
             now: String,
             id: DriveItemId = DriveItemId.emptyDriveItemId
         ): DriveItemInfo =
             DriveItemInfo(
                 id = id,
                 name = dataImage.name,
                 description = null,
                 ownerNodeId = ownerNodeId,
                 dataImage = dataImage,
                 createdAt = now,
                 updatedAt = now,
             )
     }
 }
