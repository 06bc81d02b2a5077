/*
 * Maps a subscription result to its payload, still typed as the general
 * GarrovioSubscriptionResultPayload. Because no cast is involved, it never throws on the payload
 * type.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResultPayload

class GarrovioWebsocketClientSubscribePayloadMapper: suspend (GarrovioSubscriptionResult) -> GarrovioSubscriptionResultPayload {
    override suspend operator fun invoke(result: GarrovioSubscriptionResult): GarrovioSubscriptionResultPayload = result.payload
}
