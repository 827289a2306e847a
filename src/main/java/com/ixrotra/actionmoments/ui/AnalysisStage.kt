/*
 * Stages an analysis run can report, from IDLE through COMPLETED and ABORTED.
 */
package com.ixrotra.actionmoments.ui

enum class AnalysisStage {
    IDLE,
    CACHING,
    LOADING_VIDEO,
    INITIALIZING,
    ANALYZING,
    COMPLETED,
    ABORTED
}
