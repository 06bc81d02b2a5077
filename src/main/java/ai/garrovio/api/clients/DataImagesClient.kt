/*
 * Wraps the data-image HTTP endpoints and one websocket subscription behind typed Kotlin calls.
 * Each suspend method sends a single request through the injected HttpClient and turns the
 * response body into its declared return type with Ktor's body(), so no state is kept between
 * calls and they can run in any order. The subscription method instead builds a request payload,
 * subscribes through the websocket client, drops null results and hands the rest to
 * SubscribeFileDataImageChangedMapFlow.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.dataimage.FileDataImageInstanceState
import ai.garrovio.api.types.dataimage.FileDataImageState
import ai.garrovio.api.types.dataimage.UpdateFileDataImageDTO
import ai.garrovio.api.types.webscoket.FileDataImageChangedRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFileDataImageChangedResultPayload
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.types.api.sources.RefreshDataSourceDTO
import ai.garrovio.types.api.sources.RefreshDataSourceResult
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.tools.coroutines.OperationState
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

class DataImagesClient(private val client: HttpClient, private val garrovioWebsocketClient: GarrovioWebsocketClient) {
    /**
     * requests a refresh of the data images of the given nodes
     * @param flowId the id of the flow
     * @param nodeIds the ids of the nodes to refresh
     * @return the refresh results
     */
    suspend fun refreshDataImage(flowId: FlowId, nodeIds: List<NodeId>): List<RefreshDataSourceResult> {
        val response = client
            .post("/api/v1/data-image/refresh") {
                // The flow id and node ids travel together in one DTO, which the client's
                // configured serialization encodes.
                setBody(
                    RefreshDataSourceDTO(flowId, nodeIds)
                )
            }
        // The target type comes from the return type, so a response that does not match
        // List<RefreshDataSourceResult> fails here.
        return response.body()
    }

    /**
     * creates a new dataImage from the specified filePath
     * @param filePath the path to the file
     * @return the newly created dataImage
     */
    suspend fun createDataImage(filePath: String): FileDataImage {
        val response = client
            .post("/api/v1/data-image/create") {
                // The path is sent as the bare string body, not wrapped in a DTO like the other
                // POSTs.
                setBody(
                    filePath
                )
            }
        return response.body()
    }

    /**
     * Posts the image id with the new format and returns the image as the server reports it after
     * the update.
     */
    suspend fun updateDataImage(dataImageId: DataImageId, fileFormat: FileFormat): FileDataImage {
        val response = client
            .post("/api/v1/data-image/update") {
                setBody(
                    UpdateFileDataImageDTO(dataImageId, fileFormat)
                )
            }
        return response.body()
    }

    suspend fun getDataImageMeta(dataImageId: DataImageId): FileDataImageInstanceState {
        val response = client
            .get("/api/v1/data-image/meta/${dataImageId.id}")
        return response.body()
    }

    /**
     * get details for certain dataImage by id
     * @return the dataImage
     */
    suspend fun getDataImage(dataImageId: DataImageId): FileDataImageState {
        val response = client
            .get("/api/v1/data-image/${dataImageId.id}")
        return response.body()
    }

    /**
     * Not suspending, it only builds the flow; filterNotNull removes null websocket results before
     * the mapping flow sees them.
     */
    fun subscribeFileDataImageChangedRequest(dataImageId: DataImageId): Flow<OperationState<Unit>> {
        val request = FileDataImageChangedRequestPayload(dataImageId)
        return SubscribeFileDataImageChangedMapFlow(garrovioWebsocketClient.subscribe<SubscribeFileDataImageChangedResultPayload>(request).filterNotNull())
    }
}
