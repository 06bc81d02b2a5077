package ai.garrovio.tools.tools

import io.github.reactivecircus.cache4k.Cache
import java.util.UUID

/** Gives out unique ids. */
@Suppress("ClassName")
object idGenerator {
    fun generateId(): String = UUID.randomUUID().toString()
}

/** Puts the entry; a cache that refuses it leaves things as they were. */
fun <K : Any, V : Any> Cache<K, V>.tryPut(key: K, value: V) {
    runCatching { put(key, value) }
}
