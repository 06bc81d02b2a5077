package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemUpdateVariantDTO
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Requests that update a variant, delete a variant, and switch the current variant,
// each reading back the resulting drive item info.
class DriveItemsClient(private val client: HttpClient) {

    suspend fun updateVariant(dto: DriveItemUpdateVariantDTO): DriveItemInfo {
        return client.post("/api/v1/driveItem/variant/update") {
            setBody(dto)
        }.body<DriveItemInfo>()
    }

    suspend fun deleteVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo {
        return client.delete("/api/v1/driveItem/variant/delete/${driveItemId.id}/${variantId.id}")
            .body<DriveItemInfo>()
    }

    suspend fun setCurrentVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo {
        return client.post("/api/v1/driveItem/variant/switch/${driveItemId.id}/${variantId.id}")
            .body<DriveItemInfo>()
    }


}
