package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemCreateFromDataImageDTO
import ai.garrovio.types.identifiers.DriveItemId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

class DriveItemsClient(
    private val client: HttpClient,
) {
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
        client.delete("$BASE_ENDPOINT/${driveItemId.id}").body()
      } catch (e: ClientRequestException) {
        error(e.response.bodyAsText())
      }
}
