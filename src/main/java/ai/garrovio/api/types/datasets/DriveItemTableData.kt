/*
 * Immutable, serializable record of one dataset table: its source file image, current and optional
 * original cell views, settings, variant list with selected variant id, and error messages.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.table.CellView
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.Serializable

/**
 * Only name, fileDataImage, cellView and isPreview lack defaults, so serialized input must supply
 * them; currentVariant defaults independently of variants, and nothing here checks it against that
 * list.
 */
@Serializable
data class DriveItemTableData(
	val name: String,
	val fileDataImage: FileDataImage,
	val cellView: CellView?,
	val originalCellView: CellView? = null,
	val notifiedAboutFileSize: Boolean = true,
	val settings: DatasetSettings = DatasetSettings.emptyDatasetSettings,
	val variants: List<DatasetVariant> = DatasetVariant.defaultVariants,
	val currentVariant: VariantId = DatasetVariant.defaultVariant.id,
	val variantRowsCount: Int? = null,
	val errors: List<String> = listOf(),
	val isPreview: Boolean,
)
