package ai.garrovio.tools.coroutines

import kotlinx.serialization.Serializable

/**
 * State of an operation that runs on the server: its status, and its result once it is done.
 */
@Serializable
data class OperationState<T>(
    val status: Status,
    val result: T? = null,
    val error: String? = null,
) {
    @Serializable
    enum class Status {
        COMPLETED,
        FAILED,
    }
}
