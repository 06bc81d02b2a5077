package ai.garrovio.api.clients.connectors

import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.connectors.ConnectorDelegateType
import ai.garrovio.types.connectors.ConnectorDescriptor
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.PingResult
import ai.garrovio.types.connectors.TestConnectionMeta
import ai.garrovio.types.identifiers.ConnectorId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.util.reflect.typeInfo

class ConnectorsClient(private val client: HttpClient) {

    /**
     * Returns a list of all connectors, with details
     */
    suspend fun connectors(): List<ConnectorMeta> = client.get("/api/v1/connectors/all").body()

    suspend fun warehousesByUser(): List<ConnectorMeta> = client.get("/api/v1/connectors/all/warehouses-by-user").body()

    /**
     * Returns the connector descriptors of the given type
     */
    suspend fun connectorDescriptors(type: ConnectorDelegateType): List<ConnectorDescriptor> =
        client.get("/api/v1/connectors/descriptors") {
            parameter("type", type.name)
        }.body()

    /**
     * Gets a single connector descriptor by ID
     */
    suspend fun connectorDescriptorById(connectorId: ConnectorId): ConnectorDescriptor =
        client.get("/api/v1/connectors/descriptors/$connectorId").body()


    /**
     * Returns the number of connectors by type
     */
    suspend fun connectorsCount(type: ConnectorDelegateType = ConnectorDelegateType.ANY): Int =
        client.get("/api/v1/connectors/count") {
            parameter("type", type.name)
        }.body()

    /**
     * Gets a single connector metadata object by ID
     */
    suspend fun connectorById(connectorId: ConnectorId): ConnectorMeta =
        client.get("/api/v1/connectors/$connectorId").body()

    /**
     * Creates a new connector with the specified fields
     */
    suspend fun createConnector(connectorMeta: ConnectorMeta): ConnectorMeta =
        client.post("/api/v1/connectors/create") {
            setBody(connectorMeta)
        }.body()

    /**
     * Tests a connector ping with the specified fields but does not save the connector
     */
    suspend fun pingConnector(connectorMeta: ConnectorMeta): PingResult =
        client.post("/api/v1/connectors/test/ping") {
            setBody(connectorMeta)
        }.body()

    /**
     * Tests a connector with the specified fields but does not save the connector
     */
    suspend fun testConnector(connectorMeta: ConnectorMeta): TestConnectionMeta =
        client.post("/api/v1/connectors/test") {
            setBody(connectorMeta)
        }.body(typeInfo<TestConnectionMeta>())

    /**
     * Updates the specified connector
     */
    suspend fun updateConnector(connectorMeta: ConnectorMeta): ConnectorMeta =
        client.post("/api/v1/connectors/update") {
            setBody(connectorMeta)
        }.body()

    /**
     * Deletes the specified connector
     */
    suspend fun deleteConnector(connectorId: ConnectorId): String =
        client.delete("/api/v1/connectors/$connectorId").body()

    /**
     * Gets the permissions for the specified connector
     */
    suspend fun getPermissions(connectorId: ConnectorId): UiPermissions? =
        try { client.get("/api/v1/connectors/permissions/${connectorId}").body() }
        catch (e: Exception) { null }

    /**
     * Sets the permissions for the specified connector
     *
     * @param connectorId The ID of the connector
     * @param permissionsDelta The permissions to set
     */
    suspend fun setPermissions(connectorId: ConnectorId, permissionsDelta: PermissionsDelta): UiPermissions =
        client.post("/api/v1/connectors/permissions/${connectorId}") {
            setBody(permissionsDelta)
        }.body()

}
