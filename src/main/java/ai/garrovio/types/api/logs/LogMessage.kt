package ai.garrovio.types.api.logs

import kotlinx.serialization.Serializable

/** A log line sent to the server. */
@Serializable
data class LogMessage(
    val level: String,
    val message: String,
)
