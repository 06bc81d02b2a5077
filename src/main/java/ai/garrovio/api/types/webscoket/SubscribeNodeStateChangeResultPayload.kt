/*
 * Wraps a raw node state, together with its data, as a subscription result payload.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName replaces the package-qualified class name as this type's encoded name.
 */
@Serializable
@SerialName("SubscribeNodeStateChangeResultPayload")
data class SubscribeNodeStateChangeResultPayload(
    val data: NodeStateWithDataRaw
): GarrovioSubscriptionResultPayload
