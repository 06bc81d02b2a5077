package ai.garrovio.tools.config

/**
 * Settings of the library. Each one can be set by a system property of the same name.
 */
object GarrovioConfig {
    val cache = CacheConfig(
        tableColumnsMaxCacheSize = setting("garrovio.cache.tableColumnsMaxCacheSize", 1000),
        flowControllerTableDataMaxCacheSize = setting("garrovio.cache.flowControllerTableDataMaxCacheSize", 100),
    )

    private fun setting(name: String, default: Long): Long = System.getProperty(name)?.toLongOrNull() ?: default
}

data class CacheConfig(
    /** Decoded table columns kept, and the most columns of one table that are cached. */
    val tableColumnsMaxCacheSize: Long,
    /** Nodes whose decoded columns are kept. */
    val flowControllerTableDataMaxCacheSize: Long,
)
