package ai.garrovio.types.connectors

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

@Serializable
enum class ConnectorDelegateType {
    ANY,
    DATABASE,
    WAREHOUSE,
    ELT,
}

/** A connector and its settings; [id] is given by the server. */
@Serializable
data class ConnectorMeta(
    val id: ConnectorId? = null,
    val name: String,
    val type: ConnectorDelegateType,
    val properties: Map<String, String> = emptyMap(),
    val permissions: Permissions? = null,
)

@Serializable
data class ConnectorDescriptor(
    val id: ConnectorId,
    val name: String,
    val type: ConnectorDelegateType,
)

/** Meta of a connector, or of one database of it. */
@Serializable
data class ConnectorMetaRequest(
    val connectorId: ConnectorId,
    val database: String? = null,
)

@Serializable
data class ColumnDBMetaRequest(
    val requests: List<ConnectorMetaRequest>,
    val sampleSettings: SampleSettings,
)

/** An external connector set up for the user to finish at [setupUrl]. */
@Serializable
data class CreateExternalConnectorPayload(
    val externalConnectorId: String,
    val setupUrl: String,
)

@Serializable
data class PingResult(
    val success: Boolean,
    val message: String? = null,
)

@Serializable
data class TestConnectionMeta(
    val success: Boolean,
    val message: String? = null,
)
