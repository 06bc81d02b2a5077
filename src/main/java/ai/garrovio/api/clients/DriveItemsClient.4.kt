package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemReplaceSourceDTO
import ai.garrovio.api.types.datasets.DriveItemTableData
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Requests that create a drive item if it is missing, replace its source, and
// record that the sample warning was shown.
class DriveItemsClient internal constructor(
    private val client: HttpClient,
) {
    suspend fun createIfNotExists(dto: DriveItemCreateDTO): DriveItemId =
        client.post("/api/v1/driveItem/create-if-not-exists") { setBody(dto) }.body()

    suspend fun replaceSource(driveItemId: DriveItemId, dataImageId: DataImageId): DriveItemTableData =
        client.post("/api/v1/driveItem/replace-source") {
            setBody(DriveItemReplaceSourceDTO(driveItemId, dataImageId))
        }.body()

    suspend fun sampleWarningNotified(driveItemId: DriveItemId, notifiedAboutFileSize: Boolean) {
        client.post("/api/v1/driveItem/sample-warning-notified/${driveItemId.id}") {
            setBody(notifiedAboutFileSize)
        }
    }
}
