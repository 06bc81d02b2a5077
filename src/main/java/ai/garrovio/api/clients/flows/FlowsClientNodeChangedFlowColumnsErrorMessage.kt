/*
 * A lazy log message for a column fetch failure, built from the exception's message.
 */
package ai.garrovio.api.clients.flows

internal class FlowsClientNodeChangedFlowColumnsErrorMessage(private val e: Exception) : () -> Any
{
    override fun invoke(): Any = "Unknown error while fetching table data columns: ${e.message}"
}
