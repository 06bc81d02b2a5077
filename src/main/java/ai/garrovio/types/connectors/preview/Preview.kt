package ai.garrovio.types.connectors.preview

import ai.garrovio.types.connectors.ConnectorDelegateType
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

@Serializable
data class ConnectorMetaPreview(
    val connectorId: ConnectorId,
    val name: String,
    val type: ConnectorDelegateType,
)

/** An external ELT connector of [service] to set up under [name]. */
@Serializable
data class ExternalELTConnectorMetaRequest(
    val name: String,
    val service: String,
)
