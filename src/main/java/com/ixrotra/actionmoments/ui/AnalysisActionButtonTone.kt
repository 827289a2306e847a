/*
 * The three visual tones an analysis action button can take.
 */
package com.ixrotra.actionmoments.ui

enum class AnalysisActionButtonTone {
    RUNNING,
    READY,
    DISABLED
}
