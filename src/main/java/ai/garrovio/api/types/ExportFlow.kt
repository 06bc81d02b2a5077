/*
 * Serializable pairing of a flow id with an optional report descriptor.
 */
package ai.garrovio.api.types

import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

@Serializable
data class ExportFlow(
    val flowId: FlowId,
    val report: ReportDescriptor?,
)
