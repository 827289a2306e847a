/*
 * Picks a scan speed profile from a video's duration and hands the work to scanning functions
 * supplied at construction, returning candidate clips sorted by ascending startMs. Duration from
 * readDurationMs feeds selectProfile, which drives run, runWithTemplate and resolveExecutionMode.
 * Other entry points fix the profile or call a streaming function directly, passing onPartial
 * through so partial results reach the caller before the final list. The class holds no mutable
 * state, so calls need no particular order.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisDepth

/**
 * Every scan path is one of these function parameters. If not supplied, both
 * streaming-with-template delegates fall back to scanStandardStreamingWithTemplate, the signature
 * is the profile name, and the checkpoint estimate is null.
 */
class ScanVideoUseCase(
    private val scan: (Uri, ScanSpeedProfile) -> List<CandidateClip>,
    private val scanWithTemplate: (Uri, ScanSpeedProfile, PreferenceTemplateEngine.Template) -> List<CandidateClip>,
    private val readDurationMs: (Uri) -> Long,
    private val scanStandardStreaming: (Uri, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip>,
    private val scanStandardStreamingWithTemplate: (Uri, PreferenceTemplateEngine.Template, ClipRecallEngine.AdaptiveSamplingMode, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip>,
    private val scanFastPlusStreamingWithTemplateDelegate: (Uri, PreferenceTemplateEngine.Template, ClipRecallEngine.AdaptiveSamplingMode, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip> = { uri, template, samplingMode, onPartial ->
        scanStandardStreamingWithTemplate(uri, template, samplingMode, onPartial)
    },
    private val scanFastStreamingWithTemplateDelegate: (Uri, PreferenceTemplateEngine.Template, ClipRecallEngine.AdaptiveSamplingMode, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip> = { uri, template, samplingMode, onPartial ->
        scanStandardStreamingWithTemplate(uri, template, samplingMode, onPartial)
    },
    private val analysisSignatureProvider: (Uri, ScanSpeedProfile) -> String = { _, profile -> profile.name },
    private val estimateFastPlusCheckpointProgressProvider: (Uri, ClipRecallEngine.AdaptiveSamplingMode) -> Float? = { _, _ -> null },
    private val applyTemplateToCandidates: (List<CandidateClip>, PreferenceTemplateEngine.Template, Boolean?, Double?, Int?) -> List<CandidateClip>,
) {
    // Builds template-unaware behaviour from three functions: template and sampling mode are
    // dropped, and applyTemplate returns the input unchanged apart from sorting.
    // scanFastStreamingWithTemplateDelegate is not passed, so its default calls
    // scanStandardStreamingWithTemplate, which here becomes scanStandardStreaming.
    constructor(
        scan: (Uri, ScanSpeedProfile) -> List<CandidateClip>,
        readDurationMs: (Uri) -> Long,
        scanStandardStreaming: (Uri, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip>,
    ) : this(
        scan = scan,
        scanWithTemplate = { uri, profile, _ -> scan(uri, profile) },
        readDurationMs = readDurationMs,
        scanStandardStreaming = scanStandardStreaming,
        scanStandardStreamingWithTemplate = { uri, _, _, onPartial -> scanStandardStreaming(uri, onPartial) },
        scanFastPlusStreamingWithTemplateDelegate = { uri, _, _, onPartial -> scanStandardStreaming(uri, onPartial) },
        analysisSignatureProvider = { _, profile -> profile.name },
        estimateFastPlusCheckpointProgressProvider = { _, _ -> null },
        applyTemplateToCandidates = { candidates, _, _, _, _ -> candidates },
    )

    // Binds every scan path to the scanner's methods; the non-streaming template scan always uses
    // UNIFORM sampling.
    constructor(scanner: BaselineScanner) : this(
        scan = scanner::scan,
        scanWithTemplate = { uri, profile, template -> scanner.scanWithTemplate(uri, profile, template, ClipRecallEngine.AdaptiveSamplingMode.UNIFORM) },
        readDurationMs = scanner::readDurationMs,
        scanStandardStreaming = scanner::scanStandardStreaming,
        scanStandardStreamingWithTemplate = scanner::scanStandardStreamingWithTemplate,
        scanFastPlusStreamingWithTemplateDelegate = scanner::scanFastPlusStreamingWithTemplate,
        scanFastStreamingWithTemplateDelegate = scanner::scanFastStreamingWithTemplate,
        analysisSignatureProvider = scanner::analysisSignature,
        estimateFastPlusCheckpointProgressProvider = scanner::estimateFastPlusCheckpointProgress,
        applyTemplateToCandidates = scanner::applyTemplateToCandidates,
    )

    fun run(uri: Uri): List<CandidateClip> {
        // A 5-minute video (300000 ms) yields FAST; a 2-minute one yields STANDARD.
        val profile = selectProfile(readDurationMs(uri))
        // Sorting here keeps the output ordered by startMs whatever order the injected scan
        // returns.
        return scan(uri, profile).sortedBy { it.startMs }
    }

    fun runWithTemplate(uri: Uri, template: PreferenceTemplateEngine.Template): List<CandidateClip> {
        val profile = selectProfile(readDurationMs(uri))
        return scanWithTemplate(uri, profile, template).sortedBy { it.startMs }
    }

    fun shouldUseProgressive(uri: Uri): Boolean =
        resolveExecutionMode(uri) == ExecutionMode.FAST_THEN_REFINED

    fun resolveExecutionMode(uri: Uri): ExecutionMode {
        val durationMs = readDurationMs(uri)
        val profile = selectProfile(durationMs)
        // selectProfile only returns FAST or STANDARD, so anything not FAST runs a single standard
        // pass.
        if (profile != ScanSpeedProfile.FAST) return ExecutionMode.STANDARD
        // Example: 300000 ms is FAST and within 720000, giving FAST_THEN_REFINED; a 20-minute
        // video (1200000 ms) gives FAST_ONLY.
        return if (durationMs <= REFINED_MAX_DURATION_MS) {
            ExecutionMode.FAST_THEN_REFINED
        } else {
            ExecutionMode.FAST_ONLY
        }
    }

    // Fixed profile; duration is not read.
    fun runFast(uri: Uri): List<CandidateClip> =
        scan(uri, ScanSpeedProfile.FAST).sortedBy { it.startMs }

    fun runStandard(uri: Uri): List<CandidateClip> =
        scan(uri, ScanSpeedProfile.STANDARD).sortedBy { it.startMs }

    fun runStandardStreaming(
        uri: Uri,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit,
    ): List<CandidateClip> = scanStandardStreaming(uri, onPartial).sortedBy { it.startMs }

    // Without a BaselineScanner this goes through the default delegate to the standard streaming
    // scan.
    fun runFastStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit,
    ): List<CandidateClip> = scanFastStreamingWithTemplateDelegate(
        uri,
        template,
        samplingMode,
        onPartial,
    ).sortedBy { it.startMs }

    fun runFastPlusStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit,
    ): List<CandidateClip> = scanFastPlusStreamingWithTemplateDelegate(
        uri,
        template,
        samplingMode,
        onPartial,
    ).sortedBy { it.startMs }

    fun runStandardStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit,
    ): List<CandidateClip> = scanStandardStreamingWithTemplate(
        uri,
        template,
        samplingMode,
        onPartial,
    ).sortedBy { it.startMs }

    // The nullable rerank settings are forwarded unchanged, so null leaves each choice to
    // applyTemplateToCandidates. The result is sorted again by startMs.
    fun applyTemplate(
        candidates: List<CandidateClip>,
        template: PreferenceTemplateEngine.Template,
        aiRerankEnabled: Boolean? = null,
        aiRerankWeight: Double? = null,
        aiRerankMaxAdjustment: Int? = null,
    ): List<CandidateClip> =
        applyTemplateToCandidates(
            candidates,
            template,
            aiRerankEnabled,
            aiRerankWeight,
            aiRerankMaxAdjustment,
        ).sortedBy { it.startMs }

    internal fun analysisConfigSignature(uri: Uri, analysisDepth: AnalysisDepth): String {
        // AnalysisDepth has no REFINED case, so this signature never describes a refined pass.
        val profile = when (analysisDepth) {
            AnalysisDepth.FAST -> ScanSpeedProfile.FAST
            AnalysisDepth.FAST_PLUS -> ScanSpeedProfile.FAST_PLUS
            AnalysisDepth.STANDARD -> ScanSpeedProfile.STANDARD
        }
        return analysisSignatureProvider(uri, profile)
    }

    // Returns null unless a provider was supplied, as with the BaselineScanner constructor.
    internal fun estimateFastPlusCheckpointProgress(
        uri: Uri,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
    ): Float? = estimateFastPlusCheckpointProgressProvider(uri, samplingMode)

    // REFINED is only reached through this call; selectProfile never chooses it.
    fun runRefined(uri: Uri): List<CandidateClip> =
        scan(uri, ScanSpeedProfile.REFINED).sortedBy { it.startMs }

    internal fun selectProfile(durationMs: Long): ScanSpeedProfile {
        // A zero or negative duration is treated as unknown and scanned at STANDARD rather than
        // FAST.
        if (durationMs <= 0L) return ScanSpeedProfile.STANDARD
        // The boundary is inclusive: exactly 180000 ms is FAST, 179999 ms is STANDARD.
        return if (durationMs >= FAST_MODE_DURATION_MS) {
            ScanSpeedProfile.FAST
        } else {
            ScanSpeedProfile.STANDARD
        }
    }

    // STANDARD is a single standard scan, FAST_ONLY a fast scan with no refinement, and
    // FAST_THEN_REFINED a fast scan that shouldUseProgressive reports as progressive.
    enum class ExecutionMode {
        STANDARD,
        FAST_ONLY,
        FAST_THEN_REFINED,
    }

    companion object {
        /**
         * 3 minutes in milliseconds (180000); durations at or above it select FAST.
         */
        const val FAST_MODE_DURATION_MS: Long = 3L * 60L * 1_000L
        /**
         * 12 minutes in milliseconds (720000); FAST videos up to and including this length get
         * FAST_THEN_REFINED.
         */
        const val REFINED_MAX_DURATION_MS: Long = 12L * 60L * 1_000L
    }
}
