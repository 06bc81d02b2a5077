/*
 * Carries a flow's serializable summary: its id, name and optional description, timestamps kept as
 * strings, two DBT export flags, and an optional owner role, shared-member count and job id.
 */
package ai.garrovio.api.types

import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import kotlinx.serialization.Serializable

/**
 * No property has a default, so the generated serializer expects every field when decoding,
 * nullable ones included, unless the format's configuration relaxes this.
 */
@Serializable
public data class FlowDescriptor(
    public val id: FlowId,
    public val name: String,
    public val description: String?,
    public val createdAt: String,
    public val updatedAt: String,
    public val canBeExportDbtToFile: Boolean,
    public val canBeExportDbtToGit: Boolean,
    public val owner: Role?,
    public val sharedMembers: Int?,
    public val flowJobId: FlowJobId?,
)
