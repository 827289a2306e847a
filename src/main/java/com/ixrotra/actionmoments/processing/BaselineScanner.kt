/*
 * Turns a video Uri into a ranked list of candidate clips. Each public scan first takes the user's
 * bias, then asks the plan resolver for a plan built from duration and panorama metadata. It picks
 * the flat or panorama runner for the plan's route, and finally re-ranks each clip's reasons under
 * that bias. The runners call back into this class to pick a recall config by speed profile and
 * sampling mode, to build and bias engines, and to save and load continuation checkpoints. Both
 * runners share one in-memory checkpoint map, so a FAST-stage run and a later FAST_PLUS
 * continuation can meet on the same key. Signature strings combine profile, route, media mode,
 * sampling caps, audio tuning and the short-clip preference.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ixrotra.actionmoments.feedback.BiasFusionEngine
import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.processing.analysis.AnalysisExecutionMode
import com.ixrotra.actionmoments.processing.analysis.AnalysisMediaMode
import com.ixrotra.actionmoments.processing.analysis.AnalysisMediaProfile
import com.ixrotra.actionmoments.processing.analysis.AnalysisPlan
import com.ixrotra.actionmoments.processing.analysis.AnalysisPlanResolver
import com.ixrotra.actionmoments.processing.analysis.AnalysisRoute
import com.ixrotra.actionmoments.processing.analysis.AnalysisRouteRunnerRegistry
import com.ixrotra.actionmoments.processing.analysis.BaseRecallV2Runner
import com.ixrotra.actionmoments.processing.analysis.FlatRecallSignalPolicy
import com.ixrotra.actionmoments.processing.analysis.FlatRecallV2Runner
import com.ixrotra.actionmoments.processing.analysis.PanoramaRecallSignalPolicy
import com.ixrotra.actionmoments.processing.analysis.PanoramaRecallV2Runner
import com.ixrotra.actionmoments.processing.analysis.RecallSignalPolicy

/**
 * Both providers are called again on every engine build and every signature, so a changed audio
 * tuning or short-clip option reaches later engines and keys without a new scanner.
 */
class BaselineScanner(
    private val context: Context,
    private val audioTuningProvider: () -> AudioTuningConfig = { AudioTuningConfig() },
    private val candidateShortClipProvider: () -> CandidateShortClipOption = { CandidateShortClipOption.DEFAULT }
) {
    // Keyed by fastCheckpointKey strings and reached by both runners through their load and save
    // lambdas; nothing in this class removes entries, so a checkpoint stays for the scanner's
    // lifetime.
    private val continuationCheckpointCache = mutableMapOf<String, RecallContinuationCheckpoint>()
    // Within this class it is only read for the prepareBias log line.
    var userFeedbackCount: Int = 0

    private val biasFusionEngine = BiasFusionEngine()
    // The resolver gets duration through the same metadata cache as readDurationMs, and it gets a
    // panorama probe; from these it fills the plan's route and media profile.
    private val analysisPlanResolver = AnalysisPlanResolver(
        context = context,
        readDurationMs = ::readDurationMs,
        inspectPanorama = { ctx, uri -> AnalysisMediaMetadataCache.inspectPanorama(ctx, uri) }
    )
    // Kept in a field of its own as well as in the registry. It shares config resolution, biasing
    // and the checkpoint map with the panorama runner and differs only in the signal policy given
    // to new engines.
    private val flatRunner = FlatRecallV2Runner(
        buildRecallEngine = { config -> buildRecallEngine(config, FlatRecallSignalPolicy) },
        resolveRecallConfig = { plan -> resolveRecallConfig(plan) },
        applyBias = ::biased,
        fastCheckpointKey = ::fastCheckpointKey,
        loadCheckpoint = { key -> continuationCheckpointCache[key] },
        saveCheckpoint = { key, checkpoint -> continuationCheckpointCache[key] = checkpoint },
        estimateCheckpointProgress = ::estimateCheckpointProgress
    )
    // runnerFor picks a runner by plan.route. The panorama lambda makes a new
    // PanoramaRecallSignalPolicy instance on every engine build.
    private val analysisRouteRunnerRegistry = AnalysisRouteRunnerRegistry(
        listOf<BaseRecallV2Runner>(
            flatRunner,
            PanoramaRecallV2Runner(
                buildRecallEngine = { config -> buildRecallEngine(config, PanoramaRecallSignalPolicy()) },
                resolveRecallConfig = { plan -> resolveRecallConfig(plan) },
                applyBias = ::biased,
                fastCheckpointKey = ::fastCheckpointKey,
                loadCheckpoint = { key -> continuationCheckpointCache[key] },
                saveCheckpoint = { key, checkpoint -> continuationCheckpointCache[key] = checkpoint },
                estimateCheckpointProgress = ::estimateCheckpointProgress
            )
        )
    )

    // prepareBias returns this unchanged as the effective bias of each scan; a neutral value skips
    // both engine rebuilding in biased and the reason re-ranking.
    var userParamBias: LocalParamBias = LocalParamBias()

    // Serves STANDARD and FAST_PLUS when sampling is UNIFORM, and is the base for
    // applyTemplateToCandidates.
    private val recallConfigUniform = ClipRecallEngine.RecallConfig(
        debugSampleLogging = false,
        streamingPartialEnabled = true
    )
    // STANDARD golden-recursive settings; fastRecallConfigGolden copies most of its fields, so
    // editing one here also changes FAST unless that field is overridden there.
    private val recallConfigGolden = ClipRecallEngine.RecallConfig(
        debugSampleLogging = false,
        secondarySamplingEnabled = true,
        secondaryGlobalMaxAddedSamples = 960,
        secondaryNoPrimaryMaxAddedSamples = 640,
        secondaryDenseMaxSamplesPerWindow = 320,
        bootstrapSplitDepth = 3,
        adaptiveForceSplitWindowMs = 18000L,
        adaptiveEdgeSplitThreshold = 0.22,
        adaptiveMaxDepth = 6,
        adaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE,
        primaryHardSampleCap = 216,
        goldenMinRequiredDepth = 5,
        goldenMaxGapMs = 8000L,
        goldenMarginalGainThreshold = 0.028,
        goldenCoveragePriorityBoost = 2.7,
        remoteLocalityLookaheadCount = 12,
        remoteLocalityWindowMs = 40000L,
        largeSparseAdaptiveWindowThresholdMs = 90000L,
        largeSparseAdaptiveMinStepMs = 900L,
        largeSparseAdaptiveMaxStepMs = 1600L,
        largeSparseAdaptiveMaxSamplesPerWindow = 180,
        secondaryDenseSampleStepMs = 320L,
        secondarySparseSampleStepMs = 840L,
        denseEnterPercentile = 0.78,
        denseExitPercentile = 0.62,
        streamingPartialEnabled = true
    )
    // FAST uniform keeps secondary sampling but scales its signal threshold by 1.25. Its sparse
    // steps are wider (2400 ms sparse secondary, 1400–2200 ms large-sparse) than the golden
    // settings' 840 ms and 900–1600 ms.
    private val fastRecallConfigUniform = ClipRecallEngine.RecallConfig(
        debugSampleLogging = false,
        secondarySamplingEnabled = true,
        secondarySignalThresholdScale = 1.25,
        largeSparseAdaptiveWindowThresholdMs = 80000L,
        largeSparseAdaptiveMinStepMs = 1400L,
        largeSparseAdaptiveMaxStepMs = 2200L,
        largeSparseAdaptiveMaxSamplesPerWindow = 90,
        secondaryDenseSampleStepMs = 320L,
        secondarySparseSampleStepMs = 2400L,
        streamingPartialEnabled = true
    )

    // Golden sampling tuned like STANDARD, but with a smaller primary cap and no secondary pass.
    private val fastRecallConfigGolden = ClipRecallEngine.RecallConfig(
        debugSampleLogging = false,
        secondarySamplingEnabled = false,
        secondaryGlobalMaxAddedSamples = 0,
        secondaryNoPrimaryMaxAddedSamples = 0,
        secondaryDenseMaxSamplesPerWindow = 0,
        bootstrapSplitDepth = recallConfigGolden.bootstrapSplitDepth,
        adaptiveForceSplitWindowMs = recallConfigGolden.adaptiveForceSplitWindowMs,
        adaptiveEdgeSplitThreshold = recallConfigGolden.adaptiveEdgeSplitThreshold,
        adaptiveMaxDepth = recallConfigGolden.adaptiveMaxDepth,
        adaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE,
        primaryHardSampleCap = 120,
        goldenMinRequiredDepth = recallConfigGolden.goldenMinRequiredDepth,
        goldenMaxGapMs = recallConfigGolden.goldenMaxGapMs,
        goldenMarginalGainThreshold = recallConfigGolden.goldenMarginalGainThreshold,
        goldenCoveragePriorityBoost = recallConfigGolden.goldenCoveragePriorityBoost,
        remoteLocalityLookaheadCount = recallConfigGolden.remoteLocalityLookaheadCount,
        remoteLocalityWindowMs = recallConfigGolden.remoteLocalityWindowMs,
        largeSparseAdaptiveWindowThresholdMs = recallConfigGolden.largeSparseAdaptiveWindowThresholdMs,
        largeSparseAdaptiveMinStepMs = recallConfigGolden.largeSparseAdaptiveMinStepMs,
        largeSparseAdaptiveMaxStepMs = recallConfigGolden.largeSparseAdaptiveMaxStepMs,
        largeSparseAdaptiveMaxSamplesPerWindow = recallConfigGolden.largeSparseAdaptiveMaxSamplesPerWindow,
        secondaryDenseSampleStepMs = recallConfigGolden.secondaryDenseSampleStepMs,
        secondarySparseSampleStepMs = recallConfigGolden.secondarySparseSampleStepMs,
        denseEnterPercentile = recallConfigGolden.denseEnterPercentile,
        denseExitPercentile = recallConfigGolden.denseExitPercentile,
        streamingPartialEnabled = true
    )
    // FAST_PLUS golden has the same values as STANDARD golden, so the two signatures differ only
    // in the profile name.
    private val fastPlusRecallConfigGolden = recallConfigGolden.copy()
    // Used for REFINED whatever the sampling mode is.
    private val refinedRecallConfig = ClipRecallEngine.RecallConfig(
        sampleStepMs = 2400L,
        maxSampleCount = 144,
        debugSampleLogging = false,
        adaptiveCandidateCount = 10,
        maxAdaptiveCandidates = 16,
        minAdaptiveCandidates = 6,
        maxCandidates = 8,
        mergeGapSamples = 3,
        streamingPartialEnabled = true
    )

    // A neutral bias returns the same engine. Otherwise a new engine is built from the biased
    // config with the engine's own signal policy, leaving the input engine as it was.
    private fun biased(engine: ClipRecallEngine, effectiveBias: LocalParamBias): ClipRecallEngine {
        if (effectiveBias.isNeutral()) return engine
        return ClipRecallEngine(
            context,
            engine.config.applyBias(effectiveBias),
            engine.signalPolicy
        )
    }

    private fun prepareBias(
        uri: Uri,
        profile: ScanSpeedProfile
    ): LocalParamBias {
        // The duration and profile feed only the debug log; the bias returned does not depend on
        // the uri or profile.
        val durationMs = readDurationMs(uri)
        Log.d(
            TAG,
            "prepareBias durationMs=$durationMs profile=$profile userFeedbackCount=$userFeedbackCount bias=$userParamBias"
        )
        return userParamBias
    }

    // Re-ranks each clip's reasons by their signal scores, shifted by the user's bias.
    private fun applyReasonPreference(
        candidates: List<CandidateClip>,
        effectiveBias: LocalParamBias
    ): List<CandidateClip> {
        // With no candidates or a neutral bias, the runner's order of reasons is kept as is.
        if (candidates.isEmpty() || effectiveBias.isNeutral()) return candidates
        return candidates.map { clip ->
            val profile = clip.signalProfile
            // Base score per reason, in insertion order. Example: personAction 0.30 with support
            // 0.20 gives 0.30 + 0.07 = 0.37. Motion 0.50 with camera 0.40 gives generic 0.50 −
            // 0.18 = 0.32, floored at 0. The three audio reasons share audioJumpScore, and since
            // sortedByDescending is stable they keep this relative order.
            val reasonScore = linkedMapOf<String, Float>(
                ClipReasonIds.PERSON_ACTION to (profile.personActionScore + profile.personSupportScore * 0.35f),
                ClipReasonIds.CAMERA_MOTION to profile.cameraMotionScore,
                ClipReasonIds.GENERIC_MOTION to (profile.motionScore - profile.cameraMotionScore * 0.45f).coerceAtLeast(0f),
                ClipReasonIds.LUMA_JUMP to profile.visualCutScore,
                ClipReasonIds.CENTROID_JUMP to profile.centroidJumpScore,
                ClipReasonIds.AUDIO_JUMP to profile.audioJumpScore,
                ClipReasonIds.AUDIO_SUSTAIN to profile.audioJumpScore,
                ClipReasonIds.AUDIO_BREAKOUT to profile.audioJumpScore
            )
            reasonScore[ClipReasonIds.PERSON_ACTION] = reasonScore[ClipReasonIds.PERSON_ACTION].orZero() + effectiveBias.personActionBias
            reasonScore[ClipReasonIds.CAMERA_MOTION] = reasonScore[ClipReasonIds.CAMERA_MOTION].orZero() + effectiveBias.cameraMotionBias
            // Generic motion takes the larger of the motion-threshold bias and 60% of the sparse
            // bias; motion −0.05 and sparse 0.10 give max(−0.05, 0.06) = 0.06.
            reasonScore[ClipReasonIds.GENERIC_MOTION] = reasonScore[ClipReasonIds.GENERIC_MOTION].orZero() +
                maxOf(effectiveBias.motionThresholdBias, effectiveBias.sparseThresholdBias * 0.6f)
            // Reasons the clip already has are floored at 0.10 so they pass the 0.08 filter. A
            // reason missing from the map is added at the end with 0.10.
            clip.reasons.forEach { reason ->
                reasonScore[reason] = maxOf(reasonScore[reason].orZero(), 0.10f)
            }
            // The clip's current primary reason gets at least 0.12, enough to outrank reasons that
            // only hold the 0.10 floor but not a biased signal that scores higher.
            reasonScore[clip.reason] = maxOf(reasonScore[clip.reason].orZero(), 0.12f)
            // Reasons below 0.08 are dropped; for example a negative camera bias that pulls
            // CAMERA_MOTION to 0.05 removes it unless the clip already listed it.
            val sortedReasons = reasonScore
                .filterValues { it >= 0.08f }
                .entries
                .sortedByDescending { it.value }
                .map { it.key }
            if (sortedReasons.isEmpty()) {
                clip
            } else {
                clip.copy(
                    reason = sortedReasons.first(),
                    reasons = linkedSetOf<String>().apply {
                        add(sortedReasons.first())
                        addAll(sortedReasons)
                        addAll(clip.reasons)
                    }.toList()
                )
            }
        }
    }

    private fun Float?.orZero(): Float = this ?: 0f

    // Audio tuning is applied to the base config first and the short-clip option second. The
    // default flat policy is used by checkpoint estimation and template application.
    private fun buildRecallEngine(
        baseConfig: ClipRecallEngine.RecallConfig,
        signalPolicy: RecallSignalPolicy = FlatRecallSignalPolicy
    ): ClipRecallEngine {
        return ClipRecallEngine(
            context,
            audioTuningProvider().applyTo(baseConfig).applyCandidateShortClipOption(
                candidateShortClipProvider()
            ),
            signalPolicy
        )
    }

    internal fun resolveRecallConfig(plan: AnalysisPlan): ClipRecallEngine.RecallConfig {
        return resolveRecallConfig(
            profile = plan.speedProfile,
            samplingMode = plan.samplingMode,
            route = plan.route,
            mediaMode = plan.mediaProfile.mediaMode
        )
    }

    // FAST_PLUS with UNIFORM falls back to the STANDARD uniform config. For example FAST +
    // GOLDEN_RECURSIVE yields fastRecallConfigGolden, and REFINED yields refinedRecallConfig under
    // either mode.
    internal fun resolveRecallConfig(
        profile: ScanSpeedProfile,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        route: AnalysisRoute = AnalysisRoute.RECALL_V2_FLAT,
        mediaMode: AnalysisMediaMode = AnalysisMediaMode.FLAT_VIDEO
    ): ClipRecallEngine.RecallConfig {
        val baseConfig = when (profile) {
            ScanSpeedProfile.STANDARD -> when (samplingMode) {
                ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> recallConfigGolden
                ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> recallConfigUniform
            }
            ScanSpeedProfile.FAST -> when (samplingMode) {
                ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> fastRecallConfigGolden
                ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> fastRecallConfigUniform
            }
            ScanSpeedProfile.FAST_PLUS -> when (samplingMode) {
                ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> fastPlusRecallConfigGolden
                ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> recallConfigUniform
            }
            ScanSpeedProfile.REFINED -> refinedRecallConfig
        }
        // Either signal selects panorama tuning, so a flat route on equirectangular media still
        // gets the panorama thresholds.
        return if (route == AnalysisRoute.RECALL_V2_PANORAMA || mediaMode == AnalysisMediaMode.PANORAMA_EQUIRECTANGULAR) {
            applyPanoramaRecallConfig(baseConfig)
        } else {
            baseConfig
        }
    }

    // Key of the FAST-stage checkpoint that a later continuation can resume from.
    private fun fastCheckpointKey(uri: Uri, plan: AnalysisPlan): String {
        // The profile is forced to FAST so the FAST run and the FAST_PLUS continuation build the
        // same key, provided uri, sampling mode, route and media mode match.
        val fastPlan = plan.copy(speedProfile = ScanSpeedProfile.FAST)
        return buildString {
            append(uri)
            append('|')
            // Sampling mode is added on its own because buildAnalysisSignature forces
            // GOLDEN_RECURSIVE. A key looks like
            // "<uri>|UNIFORM|profile:fast|route:recall_v2_flat|media:flat_video|golden:120_5_6_0|audio:…|short-clip:…".
            append(plan.samplingMode.name)
            append('|')
            append(buildAnalysisSignature(fastPlan))
        }
    }

    // Progress is the share of the primary sample budget already cached, scaled by the
    // primary-phase cap when a secondary pass will follow, then clamped to 0..1.
    private fun estimateCheckpointProgress(
        checkpoint: RecallContinuationCheckpoint,
        config: ClipRecallEngine.RecallConfig
    ): Float {
        // A flat-policy engine is built only to compute the strategy and sample count for the
        // checkpoint's duration.
        val engine = buildRecallEngine(config)
        val strategy = engine.resolveStrategy(checkpoint.durationMs)
        val sampleCount = engine.computeSampleCount(checkpoint.durationMs, strategy)
        // The budget is forced to at least 1 so the division below cannot be by zero.
        val primaryBudget = ClipRecallSamplingPolicy.computePrimarySampleBudget(
            sampleCount = sampleCount,
            config = engine.config,
            adaptiveSamplingMode = engine.config.adaptiveSamplingMode
        ).coerceAtLeast(1)
        val primaryPhaseCap = if (engine.config.secondarySamplingEnabled) {
            engine.config.primaryPhaseProgressCap.coerceIn(0f, 1f)
        } else {
            1f
        }
        // Example: 108 cached samples of a 216 budget with secondary enabled and a cap of 0.8 give
        // 0.5 × 0.8 = 0.4; without secondary the result is 0.5.
        return (
            checkpoint.primaryState.sampleCache.size.toFloat() / primaryBudget.toFloat() * primaryPhaseCap
            ).coerceIn(0f, 1f)
    }

    // The FAST plan is used only to locate the key and the FAST_PLUS plan supplies the config that
    // progress is measured against. Returns null when no FAST checkpoint is stored for this uri
    // and sampling mode.
    internal fun estimateFastPlusCheckpointProgress(
        uri: Uri,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode
    ): Float? {
        val fastPlan = resolveAnalysisPlan(
            uri = uri,
            profile = ScanSpeedProfile.FAST,
            executionMode = AnalysisExecutionMode.STREAMING,
            template = PreferenceTemplateEngine.Template.NEUTRAL,
            samplingMode = samplingMode
        )
        val fastPlusPlan = resolveAnalysisPlan(
            uri = uri,
            profile = ScanSpeedProfile.FAST_PLUS,
            executionMode = AnalysisExecutionMode.FAST_THEN_CONTINUE,
            template = PreferenceTemplateEngine.Template.NEUTRAL,
            samplingMode = samplingMode
        )
        val checkpoint = continuationCheckpointCache[fastCheckpointKey(uri, fastPlan)] ?: return null
        return estimateCheckpointProgress(checkpoint, resolveRecallConfig(fastPlusPlan))
    }

    private fun buildAnalysisSignature(plan: AnalysisPlan): String {
        // Sampling mode is forced to GOLDEN_RECURSIVE, so for STANDARD, FAST and FAST_PLUS the
        // caller's sampling mode never changes the signature. The branch below follows the chosen
        // config's own mode field.
        val config = resolveRecallConfig(plan.copy(samplingMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE))
        val samplingSignature = when (config.adaptiveSamplingMode) {
            ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE ->
                buildString {
                    append("golden:")
                    // Panorama tuning leaves these fields alone, so FAST golden gives
                    // "golden:120_5_6_0" on both routes.
                    append(config.primaryHardSampleCap)
                    append('_')
                    append(config.goldenMinRequiredDepth)
                    append('_')
                    append(config.adaptiveMaxDepth)
                    append('_')
                    append(if (config.secondarySamplingEnabled) 1 else 0)
                }
            ClipRecallEngine.AdaptiveSamplingMode.UNIFORM ->
                buildString {
                    append("uniform:")
                    append(config.maxSampleCount)
                    append('_')
                    append(config.maxAdaptiveCandidates)
                    append('_')
                    append(if (config.secondarySamplingEnabled) 1 else 0)
                }
        }
        // Example:
        // "profile:fast|route:recall_v2_flat|media:flat_video|golden:120_5_6_0|audio:<signature>|short-clip:<value>".
        // Changing audio tuning or the short-clip preference changes every signature and
        // checkpoint key.
        return buildString {
            append("profile:")
            append(plan.speedProfile.name.lowercase())
            append("|route:")
            append(plan.route.name.lowercase())
            append("|media:")
            append(plan.mediaProfile.mediaMode.name.lowercase())
            append('|')
            append(samplingSignature)
            append("|audio:")
            append(audioTuningProvider().signature())
            append("|short-clip:")
            append(candidateShortClipProvider().preferenceValue)
        }
    }

    // Builds the signature without reading any media: it uses a made-up plan with zero duration
    // and the ONE_SHOT mode. The media mode follows the route unless it is given.
    internal fun analysisSignature(
        profile: ScanSpeedProfile,
        route: AnalysisRoute,
        mediaMode: AnalysisMediaMode = if (route == AnalysisRoute.RECALL_V2_PANORAMA) {
            AnalysisMediaMode.PANORAMA_EQUIRECTANGULAR
        } else {
            AnalysisMediaMode.FLAT_VIDEO
        }
    ): String {
        return buildAnalysisSignature(
            AnalysisPlan(
                AnalysisMediaProfile(mediaMode, 0L, false, null),
                profile,
                AnalysisExecutionMode.ONE_SHOT,
                route,
                PreferenceTemplateEngine.Template.NEUTRAL,
                ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE
            )
        )
    }

    // Unlike the overload above, route and media mode come from the resolver's inspection of the
    // real file.
    fun analysisSignature(uri: Uri, profile: ScanSpeedProfile): String {
        val plan = resolveAnalysisPlan(
            uri = uri,
            profile = profile,
            executionMode = AnalysisExecutionMode.ONE_SHOT,
            template = PreferenceTemplateEngine.Template.NEUTRAL,
            samplingMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE
        )
        return buildAnalysisSignature(
            plan
        )
    }

    // Signal, motion, centroid and camera-motion thresholds only go up to the floors below
    // (maxOf), and the person-action thresholds only go down (minOf). For panoramas this makes
    // person action easier to report and camera motion harder.
    private fun applyPanoramaRecallConfig(
        baseConfig: ClipRecallEngine.RecallConfig
    ): ClipRecallEngine.RecallConfig {
        val panoramaCentroidNormScale = maxOf(baseConfig.centroidNormScale, 0.42)
        val panoramaMotionThreshold = maxOf(baseConfig.motionCoverageThreshold, 0.06)
        val panoramaCentroidThreshold = maxOf(baseConfig.centroidDominanceThreshold, 0.58)
        val panoramaSignalThreshold = maxOf(baseConfig.signalThreshold, 0.18)
        return baseConfig.copy(
            centroidNormScale = panoramaCentroidNormScale,
            motionCoverageThreshold = panoramaMotionThreshold,
            centroidDominanceThreshold = panoramaCentroidThreshold,
            signalThreshold = panoramaSignalThreshold,
            personActionPrimaryThreshold = minOf(baseConfig.personActionPrimaryThreshold, 0.18f),
            personActionReasonThreshold = minOf(baseConfig.personActionReasonThreshold, 0.14f),
            personActionSupportThreshold = minOf(baseConfig.personActionSupportThreshold, 0.10f),
            personActionReasonSupportThreshold = minOf(baseConfig.personActionReasonSupportThreshold, 0.07f),
            cameraMotionPrimaryThreshold = maxOf(baseConfig.cameraMotionPrimaryThreshold, 0.68f),
            cameraMotionReasonThreshold = maxOf(baseConfig.cameraMotionReasonThreshold, 0.50f),
            cameraMotionSignalThreshold = maxOf(baseConfig.cameraMotionSignalThreshold, 0.68f),
            secondarySignalThresholdScale = maxOf(baseConfig.secondarySignalThresholdScale, 0.95),
            secondaryNoPrimaryThresholdScale = maxOf(baseConfig.secondaryNoPrimaryThresholdScale, 0.80),
            secondaryGlobalMaxAddedSamples = if (baseConfig.secondaryGlobalMaxAddedSamples > 0) {
                // Example: 960 becomes 720, but 20 becomes max(24, 15) = 24, so a small cap can
                // grow. A cap of 0 stays 0, which keeps FAST golden's secondary pass off.
                maxOf(24, baseConfig.secondaryGlobalMaxAddedSamples * 3 / 4)
            } else {
                0
            },
            secondaryDenseMaxSamplesPerWindow = if (baseConfig.secondaryDenseMaxSamplesPerWindow > 0) {
                maxOf(16, baseConfig.secondaryDenseMaxSamplesPerWindow * 3 / 4)
            } else {
                0
            },
            sparseWindowSupplementMotionThreshold = maxOf(baseConfig.sparseWindowSupplementMotionThreshold, 0.18)
        )
    }

    // One-shot scan with UNIFORM sampling and the neutral template; the bias is taken before the
    // plan is resolved and is used again to re-rank the runner's output.
    fun scan(
        uri: Uri,
        profile: ScanSpeedProfile = ScanSpeedProfile.STANDARD
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, profile)
        val plan = resolveAnalysisPlan(
            uri = uri,
            profile = profile,
            executionMode = AnalysisExecutionMode.ONE_SHOT,
            template = PreferenceTemplateEngine.Template.NEUTRAL,
            samplingMode = ClipRecallEngine.AdaptiveSamplingMode.UNIFORM
        )
        val runner = analysisRouteRunnerRegistry.runnerFor(plan.route)
        return applyReasonPreference(runner.run(uri = uri, plan = plan, effectiveBias = effectiveBias), effectiveBias)
    }

    // Same flow as scan, with the caller's template and sampling mode passed into the plan.
    fun scanWithTemplate(
        uri: Uri,
        profile: ScanSpeedProfile = ScanSpeedProfile.STANDARD,
        template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.UNIFORM
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, profile)
        val plan = resolveAnalysisPlan(
            uri = uri,
            profile = profile,
            executionMode = AnalysisExecutionMode.ONE_SHOT,
            template = template,
            samplingMode = samplingMode
        )
        val runner = analysisRouteRunnerRegistry.runnerFor(plan.route)
        return applyReasonPreference(runner.run(uri = uri, plan = plan, effectiveBias = effectiveBias), effectiveBias)
    }

    // onPartial goes straight to the runner, so partial results are not re-ranked here; only the
    // final list goes through applyReasonPreference.
    fun scanStandardStreaming(
        uri: Uri,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, ScanSpeedProfile.STANDARD)
        val plan = resolveAnalysisPlan(
            uri = uri,
            profile = ScanSpeedProfile.STANDARD,
            executionMode = AnalysisExecutionMode.STREAMING,
            template = PreferenceTemplateEngine.Template.NEUTRAL,
            samplingMode = ClipRecallEngine.AdaptiveSamplingMode.UNIFORM
        )
        val runner = analysisRouteRunnerRegistry.runnerFor(plan.route)
        return applyReasonPreference(runner.runStreaming(uri = uri, plan = plan, effectiveBias = effectiveBias, onPartial = onPartial), effectiveBias)
    }

    // STANDARD streaming with a caller-chosen template and sampling mode; partials are forwarded
    // unchanged as in scanStandardStreaming.
    fun scanStandardStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, ScanSpeedProfile.STANDARD)
        val plan = resolveAnalysisPlan(
            uri = uri,
            profile = ScanSpeedProfile.STANDARD,
            executionMode = AnalysisExecutionMode.STREAMING,
            template = template,
            samplingMode = samplingMode
        )
        val runner = analysisRouteRunnerRegistry.runnerFor(plan.route)
        return applyReasonPreference(runner.runStreaming(uri = uri, plan = plan, effectiveBias = effectiveBias, onPartial = onPartial), effectiveBias)
    }

    // FAST streaming plan; its fastCheckpointKey equals the plain FAST signature key for this uri
    // and sampling mode.
    fun scanFastStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, ScanSpeedProfile.FAST)
        val plan = resolveAnalysisPlan(
            uri = uri,
            profile = ScanSpeedProfile.FAST,
            executionMode = AnalysisExecutionMode.STREAMING,
            template = template,
            samplingMode = samplingMode
        )
        val runner = analysisRouteRunnerRegistry.runnerFor(plan.route)
        return applyReasonPreference(runner.runStreaming(uri = uri, plan = plan, effectiveBias = effectiveBias, onPartial = onPartial), effectiveBias)
    }

    // FAST_THEN_CONTINUE under FAST_PLUS. The runner's checkpoint key for this plan is built with
    // FAST in place of FAST_PLUS, so it matches the key of an earlier FAST streaming run with the
    // same sampling mode and media, whatever the template.
    fun scanFastPlusStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, ScanSpeedProfile.FAST_PLUS)
        val plan = resolveAnalysisPlan(
            uri = uri,
            profile = ScanSpeedProfile.FAST_PLUS,
            executionMode = AnalysisExecutionMode.FAST_THEN_CONTINUE,
            template = template,
            samplingMode = samplingMode
        )
        val runner = analysisRouteRunnerRegistry.runnerFor(plan.route)
        return applyReasonPreference(runner.runStreaming(uri = uri, plan = plan, effectiveBias = effectiveBias, onPartial = onPartial), effectiveBias)
    }

    private fun resolveAnalysisPlan(
        uri: Uri,
        profile: ScanSpeedProfile,
        executionMode: AnalysisExecutionMode,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode
    ): AnalysisPlan {
        return analysisPlanResolver.resolve(
            uri = uri,
            speedProfile = profile,
            executionMode = executionMode,
            template = template,
            samplingMode = samplingMode
        )
    }

    // Each call builds a fresh flat-policy engine on the uniform config with the current audio and
    // short-clip settings; no user bias is applied.
    fun applyTemplateToCandidates(
        candidates: List<CandidateClip>,
        template: PreferenceTemplateEngine.Template,
        aiRerankEnabled: Boolean? = null,
        aiRerankWeight: Double? = null,
        aiRerankMaxAdjustment: Int? = null
    ): List<CandidateClip> {
        val engine = buildRecallEngine(recallConfigUniform)
        return engine.applyTemplate(
            candidates = candidates,
            template = template,
            aiRerankEnabled = aiRerankEnabled,
            aiRerankWeight = aiRerankWeight,
            aiRerankMaxAdjustment = aiRerankMaxAdjustment
        )
    }

    // Shared by the plan resolver and prepareBias through AnalysisMediaMetadataCache.
    fun readDurationMs(uri: Uri): Long {
        return AnalysisMediaMetadataCache.readDurationMs(context, uri)
    }

    companion object {
        private const val TAG = "BaselineScanner"
        const val FAST_PLUS_FAST_STAGE_SHARE = 0.58f
    }
}
