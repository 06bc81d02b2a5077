package ai.garrovio.api.utils

private const val ONE_HUNDRED_PERCENTS = 100

class UpdateProgressState(
    private val onPercentUpdate: suspend (Int, Long, Long) -> Unit,
) {
    private var progress = 0
    private var fullSize = 0L

    private var fullSizeDouble = fullSize.toDouble()
    private var onePercent = fullSizeDouble / ONE_HUNDRED_PERCENTS


    suspend fun updateProgress(bytesSentTotal: Long, contentLength: Long?) {
        // A null length keeps the last known size, and a new length rescales onePercent.
        if (contentLength != null && fullSize != contentLength) {
            fullSize = contentLength
            fullSizeDouble = fullSize.toDouble()
            onePercent = fullSizeDouble / ONE_HUNDRED_PERCENTS
        }

        // Without a known size there is no percent to report.
        if (fullSize <= 0L) return

        // Callback fires only once progress has grown by more than one percent, and once on completion.
        val readPercent = bytesSentTotal / onePercent
        // Example: 1000 bytes gives onePercent 10, so 350 bytes reads 35.0 and fires only while
        // progress is below 34.
        if (readPercent > progress + 1 || (readPercent >= ONE_HUNDRED_PERCENTS && progress < ONE_HUNDRED_PERCENTS)) {
            progress = readPercent.toInt()

            val progress = (bytesSentTotal / fullSizeDouble * ONE_HUNDRED_PERCENTS).toInt()
            onPercentUpdate(progress, bytesSentTotal, fullSize)
        }
    }
}
