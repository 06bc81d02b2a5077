/*
 * Holds a flow job's identity, parent flow, schedule, latest run and access details as one
 * serializable API record.
 */
package ai.garrovio.api.types

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out when decoding, but lastJobRun has no default, so under
 * default Json settings it must be present, even if null.
 */
@Serializable
data class FlowJobDescriptor(
    val id: FlowJobId,
    val flowId: FlowId,
    val name: String,
    val flowName: String,
    val createdAt: String,
    val isDeleted: Boolean,
    val jobSchedule: String? = null,
    val lastJobRun: JobRunDescriptor?,
    val apiKey: String? = null,
    val permissions: Permissions? = null,
)
