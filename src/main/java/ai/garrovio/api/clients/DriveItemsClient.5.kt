package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemPreviewData
import ai.garrovio.api.types.datasets.DriveItemRefreshPreviewDTO
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class DriveItemsClient(private val client: HttpClient) {
    suspend fun updateSettings(driveItemId: DriveItemId, settings: DatasetSettings) {
        client.post("/api/v1/driveItem/settings/${driveItemId.id}") {
            setBody(settings)
        }
    }

    suspend fun createPreview(filePath: String): DriveItemPreviewData {
        return client.post("/api/v1/driveItem/create-preview") {
            setBody(filePath)
        }.body<DriveItemPreviewData>()
    }

    suspend fun refreshPreview(
        dataImageId: DataImageId,
        fileFormat: FileFormat,
    ): DriveItemPreviewData {
        return client.post("/api/v1/driveItem/refresh-preview") {
            setBody(DriveItemRefreshPreviewDTO(dataImageId, fileFormat))
        }.body<DriveItemPreviewData>()
    }
}
