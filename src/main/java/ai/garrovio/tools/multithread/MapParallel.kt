package ai.garrovio.tools.multithread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Maps the elements in parallel, keeping their order. */
suspend fun <T, R> List<T>.mapParallel(transform: suspend (T) -> R): List<R> = coroutineScope {
    map { async(Dispatchers.Default) { transform(it) } }.awaitAll()
}
