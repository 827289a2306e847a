/*
 * Time range in milliseconds, with a flag marking it dense.
 */
package com.ixrotra.actionmoments.processing

internal data class SamplingWindow(
    val startMs: Long,
    val endMs: Long,
    val dense: Boolean,
)
