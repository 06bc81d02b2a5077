package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemCreateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemDuplicateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Suspend calls that create a drive item variant and duplicate one,
// each posting a DTO and reading back the DriveItemInfo.
class DriveItemsClient internal constructor(private val client: HttpClient) {

    /**
     * Create variant
     */
    suspend fun createVariant(dto: DriveItemCreateVariantDTO): DriveItemInfo =
        client.post("/api/v1/driveItem/variant/create") {
            setBody(dto)
        }.body()

    /**
     * Duplicate variant
     */
    suspend fun duplicateVariant(dto: DriveItemDuplicateVariantDTO): DriveItemInfo =
        client.post("/api/v1/driveItem/variant/duplicate") {
            setBody(dto)
        }.body()
}
