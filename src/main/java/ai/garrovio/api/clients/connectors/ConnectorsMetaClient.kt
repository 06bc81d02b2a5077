package ai.garrovio.api.clients.connectors

import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.types.connectors.ColumnDBMetaRequest
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.graph.settings.SampleSettings
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes

/**
 * Client for the connectors-meta endpoints.
 */
class ConnectorsMetaClient(private val client: HttpClient) {
    /**
     * Returns the databases meta information on-demand for the given connectors.
     */
    suspend fun dbMetaOnDemand(connectorMetaRequest: List<ConnectorMetaRequest>): List<DatabaseMetaInfo> {
        return client.post("/api/v1/connectors-meta/db") {
            setBody(connectorMetaRequest)
        }.body()
    }

    /**
     * Returns a map with meta information about column types for each requested connector.
     */
    suspend fun columnTypesOnDemand(
        connectorMetaRequests: List<ConnectorMetaRequest>,
        sampleSettings: SampleSettings
    ): Map<ConnectorMetaRequest, ColumnTypesMeta> =
        client.post("/api/v1/connectors-meta/columns") {
            setBody(ColumnDBMetaRequest(connectorMetaRequests, sampleSettings))
        }.body()

    /**
     * Returns the previews of all connector metas.
     */
    suspend fun connectorMetaPreviews(): List<ConnectorMetaPreview> {
        return client.get("/api/v1/connectors-meta/preview/all").body()
    }

    /**
     * Returns the previews of all warehouse connector metas.
     */
    suspend fun warehouseMetaPreviews(): List<ConnectorMetaPreview> {
        return client.get("/api/v1/connectors-meta/warehouse/preview/all").body()
    }

    /**
     * Asks the server to refresh the stored connector metas; the response body is read and discarded.
     */
    suspend fun refreshMeta() {
        client.get("/api/v1/connectors-meta/refresh").readRawBytes()
    }
}
