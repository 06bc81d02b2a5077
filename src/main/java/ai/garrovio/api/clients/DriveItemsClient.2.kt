package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemTableData
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.types.identifiers.DriveItemId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url

// Lookups that fetch a drive item, its preview, and its data image from the API
// and decode the response body.
class DriveItemsClient(private val client: HttpClient) {

    suspend fun findById(driveItemId: DriveItemId): DriveItemTableData {
        val response = client.get {
            url(
                urlString = buildString {
                    append("/api/v1/driveItem/")
                    append(driveItemId.id)
                },
            )
        }
        return response.body()
    }

    suspend fun findPreviewById(driveItemId: DriveItemId): DriveItemTableData {
        val response = client.get {
            url(
                urlString = buildString {
                    append("/api/v1/driveItem/preview/")
                    append(driveItemId.id)
                },
            )
        }
        return response.body()
    }

    suspend fun findDataImageById(driveItemId: DriveItemId): DriveDataImage {
        val response = client.get {
            url(
                urlString = buildString {
                    append("/api/v1/driveItem/data-image/")
                    append(driveItemId.id)
                },
            )
        }
        return response.body()
    }

}
