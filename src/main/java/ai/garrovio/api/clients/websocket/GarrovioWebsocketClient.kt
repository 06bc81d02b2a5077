/*
 * Keeps one Ktor websocket session to "/app-ws" with frames encoded as CBOR, and carries several
 * subscriptions over it. Outgoing requests go into shareRequestFlow, whose collector is launched
 * from init. Incoming frames are decoded in handleReceive, and WS_DATA results are pushed into
 * shareResultFlow, which every flow returned by subscribe reads. currentSubscriptions records open
 * subscribe requests so each new session sends them again; a subscription leaves the set and sends
 * WS_STOP when its flow completes. Reconnection goes through reconnect, which is guarded by
 * isReconnectedFlow and polls awaitInitialization every reconnectTimeout, calling clientConnect
 * while no session is active.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResultPayload
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequestPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.api.types.webscoket.WebsocketServerMessages
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.coroutines.launchInWithLogException
import ai.garrovio.tools.coroutines.mapWithTryCatch
import ai.garrovio.tools.coroutines.onEachIfEnabled
import ai.garrovio.tools.coroutines.onEachWithTryCatch
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.plugins.websocket.wss
import io.ktor.serialization.deserialize
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.websocket.Frame
import io.ktor.websocket.readReason
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.cbor.Cbor

/**
 * isSecured picks wss over plain webSocket in clientConnect, and errorConsoleLogger receives the
 * connection and stream error texts.
 */
class GarrovioWebsocketClient(
  private val client: HttpClient,
  private val serializer: Cbor,
  private val isSecured: Boolean,
  val errorConsoleLogger: (String) -> Unit,
) {
  companion object {
    val logger = KotlinLogging.logger {}
    /**
     * Pause between two connection attempts in the awaitInitialization loop.
     */
    internal val reconnectTimeout: Duration = 5.seconds
  }

  /**
   * Built once from the injected Cbor instance and used only to decode incoming frames.
   */
  private val wsSerializer: KotlinxWebsocketSerializationConverter by lazy(LazyThreadSafetyMode.NONE) {
    KotlinxWebsocketSerializationConverter(serializer)
  }

  val coroutineScope: CoroutineScope by lazy {
    buildAppSupervisorCoroutineScope(
      name = "GarrovioWebsocketClient",
      logger = logger,
      dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK,
    )
  }

  /**
   * replay = 1 gives each new collector the most recent WS_DATA result at once, whichever request
   * it answered, before subscribe adds its own handling.
   */
  val shareResultFlow: MutableSharedFlow<GarrovioSubscriptionResult> by lazy {
    MutableSharedFlow(
      replay = 1,
      extraBufferCapacity = 1,
    )
  }

  /**
   * With replay = 0, a request emitted while nothing collects is dropped. extraBufferCapacity = 1
   * lets one request wait without suspending the sender.
   */
  val shareRequestFlow: MutableSharedFlow<GarrovioWebsocketRequest> by lazy {
    MutableSharedFlow(
      replay = 0,
      extraBufferCapacity = 1,
    )
  }

  /**
   * Set when a session opens inside handleSession and reset to null when clientConnect returns.
   * awaitInitialization and clientConnect read it to decide whether to connect.
   */
  internal var websocketSession: DefaultClientWebSocketSession? = null
  /**
   * Concurrent set because subscribe adds and removes entries from coroutines while
   * resubscribeExistingSubscriptions copies it.
   */
  val currentSubscriptions: MutableSet<GarrovioWebsocketRequest> = ConcurrentHashMap.newKeySet()
  /**
   * True from the start of a reconnect until a session opens; while it is true, further reconnect
   * calls only log.
   */
  private var isReconnectedFlow: Boolean = false

  init {
    // Starts the request collector at construction, so requests sent later have a subscriber and
    // are not dropped.
    handleWebsocketRequests()
  }

  //region Client Websocket general
  fun awaitInitialization(reason: String): Flow<Boolean> = flow {
    logger.debug { "Websocket await initialization: $reason" }

    // Each pass starts a reconnect, emits false and waits 5 seconds, until a session is active.
    while (websocketSession == null || websocketSession?.isActive == false) {
      reconnect("Reconnect: $reason")
      emit(false)
      delay(reconnectTimeout)
    }
  }.onEachIfEnabled(
    condition = logger.isDebugEnabled(),
    action = GarrovioWebsocketClientAwaitInitializationLog()
  ).onStart {
    // Emits the current state first. When already connected, this true value fails takeWhile and
    // the flow ends without emitting anything.
    emit(websocketSession != null && websocketSession?.isActive == true)
  }.onCompletion(GarrovioWebsocketClientAwaitInitializationCompletion()).takeWhile {
    websocketSession == null || websocketSession?.isActive == false
  }.catch(GarrovioWebsocketClientAwaitInitializationErrorLog())

  /**
   * Returns at once; the request is emitted later from a coroutine in coroutineScope.
   */
  fun sendRequest(request: GarrovioWebsocketRequest) {
    coroutineScope.launch {
      shareRequestFlow.emit(request)
    }
  }

  internal suspend fun clientConnect() {
    // "!= true" also covers a null session.
    if (websocketSession == null || websocketSession?.isActive != true) {
      logger.debug { "Websocket client connecting..." }
      try {
        val urlPath = "/app-ws"

        // Runs as the session block. Because handleReceive suspends until the incoming channel
        // ends, clientConnect returns only after this session closes.
        val handleSession: suspend DefaultClientWebSocketSession.() -> Unit = {
          logger.debug { "Websocket connected" }
          websocketSession = this
          isReconnectedFlow = false

          // Send WS_CONNECTION_INIT
          sendSerialized(GarrovioWebsocketRequest(messageType = WebsocketClientMessages.WS_CONNECTION_INIT))

          // Resubscribe on connect
          resubscribeExistingSubscriptions()

          // Handle receiving message from a flow
          handleReceive()
        }

        logger.debug { "Start websocket connection" }
        if (isSecured) {
          client.wss(urlString = urlPath, block = handleSession)
        } else {
          client.webSocket(urlString = urlPath, block = handleSession)
        }
      } catch (e: Exception) {
        // Handle exceptions during connection
        websocketSession = null
        errorConsoleLogger("Websocket unhandled: ${e.message}")
      } finally {
        // Also runs after a normal return, so the awaitInitialization loop sees the session as
        // gone.
        websocketSession = null
      }
    } else {
      logger.debug { "Websocket client is already connected" }
    }
  }

  private fun resubscribeExistingSubscriptions() {
    if (currentSubscriptions.isNotEmpty()) {
      // Takes a snapshot so later adds or removes do not change this batch. Launching it
      // separately lets handleSession go on to handleReceive without waiting.
      val subscriptions = currentSubscriptions.toList()
      coroutineScope.launch(block = GarrovioWebsocketClientResubscribeExistingSubscriptionsTask(subscriptions = subscriptions, client = this))
    }
  }

  private suspend fun DefaultClientWebSocketSession.handleReceive() {
    logger.debug { "Setup websocket receive handler" }
    try {
      incoming
        .consumeAsFlow()
        .onEachWithTryCatch(
          logger = logger,
          action = {
            handleReceivedFrame(it)
          }
        ).catch {
          // Reached for errors from the flow chain itself; a reconnect follows.
          errorConsoleLogger("Websocket client error: ${it.message}")
          reconnect("websocket client error")
        }.collect()
    } catch (e: ClosedReceiveChannelException) {
      // The channel closed; this branch only logs and starts no reconnect.
      errorConsoleLogger("Websocket client was closed: ${closeReason.await()}")
    } catch (e: Exception) {
      errorConsoleLogger("Error in websocket client: ${closeReason.await()}")
      reconnect("handle receive error: ${e.message}")
    }
  }

  /**
   * Returns the launched Job right away. The flag check and the set that follows are not atomic.
   */
  internal fun reconnect(reason: String) = coroutineScope.launch {
    if (isReconnectedFlow) {
      logger.debug { "Websocket already in reconnected flow: $reason" }

    } else {
      isReconnectedFlow = true
      logger.debug { "Start reconnect: $reason" }

      logger.debug {
        "WS initiate reconnect: Scope(active=${coroutineScope.isActive}), Session(active=${websocketSession?.isActive})"
      }

      if (coroutineScope.isActive) {
        // launchIn(this) makes the connect loop a child of this reconnect coroutine. For each
        // false emitted, clientConnect runs and suspends for the whole session, so the next check
        // happens only after that session ends.
        awaitInitialization("Reconnect")
          .onEachWithTryCatch(
            logger = logger,
            onCatch = {
              errorConsoleLogger("Connection error: ${it.message}")
              "Connection error: ${it.message}"
            },
            action = {
              clientConnect()
            }
          ).launchIn(this)
      } else {
        errorConsoleLogger("Coroutine scope not active")
      }
    }
  }

  private fun handleWebsocketRequests() {
    logger.debug { "Setup websocket request handler" }
    // Launched once, from init, in coroutineScope.
    MappedRequestFlow(flow(GarrovioWebsocketClientHandleWebsocketRequestsTransform(shareRequestFlow, this)), this).launchInWithLogException(coroutineScope, logger, "WebsocketAppRequest")
  }

  private suspend fun handleReceivedFrame(frame: Frame) {
    // A Close frame goes to handleCloseFrame. Any other frame is decoded with CBOR as
    // GarrovioSubscriptionResult, and a failed decode throws back into the onEachWithTryCatch in
    // handleReceive.
    if (frame is Frame.Close) {
      handleCloseFrame(frame)
    } else {
      val result = wsSerializer.deserialize<GarrovioSubscriptionResult>(frame)
      when (result.messageType) {
        // Only WS_DATA results reach subscribers; every other message type is just logged.
        WebsocketServerMessages.WS_DATA -> {
          shareResultFlow.emit(result)
        }

        WebsocketServerMessages.WS_COMPLETE -> {
          logger.debug { "Websocket complete: ${result.request}" }
        }

        WebsocketServerMessages.WS_ERROR -> {
          logger.error { "Websocket error: $result" }
        }

        WebsocketServerMessages.WS_CONNECTION_ACK -> {
          logger.debug { "Websocket connection ACK" }
        }

        WebsocketServerMessages.WS_CONNECTION_ERROR -> {
          logger.debug { "Websocket connection error" }
        }

        else -> {
          logger.warn { "Unsupported message type: ${result.messageType}" }
        }
      }
    }
  }

  private fun handleCloseFrame(frame: Frame.Close): Boolean {
    try {
      // If reading the reason throws, the error is logged and no reconnect is started.
      val closeReason = frame.readReason()
      errorConsoleLogger("Websocket is closed: $closeReason")
      reconnect("websocket is closed: $closeReason")
    } catch (e: Exception) {
      errorConsoleLogger("Read close reason error:${e.message}")
    }
    return true
  }

  //endregion

  //region Client actions
  suspend fun sendMessage(payload: GarrovioWebsocketRequestPayload) {
    // Emits directly, so it suspends only when the one buffer slot is full. Messages sent this way
    // are not kept in currentSubscriptions and are not sent again after a reconnect.
    shareRequestFlow.emit(
      GarrovioWebsocketRequest(
        messageType = WebsocketClientMessages.WS_MESSAGE,
        payload = payload
      )
    )
  }
  //endregion

  //region Websocket general
  inline fun <reified T : GarrovioSubscriptionResultPayload> subscribe(payload: GarrovioWebsocketRequestPayload): Flow<T?> {
    logger.debug { "Start subscription: $payload" }

    val subscriptionRequest = GarrovioWebsocketRequest(
      messageType = WebsocketClientMessages.WS_SUBSCRIBE,
      payload = payload
    )
    // Registration and sending happen in the background while the flow is returned at once; being
    // in currentSubscriptions means the request is sent again on every new session.
    coroutineScope.launch {
      logger.info {
        "Starting subscription for: $payload"
      }
      currentSubscriptions.add(subscriptionRequest)

      sendRequest(subscriptionRequest)
    }

    return GarrovioWebsocketClientSubscribeFilterFlow(shareResultFlow
      .onSubscription {
        logger.debug {
          "Subscription registered: $subscriptionRequest"
        }
      }, subscriptionRequest)
      .mapWithTryCatch(
        logger = logger,
        action = {
          it.payload as? T
        }
      )
      .onCompletion { throwable ->
        if (throwable != null && throwable !is CancellationException) {
          errorConsoleLogger("ShareResultFlow error: $throwable")
        }
        logger.info {
          "Subscription complete for: $subscriptionRequest"
        }
        currentSubscriptions.remove(subscriptionRequest)
        sendRequest(
          GarrovioWebsocketRequest(
            messageType = WebsocketClientMessages.WS_STOP,
            payload = subscriptionRequest.payload,
          )
        )
      }
  }
  //endregion
}
