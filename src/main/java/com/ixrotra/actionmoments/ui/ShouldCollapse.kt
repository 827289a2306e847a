package com.ixrotra.actionmoments.ui

/**
 * A released lid collapses once it has been dragged down past the snap threshold.
 */
internal fun shouldCollapse(snapThresholdPx: Float, lidOffsetPx: Float): Boolean =
    lidOffsetPx >= snapThresholdPx
