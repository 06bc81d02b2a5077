package ai.garrovio.types.api.data

import kotlinx.serialization.Serializable

@Serializable
data class AppApiRequest<T>(
    val id: String,
    val payload: T,
)

/** The answer to the request [id]: its result, or the error. */
@Serializable
data class AppApiResponse<T>(
    val id: String,
    val result: T? = null,
    val error: String? = null,
)
