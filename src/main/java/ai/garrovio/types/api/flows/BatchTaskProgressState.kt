package ai.garrovio.types.api.flows

import kotlinx.serialization.Serializable

/** Progress of a task run in batches. */
@Serializable
data class BatchTaskProgressState(
    val done: Int,
    val total: Int,
    val isCompleted: Boolean,
)
