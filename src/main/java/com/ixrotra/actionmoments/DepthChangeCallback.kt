/*
 * Reacts to a request to change the analysis depth, wrapping the logic as a function object that
 * takes an AnalysisDepth. A request within 350 ms of the last analysis UI action is dropped, and a
 * request for the depth already chosen only refreshes that timestamp. While a scan runs, the only
 * change allowed is queueing a FAST to FAST_PLUS upgrade, or cancelling that queued upgrade,
 * through the pending flag. When idle, the new depth is written to the depth state and to
 * SharedPreferences under "analysis_depth". A request to fall back to FAST is turned into
 * FAST_PLUS if FAST_PLUS already completed. If the last run completed or aborted and a video is
 * selected, analysis restarts through startAnalysis with every captured holder.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.CompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.FileLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

/**
 * invoke itself reads or writes only prefs, remoteCameraSession, the debounce timestamp, and the
 * depth, scanning, active, pending, latest-completed depth, stage and selected-video holders.
 * Every other parameter is passed straight through to startAnalysis. isPremiumUnlocked is a
 * Boolean fixed at construction, not a live state.
 */
internal class DepthChangeCallback(
    private val prefs: SharedPreferences,
    private val remoteCameraSession: RemoteCameraSession,
    private val lastAnalysisUiActionAtMsDelegate: MutableLongState,
    private val analysisDepthDelegate: MutableState<AnalysisDepth>,
    private val scanningDelegate: MutableState<Boolean>,
    private val activeAnalysisDepthDelegate: MutableState<AnalysisDepth?>,
    private val pendingFastPlusUpgradeDelegate: MutableState<Boolean>,
    private val latestCompletedAnalysisDepthDelegate: MutableState<AnalysisDepth?>,
    private val analysisStageDelegate: MutableState<AnalysisStage>,
    private val selectedVideoDelegate: MutableState<Uri?>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val isPremiumUnlocked: Boolean,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val session: MainSessionViewModel,
    private val scanRequestIdDelegate: MutableState<Long>,
    private val analysisJobDelegate: MutableState<Job?>,
    private val panoramaVideoInfoDelegate: MutableState<PanoramaVideoInfo?>,
    private val premiumUnlockPromptDelegate: MutableState<PremiumUnlockPromptReason?>,
    private val analysisErrorMessageDelegate: MutableState<String?>,
    private val analysisSubstageDelegate: MutableState<AnalysisSubstage?>,
    private val checkpointSnapshotTransitionActiveDelegate: MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgressDelegate: MutableState<Float>,
    private val scanDiagnosticsDelegate: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisStartMsDelegate: MutableState<Long>,
    private val analysisDurationMsDelegate: MutableState<Long>,
    private val playModeDelegate: MutableState<PlayMode>,
    private val currentPositionMsDelegate: MutableLongState,
    private val videoDurationMsDelegate: MutableLongState,
    private val fullResumePositionMsDelegate: MutableState<Long>,
    private val assistantLastResultMessageDelegate: MutableState<String?>,
    private val assistantLastExportedClipCountDelegate: MutableIntState,
    private val assistantLastExportedDurationMsDelegate: MutableLongState,
    private val assistantLastExportedUrisDelegate: MutableState<List<Uri>>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val continuePendingAssistantAction: Ref.ObjectRef<(() -> Unit)?>,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedTemplateDelegate: MutableState<PreferenceTemplateEngine.Template>,
    private val nearMissExpandedDelegate: MutableState<Boolean>,
    private val activeClipIdDelegate: MutableState<String?>,
    private val timelineFocusClipIdDelegate: MutableState<String?>,
    private val exportProgressDelegate: MutableState<ExportSelectionUseCase.Progress?>,
    private val exportingDelegate: MutableState<Boolean>,
    private val scanProgressDelegate: MutableState<Float?>,
    private val analysisSourceVideoDelegate: MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val sessionScope: CoroutineScope,
    private val samplingPreview: SamplingPreviewController,
    private val samplingModeDelegate: MutableState<SamplingMode>,
    private val assistantPendingStateDelegate: MutableState<AssistantPendingState?>,
) : Function1<AnalysisDepth, Unit> {
    override fun invoke(depth: AnalysisDepth) {
                // Every comparison and stored value below uses the depth mapped through
                // userVisibleDepth, never the raw argument.
                val requestedDepth = depth.userVisibleDepth()
                // One timestamp serves both the debounce check and, when a branch accepts the tap,
                // the new last-action time.
                val now = System.currentTimeMillis()
                // Ignore depth taps that arrive too soon after the previous analysis UI action.
                if (now - lastAnalysisUiActionAtMsDelegate.longValue < 350L) {
                    // The timestamp is not refreshed here, so a burst of taps cannot stretch the
                    // window. For example, with the last action at 1000 ms, a tap at 1200 (gap
                    // 200) is dropped and a tap at 1400 (gap 400) goes through.
                    FileLog.d(
                        "Analysis",
                        "onDepthChange debounced depth=${requestedDepth}",
                    )
                } else if (analysisDepthDelegate.value == requestedDepth) {
                    // Repeating the current depth only restarts the 350 ms window. Nothing is
                    // persisted and no analysis starts.
                    lastAnalysisUiActionAtMsDelegate.longValue = now
                } else if (scanningDelegate.value) {
                    // The timestamp is refreshed even when the request is then ignored, so taps
                    // during a scan are debounced from the latest one.
                    lastAnalysisUiActionAtMsDelegate.longValue = now
                    // Queues an upgrade only when a FAST run is active and FAST_PLUS is requested.
                    // Depth state and prefs switch to FAST_PLUS at once, the running job is left
                    // untouched, and the pending flag records that the upgrade is owed.
                    if (activeAnalysisDepthDelegate.value == AnalysisDepth.FAST && requestedDepth == AnalysisDepth.FAST_PLUS) {
                        analysisDepthDelegate.value = AnalysisDepth.FAST_PLUS
                        pendingFastPlusUpgradeDelegate.value = true
                        prefs.edit().putString("analysis_depth", AnalysisDepth.FAST_PLUS.name).apply()
                        FileLog.d("Analysis", "queued FAST_PLUS upgrade after current FAST run")
                    } else if (activeAnalysisDepthDelegate.value == AnalysisDepth.FAST && pendingFastPlusUpgradeDelegate.value && requestedDepth == AnalysisDepth.FAST) {
                        // Reaches here only when FAST is running, an upgrade is pending and FAST
                        // is requested. The shown depth must then be FAST_PLUS, because the
                        // equality check above let the tap through. The request undoes the queue,
                        // restoring FAST in state and prefs.
                        analysisDepthDelegate.value = AnalysisDepth.FAST
                        pendingFastPlusUpgradeDelegate.value = false
                        prefs.edit().putString("analysis_depth", AnalysisDepth.FAST.name).apply()
                        FileLog.d("Analysis", "cleared queued FAST_PLUS upgrade")
                    } else {
                        // Any other change during a scan is only logged, such as picking another
                        // depth while FAST_PLUS runs, or FAST while FAST_PLUS runs. The depth,
                        // pending flag and prefs all stay as they were.
                        FileLog.d(
                            "Analysis",
                            "ignored depth change while running active=${activeAnalysisDepthDelegate.value} requested=${requestedDepth} pendingFastPlus=${pendingFastPlusUpgradeDelegate.value}",
                        )
                    }
                } else {
                    // This is the idle path: no scan is running and the requested depth differs
                    // from the current one.
                    lastAnalysisUiActionAtMsDelegate.longValue = now
                    // Once FAST_PLUS has completed, choosing FAST would discard deeper results.
                    // The request is overridden to FAST_PLUS in state and prefs, and no new
                    // analysis is started.
                    if (latestCompletedAnalysisDepthDelegate.value == AnalysisDepth.FAST_PLUS &&
                        requestedDepth == AnalysisDepth.FAST
                    ) {
                        analysisDepthDelegate.value = AnalysisDepth.FAST_PLUS
                        pendingFastPlusUpgradeDelegate.value = false
                        prefs.edit().putString("analysis_depth", AnalysisDepth.FAST_PLUS.name).apply()
                        FileLog.d(
                            "Analysis",
                            "ignored FAST selection because FAST_PLUS already completed for current video",
                        )
                    } else {
                        // Any other idle request is accepted. The pending upgrade is cleared
                        // because there is no running FAST job left to upgrade.
                        analysisDepthDelegate.value = requestedDepth
                        pendingFastPlusUpgradeDelegate.value = false
                        // The enum name is stored through apply(), which updates the in-memory
                        // prefs at once and writes to disk asynchronously. Renaming a constant
                        // changes the stored string.
                        prefs.edit().putString("analysis_depth", requestedDepth.name).apply()
                        // A re-run happens only after a finished or aborted run with a video
                        // selected. In any other stage, only the stored depth changes. The two !!
                        // reads of selectedVideo below depend on this null check.
                        if ((analysisStageDelegate.value == AnalysisStage.COMPLETED || analysisStageDelegate.value == AnalysisStage.ABORTED) && selectedVideoDelegate.value != null) {
                            // The depth is passed as its state holder, so startAnalysis sees the
                            // value just written above. resetPlayerState is fixed to false and
                            // alreadyInspected to true for this re-run. progressBaseFraction is
                            // 0.60f only when the camera session holds selected video metadata and
                            // the selected URI is not remote media. For example, a local URI with
                            // metadata gives 0.60f, while a remote URI gives 0f even with
                            // metadata.
                            startAnalysis(
                                downloadCoordinator = downloadCoordinator,
                                isPremiumUnlocked = isPremiumUnlocked,
                                remoteCameraSession = remoteCameraSession,
                                scope = scope,
                                activity = activity,
                                scanUseCase = scanUseCase,
                                analysisResultCache = analysisResultCache,
                                clips = clips,
                                nearMissClips = nearMissClips,
                                promotedNearMissIds = promotedNearMissIds,
                                baseAnalyzedClips = baseAnalyzedClips,
                                timelineScanSegments = timelineScanSegments,
                                timelineNearMissSegments = timelineNearMissSegments,
                                timelineSelectedSegments = timelineSelectedSegments,
                                session = session,
                                analysisDepth = analysisDepthDelegate,
                                scanRequestId = scanRequestIdDelegate,
                                analysisStage = analysisStageDelegate,
                                analysisJob = analysisJobDelegate,
                                panoramaVideoInfo = panoramaVideoInfoDelegate,
                                selectedVideo = selectedVideoDelegate,
                                premiumUnlockPrompt = premiumUnlockPromptDelegate,
                                analysisErrorMessage = analysisErrorMessageDelegate,
                                analysisSubstage = analysisSubstageDelegate,
                                checkpointSnapshotTransitionActive = checkpointSnapshotTransitionActiveDelegate,
                                checkpointSnapshotTransitionTargetProgress = checkpointSnapshotTransitionTargetProgressDelegate,
                                latestCompletedAnalysisDepth = latestCompletedAnalysisDepthDelegate,
                                activeAnalysisDepth = activeAnalysisDepthDelegate,
                                scanDiagnostics = scanDiagnosticsDelegate,
                                analysisStartMs = analysisStartMsDelegate,
                                analysisDurationMs = analysisDurationMsDelegate,
                                playMode = playModeDelegate,
                                currentPositionMs = currentPositionMsDelegate,
                                videoDurationMs = videoDurationMsDelegate,
                                fullResumePositionMs = fullResumePositionMsDelegate,
                                assistantLastResultMessage = assistantLastResultMessageDelegate,
                                assistantLastExportedClipCount = assistantLastExportedClipCountDelegate,
                                assistantLastExportedDurationMs = assistantLastExportedDurationMsDelegate,
                                assistantLastExportedUris = assistantLastExportedUrisDelegate,
                                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                                continuePendingAssistantAction = continuePendingAssistantAction,
                                recentToastAtMs = recentToastAtMs,
                                selectedTemplate = selectedTemplateDelegate,
                                nearMissExpanded = nearMissExpandedDelegate,
                                activeClipId = activeClipIdDelegate,
                                timelineFocusClipId = timelineFocusClipIdDelegate,
                                exportProgress = exportProgressDelegate,
                                exporting = exportingDelegate,
                                scanning = scanningDelegate,
                                scanProgress = scanProgressDelegate,
                                analysisSourceVideo = analysisSourceVideoDelegate,
                                remoteCameraBrandRouter = remoteCameraBrandRouter,
                                sessionScope = sessionScope,
                                samplingPreview = samplingPreview,
                                samplingMode = samplingModeDelegate,
                                assistantPendingState = assistantPendingStateDelegate,
                                pendingFastPlusUpgrade = pendingFastPlusUpgradeDelegate,
                                targetUri = selectedVideoDelegate.value!!,
                                resetPlayerState = false,
                                alreadyInspected = true,
                                progressBaseFraction = if (remoteCameraSession.selectedVideoMetadata != null && !selectedVideoDelegate.value!!.isRemoteMediaUri()) 0.60f else 0f,
                            )
                        }
                    }
                }
    }
}
