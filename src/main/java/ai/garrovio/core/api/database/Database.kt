package ai.garrovio.core.api.database

import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

/** The databases and tables a connector reaches. */
@Serializable
data class DatabaseMetaInfo(
    val connectorId: ConnectorId,
    val databases: List<String>,
)

/** Column types by column name. */
@Serializable
data class ColumnTypesMeta(
    val columnTypes: Map<String, String>,
)
