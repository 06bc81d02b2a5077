/*
 * Calls the server's external ELT connector endpoints under /api/v1/connectors/elt through a
 * shared Ktor HttpClient. It can mark a connector as destination, set up and activate external
 * connectors, read or replace their settings, refresh, and start or pause syncs. Each method sends
 * one request and passes identifiers as query parameters.
 */
package ai.garrovio.api.clients.connectors

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ExternalELTConnectorMetaRequest
import ai.garrovio.types.identifiers.ConnectorId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes

class ExternalEltConnectorsClient(private val client: HttpClient) {
    suspend fun setDestination(connectorId: ConnectorId) {
        // The response body is read as raw bytes and then discarded, so the method returns
        // nothing.
        client.post("/api/v1/connectors/elt/destination") {
            parameter("connectorId", connectorId.id)
        }.readRawBytes()
    }

    suspend fun unsetDestination(connectorId: ConnectorId) {
        client.delete("/api/v1/connectors/elt/destination") {
            parameter("connectorId", connectorId.id)
        }.readRawBytes()
    }

    /**
     * The body is deserialized into a nullable payload type, so callers must handle null.
     */
    suspend fun setupExternalConnector(request: ExternalELTConnectorMetaRequest): CreateExternalConnectorPayload? {
        return client.post("/api/v1/connectors/elt/setup") {
            setBody(request)
        }.body()
    }

    /**
     * Activation is a GET request that returns the resulting ConnectorMeta.
     */
    suspend fun activateConnector(externalConnectorId: String): ConnectorMeta {
        return client.get("/api/v1/connectors/elt/activate") {
            parameter("externalConnectorId", externalConnectorId)
        }.body()
    }

    suspend fun refreshConnectors() {
        client.post("/api/v1/connectors/elt/refresh").readRawBytes()
    }

    suspend fun fetchSettings(externalConnectorId: String): ELTConnectorSettings {
        return client.get("/api/v1/connectors/elt/settings") {
            parameter("externalConnectorId", externalConnectorId)
        }.body()
    }

    /**
     * Same path as fetchSettings but with POST: the id goes in the query and the settings object
     * is sent as the request body.
     */
    suspend fun modifyFetchSettings(externalConnectorId: String, settings: ELTConnectorSettings) {
        client.post("/api/v1/connectors/elt/settings") {
            parameter("externalConnectorId", externalConnectorId)
            setBody(settings)
        }.readRawBytes()
    }

    suspend fun startSync(externalConnectorId: String) {
        // The response is read as Unit, so no data comes back to the caller.
        client.post("/api/v1/connectors/elt/start-sync") {
            parameter("externalConnectorId", externalConnectorId)
        }.body<Unit>()
    }

    suspend fun pauseSync(externalConnectorId: String) {
        client.post("/api/v1/connectors/elt/pause-sync") {
            parameter("externalConnectorId", externalConnectorId)
        }.body<Unit>()
    }
}
