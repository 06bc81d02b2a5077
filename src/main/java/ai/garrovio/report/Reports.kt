package ai.garrovio.report

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** A block of a report: a chart or a table of a node's data. */
@Serializable
data class ReportBlock(
    val type: String,
    val nodeId: NodeId?,
)

/** The report of a flow. */
@Serializable
data class ReportDescriptor(
    val id: String,
    val flowId: FlowId,
    val name: String,
    val blocks: List<ReportBlock>,
)

@Serializable
data class ReportMeta(
    val id: String,
    val flowId: FlowId,
    val name: String,
)

@Serializable
data class ReportGetDTO(
    val reportId: String,
)

@Serializable
data class ReportGetOrCreateDTO(
    val flowId: FlowId,
)

@Serializable
data class ReportCopyDTO(
    val reportId: String,
    val name: String,
)

@Serializable
data class ReportRenameDTO(
    val reportId: String,
    val name: String,
)

@Serializable
data class ReportUpdateDTO(
    val reportId: String,
    val blocks: List<ReportBlock>,
)

/** A chart block to add to the report of [flowId] at [position] (the end when null). */
@Serializable
data class ReportAddChartBlockDTO(
    val flowId: FlowId,
    val position: Int?,
    val nodeId: NodeId?,
)

/** A table block to add to the report of [flowId] at [position] (the end when null). */
@Serializable
data class ReportAddTableBlockDTO(
    val flowId: FlowId,
    val position: Int?,
    val nodeId: NodeId?,
)
