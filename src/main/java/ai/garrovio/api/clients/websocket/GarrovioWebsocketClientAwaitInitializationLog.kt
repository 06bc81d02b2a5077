package ai.garrovio.api.clients.websocket

/**
 * Initialization await start, logging it
 */
internal class GarrovioWebsocketClientAwaitInitializationLog : suspend (Boolean) -> Unit {

    /**
     * @param initializationStart Initialization await start
     */
    override suspend fun invoke(
        @Suppress("UnusedParameter")
        initializationStart: Boolean
    ) {
        // Debug level, so this line is seen only when debug logging is on.
        GarrovioWebsocketClient.logger.debug { "Websocket client await initialization..." }
    }
}
