package ai.garrovio.api.clients

import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod

class DriveItemsClient(
    private val client: HttpClient
) {

    /**
     * Get a preview of what would be deleted when dropping a source.
     *
     * @param dataImageId The unique identifier of the source to preview.
     * @return The preview text returned by the server.
     */
    suspend fun dropSourcePreview(dataImageId: DataImageId): String {
        val response = client.prepareRequest("/api/v1/driveItem/delete-preview/${dataImageId.id}") {
            method = HttpMethod.Delete
        }.execute()
        return response.body()
    }

    suspend fun getPermissions(driveItemId: DriveItemId): UiPermissions? =
        try {
            client.prepareRequest("/api/v1/driveItem/permissions/${driveItemId.id}") {
                method = HttpMethod.Get
            }.execute().body()
        } catch (e: Exception) {
            null
        }

    suspend fun setPermissions(driveItemId: DriveItemId, permissionsDelta: PermissionsDelta): UiPermissions =
        client.prepareRequest("/api/v1/driveItem/permissions/${driveItemId.id}") {
            method = HttpMethod.Post
            setBody(permissionsDelta)
        }.execute().body<UiPermissions>()

}
