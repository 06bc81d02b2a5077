/*
 * Error handler for the initialization wait, shaped like a Flow.catch action. It logs the failure
 * at error level and emits nothing to the collector.
 */
package ai.garrovio.api.clients.websocket

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logging initialization error
 */
internal class GarrovioWebsocketClientAwaitInitializationErrorLog :
    suspend (FlowCollector<Boolean>, Throwable) -> Unit {

    /**
     * @param cause Throwable error why initialization failed
     */
    override suspend fun invoke(
        @Suppress("UnusedParameter")
        collector: FlowCollector<Boolean>,
        cause: Throwable
    ) {
        // Only cause.message is logged, not the stack trace, and a null message prints as "null".
        GarrovioWebsocketClient.logger.error { "Initialization error: ${cause.message}" }
    }
}
