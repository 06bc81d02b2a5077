/*
 * Holds the serializable state of a data image instance: its identifier, creation and update
 * strings, a path, and row and column counts, plus one shared empty value.
 */
package ai.garrovio.api.types.dataimage

import ai.garrovio.types.identifiers.DataImageId
import kotlinx.serialization.Serializable

@Suppress("Unused")
@Serializable
data class FileDataImageInstanceState(
    val dataImageId: DataImageId,
    val createdAt: String,
    val updatedAt: String,
    val path: String,
    val numberOfRows: Int,
    val numberOfCols: Int,
) {
    /**
     * Provides an empty instance of
     * the FileDataImageInstanceState.
     */
    companion object {
        /**
         * Uses empty strings, zero counts and the empty identifier; because this is a data class,
         * any instance with these same field values compares equal to it.
         */
        val emptyFileDataImageInstanceState: FileDataImageInstanceState =
            FileDataImageInstanceState(
                dataImageId = DataImageId.emptyDataImageId,
                createdAt = "",
                updatedAt = "",
                path = "",
                numberOfRows = 0,
                numberOfCols = 0,
            )
    }
}
