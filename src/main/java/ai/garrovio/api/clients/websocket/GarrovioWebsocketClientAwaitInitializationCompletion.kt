/*
 * The completion action of the initialization wait. It emits true to the collector and logs that
 * the client is initialized.
 */
package ai.garrovio.api.clients.websocket

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emitting initialized on completion
 */
internal class GarrovioWebsocketClientAwaitInitializationCompletion :
    suspend (FlowCollector<Boolean>, Throwable?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<Boolean>,
        @Suppress("UnusedParameter")
        cause: Throwable?
    ) {
        // True is emitted without checking cause, so it is also emitted when cause is non-null.
        collector.emit(true)
        GarrovioWebsocketClient.logger.info { "Websocket client is initialized" }
    }
}
