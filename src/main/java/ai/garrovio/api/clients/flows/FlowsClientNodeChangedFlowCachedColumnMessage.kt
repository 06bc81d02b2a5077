/*
 * A lazy log message for a CachedColumnException. The text, including the exception's message, is
 * built only on invoke.
 */
package ai.garrovio.api.clients.flows

internal class FlowsClientNodeChangedFlowCachedColumnMessage(private val e: CachedColumnException) : () -> Any
{
    override fun invoke(): Any = "Cached column was empty, request table data cache reset in server app: ${e.message}"
}
