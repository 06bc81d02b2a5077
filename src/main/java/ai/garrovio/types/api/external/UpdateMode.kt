package ai.garrovio.types.api.external

import kotlinx.serialization.Serializable

/** Which rows the external calls of a node are made for. */
@Serializable
enum class UpdateMode {
    ALL_ROWS,
    NEW_ROWS,
}
