package ai.garrovio.api.clients

import ai.garrovio.api.types.datasets.DriveItemDescriptor
import ai.garrovio.api.types.datasets.DriveItemInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter

class DriveItemsClient(private val client: HttpClient) {

    suspend fun findAll(sortBy: String?, sortType: String?): List<DriveItemInfo> =
            client.get("/api/v1/driveItem") {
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
}
