/*
 * Describes one dataset table as an immutable, kotlinx-serializable value that combines its data
 * source, view, settings, variant choice and error state.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.table.CellView
import ai.garrovio.types.api.sources.DataSourceProperties
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.identifiers.DataSourceId
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing variants, currentVariant or notifiedAboutFileSize field takes its
 * default below, so currentVariant then starts as the default variant's id.
 */
@Serializable
data class DatasetTableData(
    val name: String,
    val dataSourceId: DataSourceId,
    val properties: DataSourceProperties,
    val cellView: CellView?,
    val originalRowsCount: String?,
    val notifiedAboutFileSize: Boolean = true,
    val settings: DatasetSettings,
    val variants: List<DatasetVariant> = DatasetVariant.defaultVariants,
    val currentVariant: VariantId = DatasetVariant.defaultVariant.id,
    val errors: List<String>,
    val isPreview: Boolean,
)
