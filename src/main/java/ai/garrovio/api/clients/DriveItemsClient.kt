/*
 * Wraps the server's drive item REST endpoints for suspend callers, using the injected Ktor
 * HttpClient. Each method sends one request under /api/v1/driveItem, passes either a DTO or a
 * plain value through setBody, and decodes the response with body() into the declared return type.
 * Paths are relative, so the host comes from how the injected client is configured. The class
 * keeps no state besides the client, so calls need no particular order. Error handling differs by
 * method: delete turns a client error into an IllegalStateException, getPermissions returns null
 * on any exception, and the rest let exceptions propagate.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemCreateFromDataImageDTO
import ai.garrovio.api.types.datasets.DriveItemCreateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemDescriptor
import ai.garrovio.api.types.datasets.DriveItemDuplicateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemPreviewData
import ai.garrovio.api.types.datasets.DriveItemRefreshPreviewDTO
import ai.garrovio.api.types.datasets.DriveItemReplaceSourceDTO
import ai.garrovio.api.types.datasets.DriveItemTableData
import ai.garrovio.api.types.datasets.DriveItemUpdateVariantDTO
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

class DriveItemsClient(private val client: HttpClient) {

    suspend fun findAll(sortBy: String?, sortType: String?): List<DriveItemInfo> =
            client.get("/api/v1/driveItem") {
                    // Each sort value becomes a query parameter only when it is non-null, so
                    // sortBy="name" with sortType=null sends ?sortBy=name.
                    addSortParameters(sortBy, sortType)
            }.body()

    suspend fun findAllDescriptors(sortBy: String?, sortType: String?): List<DriveItemDescriptor> =
        client.get("/api/v1/driveItem/descriptors") {
            addSortParameters(sortBy, sortType)
        }.body()

    /** Adds the sort query parameters that are set. */
    private fun HttpRequestBuilder.addSortParameters(sortBy: String?, sortType: String?) {
        sortBy?.let { parameter("sortBy", it) }
        sortType?.let { parameter("sortType", it) }
    }

    suspend fun findRecent(): List<DriveItemInfo> =
            client.get("/api/v1/driveItem/recent").body<List<DriveItemInfo>>()

    /**
     * Appends the id's raw id string to the path and decodes the reply as DriveItemTableData.
     */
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

    /**
     * Same request shape and result type as findById, but under the preview path.
     */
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

    /**
     * Same request shape as findById, but the reply is decoded as a DriveDataImage instead of
     * table data.
     */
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

  /**
   * Only create and delete use this constant; the other methods repeat the literal, so a change to
   * the base path must be made in both places.
   */
  companion object {
    private const val BASE_ENDPOINT = "/api/v1/driveItem"
  }

  /** Create a new DriveItem from the given data. */
  suspend fun create(dto: DriveItemCreateFromDataImageDTO): DriveItemId =
      client.post("$BASE_ENDPOINT/create") { setBody(dto) }.body()
  /**
   * Delete an existing DriveItem by ID.
   *
   * A client error is rethrown as an IllegalStateException carrying the response body text.
   */
  suspend fun delete(driveItemId: DriveItemId): String =
      try {
        // Setting expectSuccess on this request makes a 4xx response throw ClientRequestException
        // instead of returning; a successful body is read as a String.
        client.delete("$BASE_ENDPOINT/${driveItemId.id}") { expectSuccess = true }.body()
      } catch (e: ClientRequestException) {
        // error() throws IllegalStateException with the server's body text as the message; 5xx
        // responses raise a different Ktor exception type and pass through uncaught.
        error(e.response.bodyAsText())
      }

    suspend fun createIfNotExists(dto: DriveItemCreateDTO): DriveItemId =
        client.post("/api/v1/driveItem/create-if-not-exists") { setBody(dto) }.body()

    suspend fun replaceSource(driveItemId: DriveItemId, dataImageId: DataImageId): DriveItemTableData =
        client.post("/api/v1/driveItem/replace-source") {
            // The two ids travel together in one DTO body rather than in the path.
            setBody(DriveItemReplaceSourceDTO(driveItemId, dataImageId))
        }.body()

    suspend fun sampleWarningNotified(driveItemId: DriveItemId, notifiedAboutFileSize: Boolean) {
        // The Boolean is sent as the whole request body, and the response is not read.
        client.post("/api/v1/driveItem/sample-warning-notified/${driveItemId.id}") {
            setBody(notifiedAboutFileSize)
        }
    }

    suspend fun updateSettings(driveItemId: DriveItemId, settings: DatasetSettings) {
        // The response is ignored, so the caller learns nothing about the result unless the client
        // raises an exception.
        client.post("/api/v1/driveItem/settings/${driveItemId.id}") {
            setBody(settings)
        }
    }

    suspend fun createPreview(filePath: String): DriveItemPreviewData {
        return client.post("/api/v1/driveItem/create-preview") {
            // The file path is sent as a bare String body, not wrapped in a DTO.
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

    /**
     * Get a preview of what would be deleted when dropping a source.
     *
     * @param dataImageId The unique identifier of the source to preview.
     * @return The preview text returned by the server.
     */
    suspend fun dropSourcePreview(dataImageId: DataImageId): String {
        // Builds a DELETE through prepareRequest and runs it with execute(); the body is then
        // decoded as a String.
        val response = client.prepareRequest("/api/v1/driveItem/delete-preview/${dataImageId.id}") {
            method = HttpMethod.Delete
        }.execute()
        return response.body()
    }

    suspend fun getPermissions(driveItemId: DriveItemId): UiPermissions? =
        try {
            // Any Exception raised while sending or decoding, including a failed status if the
            // client checks it, is caught below and turns into null.
            client.prepareRequest("/api/v1/driveItem/permissions/${driveItemId.id}") {
                method = HttpMethod.Get
            }.execute().body()
        } catch (e: Exception) {
            null
        }

    suspend fun setPermissions(driveItemId: DriveItemId, permissionsDelta: PermissionsDelta): UiPermissions =
        client.prepareRequest("/api/v1/driveItem/permissions/${driveItemId.id}") {
            // Same path as getPermissions, but a POST with the delta as its body; the reply is
            // decoded as the resulting UiPermissions.
            method = HttpMethod.Post
            setBody(permissionsDelta)
        }.execute().body<UiPermissions>()

    /**
     * Create variant
     */
    suspend fun createVariant(dto: DriveItemCreateVariantDTO): DriveItemInfo =
        client.post("/api/v1/driveItem/variant/create") {
            // Like the other variant calls, it returns the drive item's info as reported by the
            // server after the change.
            setBody(dto)
        }.body()

    /**
     * Duplicate variant
     */
    suspend fun duplicateVariant(dto: DriveItemDuplicateVariantDTO): DriveItemInfo =
        client.post("/api/v1/driveItem/variant/duplicate") {
            setBody(dto)
        }.body()

    suspend fun updateVariant(dto: DriveItemUpdateVariantDTO): DriveItemInfo {
        return client.post("/api/v1/driveItem/variant/update") {
            setBody(dto)
        }.body<DriveItemInfo>()
    }

    suspend fun deleteVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo {
        // Both ids go in the path and no body is sent; the reply is the drive item's info after
        // the deletion.
        return client.delete("/api/v1/driveItem/variant/delete/${driveItemId.id}/${variantId.id}")
            .body<DriveItemInfo>()
    }

    suspend fun setCurrentVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo {
        // A POST with no body; the variant to switch to is given only through the path.
        return client.post("/api/v1/driveItem/variant/switch/${driveItemId.id}/${variantId.id}")
            .body<DriveItemInfo>()
    }
}
