/*
 * Defines the contract for code that turns a video URI and its AnalysisPlan into candidate clips
 * under a LocalParamBias. The registry chooses an implementation through its route property.
 */
package com.ixrotra.actionmoments.processing.analysis

import android.net.Uri

import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine

interface AnalysisRouteRunner {
    val route: AnalysisRoute

    fun run(
        uri: Uri,
        plan: AnalysisPlan,
        effectiveBias: LocalParamBias
    ): List<CandidateClip>

    /**
     * Variant of run that also takes a callback for ClipRecallEngine.PartialRecall values.
     */
    fun runStreaming(
        uri: Uri,
        plan: AnalysisPlan,
        effectiveBias: LocalParamBias,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip>
}
