package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResultPayload

class GarrovioWebsocketClientSubscribeClosure5: suspend (GarrovioSubscriptionResult) -> GarrovioSubscriptionResultPayload {
    override suspend operator fun invoke(p1: GarrovioSubscriptionResult): GarrovioSubscriptionResultPayload = p1.payload as GarrovioSubscriptionResultPayload
}
