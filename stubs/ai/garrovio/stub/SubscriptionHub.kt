/*
 * Stand-in of the Garrovio back end: the `/app-ws` websocket. CBOR `GarrovioWebsocketRequest` in,
 * `GarrovioSubscriptionResult` out, each result carrying the request it answers.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResultPayload
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequestPayload
import ai.garrovio.api.types.webscoket.LogRequestPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.api.types.webscoket.WebsocketServerMessages
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One client connection, with what the route groups keep for it. */
class StandInSession(private val socket: DefaultWebSocketServerSession) {
    private val sendLock = Mutex()

    /** Values the route groups keep for this connection, by name. */
    val values = ConcurrentHashMap<String, Any>()

    suspend fun send(result: GarrovioSubscriptionResult) = sendLock.withLock { socket.sendSerialized(result) }

    suspend fun close(reason: String) = socket.close(CloseReason(CloseReason.Codes.GOING_AWAY, reason))
}

/**
 * Subscriptions of all connections. A route group registers, for a subscription payload type, how the current result
 * of such a subscription is made; it calls [publish] when that result may have changed.
 */
class SubscriptionHub {
    class Subscription(val session: StandInSession, val request: GarrovioWebsocketRequest)

    private val resolvers =
        ConcurrentHashMap<KClass<*>, suspend (GarrovioWebsocketRequestPayload, StandInSession) -> GarrovioSubscriptionResultPayload?>()
    private val messageHandlers =
        ConcurrentHashMap<KClass<*>, suspend (GarrovioWebsocketRequestPayload, StandInSession) -> Unit>()
    val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val sessions = CopyOnWriteArrayList<StandInSession>()

    /** The requests received, in order. */
    val requests = CopyOnWriteArrayList<GarrovioWebsocketRequest>()

    /** Payloads of the messages (`WS_MESSAGE`) received, in order. */
    val messages: List<GarrovioWebsocketRequestPayload>
        get() = requests.filter { it.messageType == WebsocketClientMessages.WS_MESSAGE }.map { it.payload }

    /** How the current result of a subscription with a [P] payload is made; null sends nothing. */
    @Suppress("UNCHECKED_CAST")
    fun <P : GarrovioWebsocketRequestPayload> onSubscribe(
        type: KClass<P>,
        resolve: suspend (P, StandInSession) -> GarrovioSubscriptionResultPayload?,
    ) {
        resolvers[type] = resolve as suspend (GarrovioWebsocketRequestPayload, StandInSession) -> GarrovioSubscriptionResultPayload?
    }

    /** How a message (`WS_MESSAGE`) with a [P] payload is handled. */
    @Suppress("UNCHECKED_CAST")
    fun <P : GarrovioWebsocketRequestPayload> onMessage(type: KClass<P>, handle: suspend (P, StandInSession) -> Unit) {
        messageHandlers[type] = handle as suspend (GarrovioWebsocketRequestPayload, StandInSession) -> Unit
    }

    /** Sends the current result to every subscription whose payload [matches]. */
    suspend fun publish(matches: (GarrovioWebsocketRequestPayload) -> Boolean) {
        subscriptions.filter { matches(it.request.payload) }.forEach { send(it) }
    }

    /** Sends [payload] as is to every subscription whose payload [matches]. */
    suspend fun push(payload: GarrovioSubscriptionResultPayload, matches: (GarrovioWebsocketRequestPayload) -> Boolean) {
        subscriptions.filter { matches(it.request.payload) }.forEach {
            it.session.send(GarrovioSubscriptionResult(it.request, WebsocketServerMessages.WS_DATA, payload))
        }
    }

    /** Closes every connection, as a server that goes away does. */
    suspend fun dropConnections() = sessions.forEach { it.close("stand-in dropped the connection") }

    private suspend fun send(subscription: Subscription) {
        val resolve = resolvers[subscription.request.payload::class] ?: return
        val payload = resolve(subscription.request.payload, subscription.session) ?: return
        subscription.session.send(GarrovioSubscriptionResult(subscription.request, WebsocketServerMessages.WS_DATA, payload))
    }

    internal suspend fun handle(session: StandInSession, request: GarrovioWebsocketRequest) {
        requests.add(request)
        when (request.messageType) {
            WebsocketClientMessages.WS_CONNECTION_INIT ->
                session.send(GarrovioSubscriptionResult(request, WebsocketServerMessages.WS_CONNECTION_ACK))

            WebsocketClientMessages.WS_SUBSCRIBE -> {
                // a request the connection already holds keeps its one subscription, which answers again
                val subscription = subscriptions.find { it.session == session && it.request == request }
                    ?: Subscription(session, request).also { subscriptions.add(it) }
                send(subscription)
            }

            WebsocketClientMessages.WS_STOP -> {
                subscriptions.removeIf { it.session == session && it.request.payload == request.payload }
                session.send(GarrovioSubscriptionResult(request, WebsocketServerMessages.WS_COMPLETE))
            }

            WebsocketClientMessages.WS_MESSAGE -> {
                val payload = request.payload
                if (payload is LogRequestPayload) println("client log: ${payload.logMessage}")
                messageHandlers[payload::class]?.invoke(payload, session)
            }

            WebsocketClientMessages.WS_CONNECTION_TERMINATE -> session.close("terminated by the client")
        }
    }

    internal fun connected(session: StandInSession) = sessions.add(session)

    internal fun disconnected(session: StandInSession) {
        sessions.remove(session)
        subscriptions.removeIf { it.session == session }
    }
}

fun Route.websocketRoute(backend: StandInBackend) {
    webSocket("/app-ws") {
        val session = StandInSession(this)
        backend.hub.connected(session)
        try {
            while (true) {
                backend.hub.handle(session, receiveDeserialized<GarrovioWebsocketRequest>())
            }
        } catch (e: Exception) {
            // the connection is closed
        } finally {
            backend.hub.disconnected(session)
        }
    }
}
