package com.pridarex.kmmcommons.network

/**
 * Forwards upload progress to the callback, passing the total length first
 * and the bytes sent second
 */
private class UploadProgressCallback(
    private val progressCallback: (Long, Long) -> Unit
) : suspend (Long, Long) -> Unit {
    override suspend fun invoke(current: Long, total: Long) {
        // Argument order is swapped: the callback receives total first, then current.
        progressCallback(total, current)
    }
}
