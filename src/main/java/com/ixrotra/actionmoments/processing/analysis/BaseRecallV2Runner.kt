/*
 * Runs clip recall for an analysis plan: it builds an engine from the plan's resolved config,
 * applies the local bias, and then recalls either in one call or as a stream whose strategy
 * depends on the speed profile. Engine construction, checkpoint keys, checkpoint storage and
 * progress estimates all come in as constructor functions, so a subclass only has to fix the
 * route. Every streaming path wraps the caller's callback, so each partial result carries the
 * plan's media mode, route, execution mode and tags. FAST stores a continuation checkpoint after
 * its pass, and FAST_PLUS loads or creates such a checkpoint and then continues from it.
 */
package com.ixrotra.actionmoments.processing.analysis

import android.net.Uri

import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RecallContinuationCheckpoint
import com.ixrotra.actionmoments.processing.ScanSpeedProfile

internal abstract class BaseRecallV2Runner(
    final override val route: AnalysisRoute,
    private val buildRecallEngine: (ClipRecallEngine.RecallConfig) -> ClipRecallEngine,
    private val resolveRecallConfig: (AnalysisPlan) -> ClipRecallEngine.RecallConfig,
    private val applyBias: (ClipRecallEngine, LocalParamBias) -> ClipRecallEngine,
    private val fastCheckpointKey: (Uri, AnalysisPlan) -> String,
    private val loadCheckpoint: (String) -> RecallContinuationCheckpoint?,
    private val saveCheckpoint: (String, RecallContinuationCheckpoint) -> Unit,
    private val estimateCheckpointProgress: (RecallContinuationCheckpoint, ClipRecallEngine.RecallConfig) -> Float
) : AnalysisRouteRunner {

    /**
     * This is the non-streaming path. A NEUTRAL template uses plain recall, and any other template
     * goes to recallWithTemplate; each call builds a fresh engine.
     */
    override fun run(uri: Uri, plan: AnalysisPlan, effectiveBias: LocalParamBias): List<CandidateClip> {
        val engine = applyBias(buildRecallEngine(resolveRecallConfig(plan)), effectiveBias)
        return if (plan.template == PreferenceTemplateEngine.Template.NEUTRAL) {
            engine.recall(uri)
        } else {
            engine.recallWithTemplate(uri, plan.template)
        }
    }

    override fun runStreaming(
        uri: Uri,
        plan: AnalysisPlan,
        effectiveBias: LocalParamBias,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        // The when has no else branch, so a new ScanSpeedProfile value will not compile until it
        // is routed here.
        return when (plan.speedProfile) {
            ScanSpeedProfile.STANDARD -> runStandardStreaming(uri, plan, effectiveBias, onPartial)
            ScanSpeedProfile.FAST -> runFastStreaming(uri, plan, effectiveBias, onPartial)
            ScanSpeedProfile.FAST_PLUS -> runFastPlusStreaming(uri, plan, effectiveBias, onPartial)
            ScanSpeedProfile.REFINED -> runRefinedStreaming(uri, plan, effectiveBias, onPartial)
        }
    }

    private fun runStandardStreaming(
        uri: Uri,
        plan: AnalysisPlan,
        effectiveBias: LocalParamBias,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        val engine = applyBias(buildRecallEngine(resolveRecallConfig(plan)), effectiveBias)
        val annotatedOnPartial = annotatePartial(plan, onPartial)
        // Only STANDARD treats NEUTRAL separately; the FAST, FAST_PLUS and REFINED paths always
        // call the template variants, even for NEUTRAL.
        return if (plan.template == PreferenceTemplateEngine.Template.NEUTRAL) {
            engine.recallStreaming(uri, annotatedOnPartial)
        } else {
            engine.recallStreamingWithTemplate(uri, plan.template, annotatedOnPartial)
        }
    }

    private fun runFastStreaming(
        uri: Uri,
        plan: AnalysisPlan,
        effectiveBias: LocalParamBias,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        val engine = applyBias(buildRecallEngine(resolveRecallConfig(plan)), effectiveBias)
        val result = engine.recallStreamingWithTemplate(
            uri = uri,
            template = plan.template,
            onPartial = annotatePartial(plan, onPartial)
        )
        // The checkpoint is read from the engine after streaming ends and is saved only if one was
        // produced. Its key is built from this plan, while FAST_PLUS builds its key from a plan
        // set to FAST and STREAMING.
        val checkpoint = engine.latestContinuationCheckpoint
        if (checkpoint != null) {
            saveCheckpoint(fastCheckpointKey(uri, plan), checkpoint)
        }
        return result
    }

    private fun runFastPlusStreaming(
        uri: Uri,
        plan: AnalysisPlan,
        effectiveBias: LocalParamBias,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        // This is the share of the progress bar given to the fast pass. A fast partial at 0.5 is
        // reported as 0.29, and the fast pass never reports more than 0.58.
        val fastShare = 0.58f
        // The fast pass runs with FAST streaming settings, and the checkpoint key is computed from
        // this rewritten plan rather than from the FAST_PLUS plan.
        val fastPlan = plan.copy(
            speedProfile = ScanSpeedProfile.FAST,
            executionMode = AnalysisExecutionMode.STREAMING
        )
        val fastCheckpointKey = fastCheckpointKey(uri, fastPlan)
        var checkpoint = loadCheckpoint(fastCheckpointKey)
        // When the checkpoint comes from storage, no fast pass runs and no progress in the 0 to
        // 0.58 range is emitted.
        val checkpointWasAvailable = checkpoint != null
        if (checkpoint == null) {
            val fastEngine = applyBias(buildRecallEngine(resolveRecallConfig(fastPlan)), effectiveBias)
            // The clip list from the fast pass is discarded; only the checkpoint it leaves on the
            // engine is used below.
            fastEngine.recallStreamingWithTemplate(
                uri = uri,
                template = fastPlan.template,
                onPartial = { partial ->
                    val annotated = annotate(fastPlan, partial)
                    onPartial(
                        annotated.copy(
                            progress = (annotated.progress * fastShare).coerceIn(0f, fastShare)
                        )
                    )
                }
            )
            checkpoint = fastEngine.latestContinuationCheckpoint
            if (checkpoint != null) {
                saveCheckpoint(fastCheckpointKey, checkpoint)
            }
        }

        // The progress estimate uses the FAST_PLUS config, not the fast-pass config.
        val checkpointProgressFloor = checkpoint?.let {
            estimateCheckpointProgress(it, resolveRecallConfig(plan))
        }
        // This sets the lowest progress the continuation will report. A stored checkpoint
        // estimated at 0.4 gives 0.4. A freshly made checkpoint at 0.4 gives max(0.58, 0.4) =
        // 0.58, so progress does not fall below what the fast pass already showed. With no
        // checkpoint the value is 0.58 but goes unused.
        val continuationProgressFloor = when {
            checkpointProgressFloor == null -> fastShare
            checkpointWasAvailable -> checkpointProgressFloor
            else -> maxOf(fastShare, checkpointProgressFloor)
        }

        // Continue from the fast-pass checkpoint when there is one; otherwise run a full streaming pass.
        val fastPlusEngine = applyBias(buildRecallEngine(resolveRecallConfig(plan)), effectiveBias)
        return if (checkpoint != null) {
            // Each partial's progress is clamped into the range from the floor to 1. The estimate
            // must not exceed 1, because coerceIn throws when the lower bound is above the upper
            // bound.
            fastPlusEngine.continueRecallStreamingWithTemplate(
                uri = uri,
                checkpoint = checkpoint,
                template = plan.template,
                onPartial = { partial ->
                    val annotated = annotate(plan, partial)
                    onPartial(
                        annotated.copy(
                            progress = annotated.progress.coerceIn(continuationProgressFloor, 1f)
                        )
                    )
                }
            )
        } else {
            // Without a checkpoint, the FAST_PLUS plan is scanned from the start and its progress
            // is passed through without the fast-pass offset or a floor.
            fastPlusEngine.recallStreamingWithTemplate(
                uri = uri,
                template = plan.template,
                onPartial = annotatePartial(plan, onPartial)
            )
        }
    }

    private fun runRefinedStreaming(
        uri: Uri,
        plan: AnalysisPlan,
        effectiveBias: LocalParamBias,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        val engine = applyBias(buildRecallEngine(resolveRecallConfig(plan)), effectiveBias)
        return engine.recallStreamingWithTemplate(
            uri = uri,
            template = plan.template,
            onPartial = annotatePartial(plan, onPartial)
        )
    }

    /**
     * The callback is wrapped so each partial is annotated with this plan before the caller sees
     * it.
     */
    private fun annotatePartial(
        plan: AnalysisPlan,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): (ClipRecallEngine.PartialRecall) -> Unit {
        return { partial -> onPartial(annotate(plan, partial)) }
    }

    protected fun annotate(plan: AnalysisPlan, partial: ClipRecallEngine.PartialRecall): ClipRecallEngine.PartialRecall {
        // A plan counts as panorama either by its route or by its equirectangular media mode, and
        // either one alone sets the panorama flag and adds the panorama tags.
        val panoramaPlan = plan.route == AnalysisRoute.RECALL_V2_PANORAMA ||
            plan.mediaProfile.mediaMode == AnalysisMediaMode.PANORAMA_EQUIRECTANGULAR
        // The patched flag is ORed with the engine's value, so a true set by the engine is kept
        // even for flat plans. Route names come from the plan, not from this runner's route.
        return partial.copy(
            diagnostics = partial.diagnostics.copy(
                mediaMode = plan.mediaProfile.mediaMode.name,
                route = plan.route.name,
                executionMode = plan.executionMode.name,
                panoramaConfigPatched = partial.diagnostics.panoramaConfigPatched || panoramaPlan,
                routeDiagnosticTags = mergeRouteDiagnosticTags(
                    existingTags = partial.diagnostics.routeDiagnosticTags,
                    panoramaPlan = panoramaPlan
                )
            )
        )
    }

    private fun mergeRouteDiagnosticTags(
        existingTags: List<String>,
        panoramaPlan: Boolean
    ): List<String> {
        // A LinkedHashSet keeps the engine's tags first, in their original order, and drops
        // duplicates, so annotating twice repeats no tag. For a panorama plan with existing tags
        // [x], the result is [x, recall_v2_runner, panorama_route, panorama_config_patch].
        val tags = linkedSetOf<String>().apply {
            addAll(existingTags)
            add("recall_v2_runner")
            if (panoramaPlan) {
                add("panorama_route")
                add("panorama_config_patch")
            }
        }
        return tags.toList()
    }
}
