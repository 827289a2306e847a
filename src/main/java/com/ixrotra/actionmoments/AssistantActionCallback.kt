/*
 * Turns each assistant action into one call of appScreenRunAssistantTemplate, after first
 * recording the action through reduceAssistantActionHighlight. Construction captures every state
 * holder, both coroutine scopes, the use cases and the player once. Each invocation passes those
 * same references on, so the callback keeps no state of its own and repeated invocations act on
 * the same screen state. The three handled actions differ only in the template and in the trailing
 * pending-state argument; any other action updates the highlight and does nothing else. Because
 * the class implements Function1, an instance can be used wherever an (AssistantLidAction) -> Unit
 * lambda is expected.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.CompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.pendingAssistantHighlightTrailer
import com.ixrotra.actionmoments.processing.pendingAssistantPhotoGroup
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.AssistantActionHighlightEvent
import com.ixrotra.actionmoments.ui.AssistantLidAction
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.ui.reduceAssistantActionHighlight

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Receives an assistant action and forwards it, together with the whole screen state, to the
 * workflow for that action. The holders are passed in as shared references, so each workflow reads
 * and writes the same state the screen renders and no copies are made here. All three go through
 * one runner, told what follows by the last argument. Several parameters have the same type, for
 * example the many MutableState<Boolean> and MutableState<Uri?> holders, so swapping two of them
 * still compiles but wires the wrong state.
 */
internal class AssistantActionCallback(
    private val lastInvokedAssistantAction: MutableState<AssistantLidAction?>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val selectedVideo: MutableState<Uri?>,
    private val latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    private val assistantLastResultMessage: MutableState<String?>,
    private val assistantLastExportedUris: MutableState<List<Uri>>,
    private val assistantPendingState: MutableState<AssistantPendingState?>,
    private val assistantLastExportedClipCount: MutableIntState,
    private val assistantLastExportedDurationMs: MutableLongState,
    private val selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val analysisDepth: MutableState<AnalysisDepth>,
    private val pendingFastPlusUpgrade: MutableState<Boolean>,
    private val remoteCameraSession: RemoteCameraSession,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val isPremiumUnlocked: Boolean,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val mainSession: MainSessionViewModel,
    private val scanRequestId: MutableState<Long>,
    private val analysisStage: MutableState<AnalysisStage>,
    private val analysisJob: MutableState<Job?>,
    private val panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
    private val analysisErrorMessage: MutableState<String?>,
    private val analysisSubstage: MutableState<AnalysisSubstage?>,
    private val checkpointSnapshotTransitionActive: MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgress: MutableState<Float>,
    private val activeAnalysisDepth: MutableState<AnalysisDepth?>,
    private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisStartMs: MutableState<Long>,
    private val analysisDurationMs: MutableState<Long>,
    private val playMode: MutableState<PlayMode>,
    private val currentPositionMs: MutableLongState,
    private val videoDurationMs: MutableLongState,
    private val fullResumePositionMs: MutableState<Long>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val continuePendingAssistantAction: Ref.ObjectRef<(() -> Unit)?>,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val nearMissExpanded: MutableState<Boolean>,
    private val activeClipId: MutableState<String?>,
    private val timelineFocusClipId: MutableState<String?>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    private val exporting: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val scanProgress: MutableState<Float?>,
    private val analysisSourceVideo: MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val sessionScope: CoroutineScope,
    private val samplingPreview: SamplingPreviewController,
    private val samplingMode: MutableState<SamplingMode>,
    private val exportUseCase: ExportSelectionUseCase,
    private val isBasicDenoiseEnabled: MutableState<Boolean>,
    private val player: ExoPlayer
) : Function1<AssistantLidAction, Unit> {
    // isPremiumUnlocked is a plain Boolean captured at construction, unlike the state holders
    // beside it, so every invocation passes the value from when this instance was built; a change
    // in unlock status reaches the runner only through a new instance.
    // continuePendingAssistantAction is handed over as its Ref.ObjectRef box rather than as the
    // lambda it currently holds, so whatever is later assigned to the box's element is seen by
    // every holder of the same Ref. analysisResultCache and recentToastAtMs are ordinary
    // MutableMaps, so writes to them are shared but do not trigger recomposition the way snapshot
    // state does.
    override fun invoke(action: AssistantLidAction) {
        // The highlight is set before the when, so it changes for every action, including ones
        // that fall into the else branch and start no workflow. The runner is also handed
        // lastInvokedAssistantAction, so it reads the value already updated by this line; moving
        // this line after the dispatch would let the runner see the previous action's highlight
        // instead. This call passes the reducer only the trigger event, not the holder's current
        // value.
        lastInvokedAssistantAction.value = reduceAssistantActionHighlight(
            AssistantActionHighlightEvent.Trigger(action)
        )
        // The else branch means this when does not have to list every AssistantLidAction value, so
        // a newly added value compiles and is ignored apart from the highlight set above. Each
        // branch repeats the full positional argument list. A parameter added to
        // appScreenRunAssistantTemplate therefore has to be added in all three calls at the same
        // position, and a slip there can still compile when the neighbouring parameters share a
        // type.
        when (action) {
            // One-tap always runs HIGHLIGHT, whatever selectedTemplate holds. It also leaves out
            // the trailing pending argument that the other two branches pass, so the runner uses
            // whatever it takes when that argument is not given. For example, with
            // selectedTemplate.value set to another template, PHOTO_GROUP passes that template
            // while this branch still passes HIGHLIGHT. The selectedTemplate holder itself is
            // passed as well, and its value is not changed here.
            AssistantLidAction.ONE_TAP_HIGHLIGHTS -> appScreenRunAssistantTemplate(
                baseAnalyzedClips,
                selectedVideo,
                latestCompletedAnalysisDepth,
                lastInvokedAssistantAction,
                assistantLastResultMessage,
                assistantLastExportedUris,
                assistantPendingState,
                assistantLastExportedClipCount,
                assistantLastExportedDurationMs,
                selectedTemplate,
                scope,
                prefs,
                activity,
                analysisDepth,
                pendingFastPlusUpgrade,
                remoteCameraSession,
                downloadCoordinator,
                isPremiumUnlocked,
                scanUseCase,
                analysisResultCache,
                clips,
                nearMissClips,
                promotedNearMissIds,
                timelineScanSegments,
                timelineNearMissSegments,
                timelineSelectedSegments,
                mainSession,
                scanRequestId,
                analysisStage,
                analysisJob,
                panoramaVideoInfo,
                premiumUnlockPrompt,
                analysisErrorMessage,
                analysisSubstage,
                checkpointSnapshotTransitionActive,
                checkpointSnapshotTransitionTargetProgress,
                activeAnalysisDepth,
                scanDiagnostics,
                analysisStartMs,
                analysisDurationMs,
                playMode,
                currentPositionMs,
                videoDurationMs,
                fullResumePositionMs,
                mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase,
                continuePendingAssistantAction,
                recentToastAtMs,
                nearMissExpanded,
                activeClipId,
                timelineFocusClipId,
                exportProgress,
                exporting,
                scanning,
                scanProgress,
                analysisSourceVideo,
                remoteCameraBrandRouter,
                sessionScope,
                samplingPreview,
                samplingMode,
                exportUseCase,
                isBasicDenoiseEnabled,
                player,
                PreferenceTemplateEngine.Template.HIGHLIGHT
            )

            // The same runner with the photo group as what follows; the template stays as it is.
            AssistantLidAction.PHOTO_GROUP -> appScreenRunAssistantTemplate(
                baseAnalyzedClips,
                selectedVideo,
                latestCompletedAnalysisDepth,
                lastInvokedAssistantAction,
                assistantLastResultMessage,
                assistantLastExportedUris,
                assistantPendingState,
                assistantLastExportedClipCount,
                assistantLastExportedDurationMs,
                selectedTemplate,
                scope,
                prefs,
                activity,
                analysisDepth,
                pendingFastPlusUpgrade,
                remoteCameraSession,
                downloadCoordinator,
                isPremiumUnlocked,
                scanUseCase,
                analysisResultCache,
                clips,
                nearMissClips,
                promotedNearMissIds,
                timelineScanSegments,
                timelineNearMissSegments,
                timelineSelectedSegments,
                mainSession,
                scanRequestId,
                analysisStage,
                analysisJob,
                panoramaVideoInfo,
                premiumUnlockPrompt,
                analysisErrorMessage,
                analysisSubstage,
                checkpointSnapshotTransitionActive,
                checkpointSnapshotTransitionTargetProgress,
                activeAnalysisDepth,
                scanDiagnostics,
                analysisStartMs,
                analysisDurationMs,
                playMode,
                currentPositionMs,
                videoDurationMs,
                fullResumePositionMs,
                mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase,
                continuePendingAssistantAction,
                recentToastAtMs,
                nearMissExpanded,
                activeClipId,
                timelineFocusClipId,
                exportProgress,
                exporting,
                scanning,
                scanProgress,
                analysisSourceVideo,
                remoteCameraBrandRouter,
                sessionScope,
                samplingPreview,
                samplingMode,
                exportUseCase,
                isBasicDenoiseEnabled,
                player,
                selectedTemplate.value,
                pendingAssistantPhotoGroup()
            )

            // The same runner with the trailer as what follows; the trailer ranks under HIGHLIGHT.
            AssistantLidAction.HIGHLIGHT_TRAILER -> appScreenRunAssistantTemplate(
                baseAnalyzedClips,
                selectedVideo,
                latestCompletedAnalysisDepth,
                lastInvokedAssistantAction,
                assistantLastResultMessage,
                assistantLastExportedUris,
                assistantPendingState,
                assistantLastExportedClipCount,
                assistantLastExportedDurationMs,
                selectedTemplate,
                scope,
                prefs,
                activity,
                analysisDepth,
                pendingFastPlusUpgrade,
                remoteCameraSession,
                downloadCoordinator,
                isPremiumUnlocked,
                scanUseCase,
                analysisResultCache,
                clips,
                nearMissClips,
                promotedNearMissIds,
                timelineScanSegments,
                timelineNearMissSegments,
                timelineSelectedSegments,
                mainSession,
                scanRequestId,
                analysisStage,
                analysisJob,
                panoramaVideoInfo,
                premiumUnlockPrompt,
                analysisErrorMessage,
                analysisSubstage,
                checkpointSnapshotTransitionActive,
                checkpointSnapshotTransitionTargetProgress,
                activeAnalysisDepth,
                scanDiagnostics,
                analysisStartMs,
                analysisDurationMs,
                playMode,
                currentPositionMs,
                videoDurationMs,
                fullResumePositionMs,
                mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase,
                continuePendingAssistantAction,
                recentToastAtMs,
                nearMissExpanded,
                activeClipId,
                timelineFocusClipId,
                exportProgress,
                exporting,
                scanning,
                scanProgress,
                analysisSourceVideo,
                remoteCameraBrandRouter,
                sessionScope,
                samplingPreview,
                samplingMode,
                exportUseCase,
                isBasicDenoiseEnabled,
                player,
                PreferenceTemplateEngine.Template.HIGHLIGHT,
                pendingAssistantHighlightTrailer()
            )

            else -> Unit
        }
    }
}
