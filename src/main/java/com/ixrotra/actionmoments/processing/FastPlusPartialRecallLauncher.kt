/*
 * Serves as the callback for partial recall results. Each call launches a coroutine in the given
 * scope. If shouldApply still returns true, that coroutine builds an AnalysisPartialUiUpdate from
 * the partial's clips, progress, diagnostics and substage, plus the current template and video
 * duration. It then passes the update to onPartialUpdate. Every launched job is added to the
 * shared partialApplyJobs list.
 */
package com.ixrotra.actionmoments.processing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Launches a job per partial recall that pushes a UI update while applying is still wanted.
internal class FastPlusPartialRecallLauncher(
    private val scope: CoroutineScope,
    private val partialApplyJobs: MutableList<Job>,
    private val shouldApply: () -> Boolean,
    private val selectedTemplateProvider: () -> PreferenceTemplateEngine.Template,
    private val scanUseCase: ScanVideoUseCase,
    private val videoDurationMsProvider: () -> Long,
    private val onPartialUpdate: (AnalysisPartialUiUpdate) -> Unit,
) : (ClipRecallEngine.PartialRecall) -> Unit {
    override fun invoke(partial: ClipRecallEngine.PartialRecall) {
        val applyJob = scope.launch {
            // Checked inside the coroutine rather than in invoke, so the answer reflects when the
            // coroutine actually runs.
            if (!shouldApply()) {
                return@launch
            }
            onPartialUpdate(
                buildAnalysisPartialUiUpdate(
                    partial.clips,
                    partial.progress,
                    partial.diagnostics,
                    partial.substage,
                    selectedTemplateProvider(),
                    scanUseCase,
                    videoDurationMsProvider(),
                ),
            )
        }
        // Added even when the job returns early, so the list grows by one per call.
        partialApplyJobs += applyJob
    }
}
