/*
 * Serializable description of a data image backed by a linked file, carrying format, schema, size
 * text, refresh key and optional permissions; the source type is read from the format.
 */
package ai.garrovio.api.types.dataimage

import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.sources.DataSourceType
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.serialization.Serializable

@Serializable
data class FileDataImageState(
    override val id: DataImageId,
    val fileLinkId: FileLinkId,
    val name: String,
    val path: String,
    val fileFormat: FileFormat,
    val fileSchema: FileSchema,
    val fileSize: String,
    val refreshKey: RefreshKey,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<DataImageId> {
    /**
     * Copies everything but the id, wrapping the raw integer in DataImageId.
     */
    override fun withId(id: Int): FileDataImageState {
        return copy(id = DataImageId(id))
    }

    /**
     * Getter without backing field, so it is recomputed from fileFormat on each read and left out
     * of serialization.
     */
    val dataSourceType: DataSourceType
        get() = fileFormat.dataSourceType
}
