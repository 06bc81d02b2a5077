package ai.garrovio.types.graph.run.api

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

@Serializable
enum class JobRunState {
    CREATED,
    RUNNING,
    COMPLETED,
    STOPPED,
    FAILED,
}

/** A step of the plan of a run: a node and its place in the order. */
@Serializable
data class JobRunPlanInfo(
    val nodeId: NodeId,
    val order: Int,
)

/** How far a run is: nodes done out of all. */
@Serializable
data class JobRunProgressStateInfo(
    val doneNodes: Int,
    val totalNodes: Int,
)

@Serializable
data class StartJobRunDTO(
    val flowId: FlowId,
    val deleteOnCompletion: Boolean,
)

@Serializable
data class StopJobRunDTO(
    val jobRunId: JobRunId,
)
