package ai.garrovio.api.clients.external

import ai.garrovio.core.graph.node.api.ExternalApiRequest

/**
 * Client to make external http requests on behalf of application
 */
interface ExternalNodeClient {
    suspend fun executeApiRequest(externalApiRequest: ExternalApiRequest): String
}
