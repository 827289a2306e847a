/*
 * Named substeps of analysis work: video sampling, audio scanning and candidate finalizing.
 */
package com.ixrotra.actionmoments.ui

enum class AnalysisSubstage {
    VIDEO_SAMPLING,
    AUDIO_SCANNING,
    FINALIZING_CANDIDATES
}
