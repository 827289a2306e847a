/*
 * Named scan speed choices, with no behaviour defined here.
 */
package com.ixrotra.actionmoments.processing

enum class ScanSpeedProfile {
    STANDARD,
    FAST,
    FAST_PLUS,
    REFINED,
}
