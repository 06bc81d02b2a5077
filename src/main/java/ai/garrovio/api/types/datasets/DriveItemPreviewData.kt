package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.table.CellView
import kotlinx.serialization.Serializable

/**
 * Preview of table data
 * @param fileDataImage the internal model of the table/dataset
 * @param cellView the internal model of the preview data
 * @param errors the errors encountered inside the dataset
 * @param suggestedName the suggested name of the table/dataset
 * @param rowsCount the number of rows of the dataset
 */
@Serializable
public data class DriveItemPreviewData(
    val fileDataImage: FileDataImage,
    val cellView: CellView,
    val errors: Array<String>,
    val suggestedName: String,
    val rowsCount: String? = null
)
