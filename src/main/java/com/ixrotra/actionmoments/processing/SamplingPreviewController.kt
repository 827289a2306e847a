/*
 * Decodes small preview frames from a video at requested times and publishes the latest frame and
 * its time as Compose state. There are two entry points. maybeCapture cancels any earlier job so
 * that the newest target wins. maybeCaptureDuringCache never interrupts running work and can fall
 * back to a second video. Both decode on the IO dispatcher and publish only if isActiveRequest
 * still returns true, and reset cancels the work and clears all state.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SamplingPreviewController {
    var bitmap: Bitmap? by mutableStateOf(null)
        private set
    /**
     * -1 means no frame has been shown yet, so maybeCapture skips its distance check while the
     * value is negative.
     */
    var sampleMs: Long by mutableLongStateOf(-1L)
        private set

    private var job: Job? = null
    private var lastUpdateMs: Long by mutableLongStateOf(0L)
    /**
     * This clock is separate from lastUpdateMs, so the cache throttle and the regular throttle do
     * not delay each other.
     */
    private var lastCachePreviewAttemptMs: Long by mutableLongStateOf(0L)

    fun reset() {
        job?.cancel()
        job = null
        bitmap = null
        sampleMs = -1L
        lastUpdateMs = 0L
        lastCachePreviewAttemptMs = 0L
    }

    fun maybeCapture(
        scope: CoroutineScope,
        context: Context,
        video: Uri,
        targetMs: Long,
        isActiveRequest: () -> Boolean,
    ) {
        val now = System.currentTimeMillis()
        // Calls at 1000 and 1100 ms leave a 100 ms gap, which is under 120, so the second call is
        // dropped.
        if (now - lastUpdateMs < 120L) return
        // If the shown sample is at 5000 ms, a target of 5200 is skipped and a target of 5300
        // proceeds.
        if (sampleMs >= 0L && abs(targetMs - sampleMs) < 250L) return
        lastUpdateMs = now

        // Cancelling here keeps a slower, older extraction from overwriting the result for a newer
        // target.
        job?.cancel()
        job = scope.launch {
            val frame = withContext(Dispatchers.IO) {
                extractPreviewFrameBitmap(context, video, targetMs)
            }
            if (!isActiveRequest()) return@launch
            // A failed decode leaves the previous bitmap and sampleMs in place.
            val f = frame ?: return@launch
            bitmap = f
            sampleMs = targetMs
        }
    }

    fun maybeCaptureDuringCache(
        scope: CoroutineScope,
        context: Context,
        video: Uri,
        targetMs: Long,
        fallbackVideo: Uri? = null,
        minIntervalMs: Long = 3_000L,
        isActiveRequest: () -> Boolean,
    ) {
        val now = System.currentTimeMillis()
        val busy = job?.isActive == true
        // A job from either entry point that is still active blocks this call.
        if (busy || now - lastCachePreviewAttemptMs < minIntervalMs) return
        // The time is recorded before decoding, so a failed attempt also waits minIntervalMs
        // before the next one.
        lastCachePreviewAttemptMs = now

        job = scope.launch {
            val frameResult = withContext(Dispatchers.IO) {
                val localFrame = extractPreviewFrameBitmap(context, video, targetMs)
                if (localFrame != null) {
                    CachePreviewFrameResult(localFrame, video, usedFallback = false)
                } else {
                    // The fallback is tried only when the primary video gives no frame.
                    fallbackVideo?.let { uri ->
                        extractPreviewFrameBitmap(context, uri, targetMs)
                            ?.let { CachePreviewFrameResult(it, uri, usedFallback = true) }
                    }
                }
            }
            if (!isActiveRequest() || frameResult == null) {
                Log.d(
                    TAG,
                    "cache preview skipped targetMs=$targetMs uri=$video fallback=$fallbackVideo frame=${frameResult != null} active=${isActiveRequest()}",
                )
                return@launch
            }
            bitmap = frameResult.bitmap
            sampleMs = targetMs
            Log.d(
                TAG,
                "cache preview updated targetMs=$targetMs uri=${frameResult.sourceUri} fallback=${frameResult.usedFallback}",
            )
        }
    }

    private fun extractPreviewFrameBitmap(context: Context, uri: Uri, timeMs: Long): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSourceCompat(context, uri)
            // Milliseconds become microseconds, and negatives are clamped to 0, so 1500 becomes
            // 1_500_000.
            val us = timeMs.coerceAtLeast(0L) * 1_000L
            if (Build.VERSION.SDK_INT >= 27) {
                // On API 27 and later the frame is scaled down to fit within 240x136, and older
                // devices get the full-size frame.
                mmr.getScaledFrameAtTime(
                    us,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    240,
                    136,
                )
            } else {
                @Suppress("DEPRECATION")
                mmr.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST)
            }
        } catch (_: Throwable) {
            // Any failure, including in setDataSourceCompat, yields null instead of throwing.
            null
        } finally {
            // The retriever is released on every path, and errors from release are ignored.
            runCatching { mmr.release() }
        }
    }

    /**
     * Records which URI supplied the frame, for the log message.
     */
    private data class CachePreviewFrameResult(
        val bitmap: Bitmap,
        val sourceUri: Uri,
        val usedFallback: Boolean,
    )

    private companion object {
        const val TAG = "CachePreview"
    }
}
