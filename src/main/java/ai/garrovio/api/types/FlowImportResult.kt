/*
 * Carries a flow import's outcome: optional flow id, report descriptor and error message.
 */
package ai.garrovio.api.types

import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoded input may omit any of them.
 */
@Serializable
data class FlowImportResult(val flowId: FlowId? = null, val report: ReportDescriptor? = null, val error: String? = null)
