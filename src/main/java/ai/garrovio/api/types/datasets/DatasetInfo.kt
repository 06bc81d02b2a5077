/*
 * Describes a dataset as serializable info carrying permissions, its variant list and the id of
 * the chosen variant. The current variant is resolved from that id when an instance is built, and
 * toDriveItemInfo projects the dataset into a DriveItemInfo.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.sources.DataSourceType
import ai.garrovio.types.api.sources.DataSourceTypeSerializer
import ai.garrovio.types.identifiers.DataSourceId
import ai.garrovio.types.identifiers.DatasetId
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("ai.garrovio.types.api.sources.DatasetInfo")
data class DatasetInfo(
	override val id: DatasetId,
	val name: String,
	val description: String?,
	@Serializable(with = DataSourceTypeSerializer::class)
	val dataSourceType: DataSourceType,
	val dataSourcePath: String,
	val createdAt: String,
	val updatedAt: String,
	val dataSourceId: DataSourceId,
	val notifiedAboutFileSize: Boolean = false,
	val variants: List<DatasetVariant> = DatasetVariant.defaultVariants,
	@SerialName("currentVariant")
	val currentVariantId: VariantId = DatasetVariant.defaultVariant.id,
	override val permissions: Permissions? = null,
) : InfoWithPermissions<DatasetId> {
	/**
	 * Serialization skips this field but recomputes it from the initializer, so every construction
	 * or copy throws IllegalStateException when currentVariantId matches no entry in variants.
	 */
	@Transient
	val currentVariant: DatasetVariant =
        variants.find { it.id == currentVariantId } ?: error("invalid currentVariantId = $currentVariantId")

	/**
	 * Because copy reruns the initializer, currentVariant is resolved again.
	 */
	override fun withId(id: Int): DatasetInfo = copy(id = DatasetId(id))

	/**
	 * The data source type, path and id are not carried over, and the caller supplies dataImage.
	 */
	fun toDriveItemInfo(dataImage: DataImage) =
		DriveItemInfo(
			id.driveItemId,
			name,
			description,
			null,
			dataImage,
			createdAt,
			updatedAt,
			notifiedAboutFileSize,
			variants,
			currentVariantId,
			permissions
		)
}
