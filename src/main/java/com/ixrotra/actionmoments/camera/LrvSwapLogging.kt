/*
 * Debug logging for LRV URL swaps and timings. Each message goes to both Logcat and FileLog under
 * one shared tag.
 */
package com.ixrotra.actionmoments.camera

import android.util.Log
import com.ixrotra.actionmoments.util.FileLog

private const val LRV_SWAP_LOG_TAG = "WindowedAnalysis"

fun logLrvSwap(originalUrl: String, lrvUrl: String?) {
    val message = buildString {
        append("lrv-swap ")
        append("original=").append(originalUrl)
        append(" mapped=").append(lrvUrl ?: "<none>")
        append(" applied=").append(lrvUrl != null)
    }
    Log.d(LRV_SWAP_LOG_TAG, message)
    FileLog.d(LRV_SWAP_LOG_TAG, message)
}

fun logLrvExperimentTiming(label: String, displayName: String, elapsedMs: Long, extra: String = "") {
    val message = buildString {
        append("lrv-timing ")
        append("label=").append(label)
        append(" name=").append(displayName)
        append(" elapsedMs=").append(elapsedMs)
        append(' ').append(extra)
    }.trim()
    Log.d(LRV_SWAP_LOG_TAG, message)
    FileLog.d(LRV_SWAP_LOG_TAG, message)
}
