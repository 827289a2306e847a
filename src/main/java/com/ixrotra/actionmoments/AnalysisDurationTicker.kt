/*
 * Publishes elapsed analysis time into a Compose state about every 100 ms for as long as scanning
 * stays true.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun analysisDurationTicker(
    scanning: MutableState<Boolean>,
    analysisStartMs: MutableState<Long>,
    analysisDurationMs: MutableState<Long>
) {
    // Returns at once when not scanning or when no start time was recorded (zero or below).
    if (!readScanning(scanning) || readAnalysisStartMs(analysisStartMs) <= 0L) return
    while (readScanning(scanning)) {
        writeAnalysisDurationMs(
            analysisDurationMs,
            (System.currentTimeMillis() - readAnalysisStartMs(analysisStartMs)).coerceAtLeast(0L)
        )
        // The delay is a suspension point, so cancelling the coroutine also ends the loop.
        delay(100L)
    }
}
