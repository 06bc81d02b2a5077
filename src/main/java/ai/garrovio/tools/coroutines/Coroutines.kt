package ai.garrovio.tools.coroutines

import io.github.oshai.kotlinlogging.KLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

/** Dispatcher of the tasks whose result comes later (network, websocket). */
val APP_DISPATCHERS_DELAYED_RESULT_TASK: CoroutineDispatcher = Dispatchers.IO

/** A scope whose failing children are logged and do not cancel the others. */
fun buildAppSupervisorCoroutineScope(
    name: String,
    logger: KLogger,
    dispatcher: CoroutineDispatcher,
): CoroutineScope =
    CoroutineScope(
        SupervisorJob() + dispatcher + CoroutineName(name) +
            CoroutineExceptionHandler { _, e -> logger.error(e) { "$name: ${e.message}" } }
    )

/**
 * Collects the flow in [scope]; an error ends the collection and is logged.
 * The collection starts at once, so that what is emitted after this call reaches it.
 */
fun <T> Flow<T>.launchInWithLogException(scope: CoroutineScope, logger: KLogger, name: String): Job =
    scope.launch(CoroutineName(name), start = CoroutineStart.UNDISPATCHED) {
        try {
            collect()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "$name: ${e.message}" }
        }
    }

/** Maps each element; an element whose [action] throws is logged and dropped. */
fun <T, R> Flow<T>.mapWithTryCatch(logger: KLogger, action: suspend (T) -> R): Flow<R> =
    transform { value ->
        val result = try {
            action(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Flow map error: ${e.message}" }
            return@transform
        }
        emit(result)
    }

/** Runs [action] on each element; an error is logged with the message [onCatch] makes, and the flow goes on. */
fun <T> Flow<T>.onEachWithTryCatch(
    logger: KLogger,
    onCatch: (Throwable) -> String = { "Flow error: ${it.message}" },
    action: suspend (T) -> Unit,
): Flow<T> =
    onEach { value ->
        try {
            action(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { onCatch(e) }
        }
    }

/** Runs [action] on each element only when [condition] holds. */
fun <T> Flow<T>.onEachIfEnabled(condition: Boolean, action: suspend (T) -> Unit): Flow<T> =
    if (condition) onEach(action) else this
