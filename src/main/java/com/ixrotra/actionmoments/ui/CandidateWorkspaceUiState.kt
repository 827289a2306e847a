/*
 * Holds one immutable snapshot of what the candidate workspace shows: playback position and mode,
 * source video details, the candidate and near-miss clip lists with their timeline segments,
 * analysis progress and counts, assistant action results and export progress. Every property is a
 * val and the class has no logic beyond what a Kotlin data class generates, so a changed state is
 * a new instance, for example one made with copy.
 */
package com.ixrotra.actionmoments.ui

import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine

/**
 * Properties without defaults, such as position, clips, template, selection, export and playback
 * fields, must be passed at every construction. The rest start from defaults such as
 * AnalysisDepth.FAST, zero counts, no assistant actions and null fractions. Generated equality
 * compares all properties, including list and pair contents.
 */
data class CandidateWorkspaceUiState(
    val currentPositionMs: Long,
    val totalMs: Long,
    val sourceVideoInfo: List<SourceVideoInfoItem>,
    val activeRange: Pair<Long, Long>?,
    val clips: List<CandidateClip>,
    val nearMissClips: List<CandidateClip>,
    val scanning: Boolean,
    val timelineScanSegments: List<Pair<Float, Float>>,
    val samplingDensityBins: List<Float>,
    val denseWindowRatios: List<Pair<Float, Float>>,
    val nearMissExpanded: Boolean,
    val timelineNearMissSegments: List<Pair<Float, Float>>,
    val timelineSelectedSegments: List<Pair<Float, Float>>,
    val selectedTemplateLabel: String,
    val selectedTemplate: PreferenceTemplateEngine.Template,
    val summaryPrimaryText: String,
    val analysisStage: AnalysisStage,
    val analysisSubstage: AnalysisSubstage? = null,
    val analysisErrorMessage: String? = null,
    val analysisDepth: AnalysisDepth = AnalysisDepth.FAST,
    val fastDepthEnabled: Boolean = true,
    val analysisDurationMs: Long = 0L,
    val analysisCheckedRatio: Float? = null,
    val analysisCheckedTimeMs: Long? = null,
    val cacheDownloadFraction: Float? = null,
    val backgroundDownloadActive: Boolean = false,
    val backgroundDownloadFraction: Float? = null,
    val totalSampledCount: Int = 0,
    val generatedCandidateCount: Int = 0,
    val retainedCandidateCount: Int = 0,
    val skippedCandidateCount: Int = 0,
    val hasSelectedVideo: Boolean,
    val assistantButtonsEnabled: Boolean = false,
    val availableAssistantActions: Set<AssistantLidAction> = emptySet(),
    val lastInvokedAssistantAction: AssistantLidAction? = null,
    val assistantResultMessage: String? = null,
    val assistantExportedClipCount: Int = 0,
    val assistantExportedDurationMs: Long = 0L,
    val allSelected: Boolean,
    val selectedClipCount: Int,
    val exporting: Boolean,
    val exportProgress: ExportSelectionUseCase.Progress?,
    val exportEnabled: Boolean,
    val previewAudioBadgeState: PreviewAudioBadgeState,
    val playbackLocked: Boolean,
    val playMode: PlayMode,
    val activeClipId: String?,
    val resolvedClipPlaybackId: String?,
    val timelineFocusClipId: String?,
    val isPlayerPlaying: Boolean
)
