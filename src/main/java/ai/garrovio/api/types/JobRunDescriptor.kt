/*
 * Describes one job run for the API as a serializable value: the run and its flow, state,
 * timestamps, creator, destination results, and optional permissions, progress, plan and external
 * payload. Equality, hashing and the string form are written by hand because destinations is an
 * array, and the generated data-class members would compare it by reference. These three overrides
 * must be updated together when a field is added.
 */
package ai.garrovio.api.types

import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunPlanInfo
import ai.garrovio.types.graph.run.api.JobRunProgressStateInfo
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without permissions, jobRunProgressStateInfo or runPlan because they have
 * defaults; apiPayload, although nullable, has no default.
 */
@Serializable
public data class JobRunDescriptor(
    val id: JobRunId,
    val name: String,
    val flowId: FlowId,
    val flowName: String,
    val flowVersion: FlowVersionId,
    val flowJobId: FlowJobId,
    val state: JobRunState,
    val hasSqlLog: Boolean,
    val createdAt: String,
    val finishedAt: String?,
    val creator: JobRunCreator,
    val destinations: Array<DestinationNodeResult>,
    val permissions: Permissions? = null,
    val jobRunProgressStateInfo: JobRunProgressStateInfo? = null,
    val runPlan: List<JobRunPlanInfo> = listOf(),
    val apiPayload: ExternalJobRunAPIPayload?,
) {
    // apiPayload takes no part in equality; destinations are compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JobRunDescriptor) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (flowId != other.flowId) return false
        if (flowName != other.flowName) return false
        if (flowVersion != other.flowVersion) return false
        if (flowJobId != other.flowJobId) return false
        if (state != other.state) return false
        if (hasSqlLog != other.hasSqlLog) return false
        if (createdAt != other.createdAt) return false
        if (finishedAt != other.finishedAt) return false
        if (creator != other.creator) return false
        if (permissions != other.permissions) return false
        if (jobRunProgressStateInfo != other.jobRunProgressStateInfo) return false
        if (runPlan != other.runPlan) return false
        // Arrays holding equal elements in the same order pass this check even when they are
        // different array instances.
        return destinations.contentEquals(other.destinations)
    }

    /**
     * Uses the same fields as equals, leaving out apiPayload, so that equal descriptors hash
     * alike; a null optional field adds 0 before the next multiply by 31.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + flowId.hashCode()
        result = 31 * result + flowName.hashCode()
        result = 31 * result + flowVersion.hashCode()
        result = 31 * result + flowJobId.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + hasSqlLog.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + (finishedAt?.hashCode() ?: 0)
        result = 31 * result + creator.hashCode()
        result = 31 * result + (permissions?.hashCode() ?: 0)
        result = 31 * result + (jobRunProgressStateInfo?.hashCode() ?: 0)
        result = 31 * result + runPlan.hashCode()
        result = 31 * result + destinations.contentHashCode()
        return result
    }

    /**
     * Leaves out hasSqlLog, runPlan and apiPayload; Arrays.toString prints the destination
     * elements instead of the array's identity.
     */
    override fun toString(): String {
        return "JobRunDescriptor(id=$id, name='$name', flowId=$flowId, flowName='$flowName', " +
            "flowVersion=$flowVersion, flowJobId=$flowJobId, state=$state, createdAt='$createdAt', " +
            "finishedAt=$finishedAt, creator=$creator, destinations=${java.util.Arrays.toString(destinations)}, " +
            "permissions=$permissions, jobRunProgressStateInfo=$jobRunProgressStateInfo)"
    }
}
