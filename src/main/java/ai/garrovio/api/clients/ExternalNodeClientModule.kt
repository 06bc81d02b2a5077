/*
 * Registers a Kodein DI module that binds ExternalNodeClient to a singleton
 * ExternalNodeClientImpl, so every lookup in a container shares one Ktor HttpClient built on the
 * JDK java.net.http engine.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.external.ExternalNodeClient
import ai.garrovio.api.clients.external.ExternalNodeClientImpl
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

val externalNodeClientModule = DI.Module("externalNodeClientModule") {
    bind<ExternalNodeClient>() with singleton {
        ExternalNodeClientImpl(
            HttpClient(Java) {
                engine {
                    pipelining = true
                    // Asks for HTTP/2; the JDK client falls back to HTTP/1.1 when the server does
                    // not negotiate it.
                    protocolVersion = java.net.http.HttpClient.Version.HTTP_2
                }
            }
        )
    }
}
