/*
 * Defines an IllegalStateException that carries its message and a caller-supplied retry flag.
 */
package ai.garrovio.api.clients.flows

public class CachedColumnException(
    public override val message: String?,
    public val retry: Boolean
) : IllegalStateException(message)
