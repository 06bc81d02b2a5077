/*
 * Serializable record pairing a flow identifier with one version identifier, plus an active flag;
 * updatedAt stays a plain String, so no date parsing happens here.
 */
package ai.garrovio.api.types

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import kotlinx.serialization.Serializable

@Serializable
public data class FlowVersionDescriptor(
    val flowId: FlowId,
    val flowVersionId: FlowVersionId,
    val updatedAt: String,
    val isActive: Boolean,
)
