/*
 * Totals for the app's generated clips; every field defaults to zero.
 */
package com.ixrotra.actionmoments.media

data class GeneratedClipSummary(
    val clipCount: Int = 0,
    val totalDurationMs: Long = 0L,
    val totalSizeBytes: Long = 0L,
)
