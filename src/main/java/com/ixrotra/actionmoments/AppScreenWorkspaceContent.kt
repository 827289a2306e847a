/*
 * Draws the main workspace as a square the size of the smaller of the available width and height.
 * It lays the content out at a fixed logical size and shrinks the drawing uniformly so it fits.
 * Inside that square, MainWorkspaceLayout receives three slot lambdas: a top bar, a video preview
 * panel and a candidate panel. MutableState and MutableLongState holders are passed down
 * unchanged, so the panels read and write state that the caller owns. Plain values arrive as
 * read-only inputs for this composition. The candidate UI state feeds both the candidate panel
 * and, through its clip list, the preview panel.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.ui.CandidateWorkspaceCallbacks
import com.ixrotra.actionmoments.ui.CandidateWorkspaceFormatters
import com.ixrotra.actionmoments.ui.CandidateWorkspaceUiState
import com.ixrotra.actionmoments.ui.MainWorkspaceLayout
import com.ixrotra.actionmoments.ui.MainWorkspaceLayoutMode
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.RemoteCameraEntryStatus
import com.ixrotra.actionmoments.ui.WorkspaceVideoShape
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtMost
import kotlin.Pair

/**
 * Being an extension on BoxWithConstraintsScope gives access to maxWidth and maxHeight, the
 * incoming constraints that size the square.
 */
@Composable
internal fun BoxWithConstraintsScope.AppScreenWorkspaceContent(
    mode: MainWorkspaceLayoutMode,
    shape: WorkspaceVideoShape,
    hasPendingDiagnosticsPrompt: Boolean,
    isPremiumUnlocked: Boolean,
    showSettings: MutableState<Boolean>,
    logViewerText: MutableState<String>,
    showLogViewer: MutableState<Boolean>,
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    totalMs: Long,
    samplingPreview: SamplingPreviewController?,
    samplingPreviewLabel: String,
    playbackLocked: Boolean,
    remoteCameraEntryStatus: RemoteCameraEntryStatus,
    isRemoteCameraLocked: Boolean,
    premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
    panoramaResetNonce: MutableState<Int>,
    clipLoop: MutableState<Boolean>,
    panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
    videoAspect: MutableState<Float>,
    isPlayerPlaying: MutableState<Boolean>,
    currentPositionMs: MutableLongState,
    overlayVisible: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    playMode: MutableState<PlayMode>,
    isMuted: MutableState<Boolean>,
    isBasicDenoiseEnabled: MutableState<Boolean>,
    activity: MainActivity,
    hasPhoneVideoAccess: MutableState<Boolean>,
    showPhoneVideoDialog: MutableState<Boolean>,
    showUsbVideoDialog: MutableState<Boolean>,
    remoteCameraSession: RemoteCameraSession,
    activeRange: Pair<Long, Long>?,
    overlayInteractionToken: MutableState<Int>,
    selectedVideo: MutableState<Uri?>,
    fullResumePositionMs: MutableState<Long>,
    activeClipId: MutableState<String?>,
    timelineFocusClipId: MutableState<String?>,
    prefs: SharedPreferences,
    candidateWorkspaceUiState: CandidateWorkspaceUiState,
    candidateWorkspaceCallbacks: CandidateWorkspaceCallbacks,
    candidateWorkspaceFormatters: CandidateWorkspaceFormatters
) {
    // Taking the smaller side keeps the square inside both bounds. For example, a 400dp by 700dp
    // area gives a 400dp square.
    val workspaceSquareSize: Dp = minOf(maxWidth, maxHeight)
    // The workspace is laid out on a fixed 2400px virtual canvas and scaled down to fit.
    val workspaceLogicalSquareSize: Dp = with(LocalDensity.current) { 2400f.toDp() }
    // Dividing Dp by Dp yields a plain Float ratio. At a density of 2.625, 2400px is about
    // 914.3dp, so a 400dp square gives a scale of about 0.4375. The clamp to 1 means the content
    // is never enlarged. When the square is bigger than the logical size, the content stays at its
    // logical size and sits centred in the outer box.
    val workspaceSquareRenderScale: Float = (workspaceSquareSize / workspaceLogicalSquareSize)
        .coerceAtMost(1f)
    // The Center alignment places the oversized inner box so that it overflows the square equally
    // on every side. Scaling around that centre then pulls the drawing back inside the square.
    Box(
        modifier = Modifier.size(workspaceSquareSize),
        contentAlignment = Alignment.Center
    ) {
        // requiredSize ignores the parent's smaller constraints and forces the full logical size.
        // Every child therefore measures against the same canvas whatever the screen size.
        Box(
            modifier = Modifier
                .requiredSize(workspaceLogicalSquareSize)
                .graphicsLayer {
                    // scaleX and scaleY take the same value, so the shrink is uniform and the
                    // square's proportions are kept.
                    scaleX = workspaceSquareRenderScale
                    scaleY = workspaceSquareRenderScale
                    // Scales toward the centre, where the inner box is aligned. The layer
                    // transform changes only drawing, not the measured size, so the pivot decides
                    // where the shrunk content lands inside the logical box.
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The layout decides where each slot goes from mode and videoShape. The preview slot
            // receives its modifier and a tall-preview flag from the layout itself. The 12dp and
            // 8dp padding is in logical units, so it shrinks along with everything else. At a
            // scale of 0.4375, 12dp is drawn as about 5.25dp.
            MainWorkspaceLayout(
                mode = mode,
                videoShape = shape,
                topBar = {
                    AppScreenWorkspaceTopBar(
                        hasPendingDiagnosticsPrompt = hasPendingDiagnosticsPrompt,
                        isPremiumUnlocked = isPremiumUnlocked,
                        showSettings = showSettings,
                        logViewerText = logViewerText,
                        showLogViewer = showLogViewer
                    )
                },
                previewContent = { previewModifier, isTallPreview ->
                    AppScreenWorkspaceVideoPanel(
                        modifier = previewModifier,
                        isTallPreview = isTallPreview,
                        mode = mode,
                        activePlayerVideo = activePlayerVideo,
                        player = player,
                        totalMs = totalMs,
                        samplingPreview = samplingPreview,
                        samplingPreviewLabel = samplingPreviewLabel,
                        playbackLocked = playbackLocked,
                        remoteCameraEntryStatus = remoteCameraEntryStatus,
                        isRemoteCameraLocked = isRemoteCameraLocked,
                        premiumUnlockPrompt = premiumUnlockPrompt,
                        panoramaResetNonce = panoramaResetNonce,
                        clipLoop = clipLoop,
                        panoramaVideoInfo = panoramaVideoInfo,
                        videoAspect = videoAspect,
                        isPlayerPlaying = isPlayerPlaying,
                        currentPositionMs = currentPositionMs,
                        overlayVisible = overlayVisible,
                        scanning = scanning,
                        playMode = playMode,
                        isMuted = isMuted,
                        isBasicDenoiseEnabled = isBasicDenoiseEnabled,
                        activity = activity,
                        hasPhoneVideoAccess = hasPhoneVideoAccess,
                        showPhoneVideoDialog = showPhoneVideoDialog,
                        showUsbVideoDialog = showUsbVideoDialog,
                        remoteCameraSession = remoteCameraSession,
                        activeRange = activeRange,
                        overlayInteractionToken = overlayInteractionToken,
                        selectedVideo = selectedVideo,
                        fullResumePositionMs = fullResumePositionMs,
                        activeClipId = activeClipId,
                        timelineFocusClipId = timelineFocusClipId,
                        prefs = prefs,
                        clips = candidateWorkspaceUiState.clips
                    )
                },
                candidateWorkspace = {
                    AppScreenWorkspaceCandidatePanel(
                        candidateWorkspaceUiState = candidateWorkspaceUiState,
                        candidateWorkspaceCallbacks = candidateWorkspaceCallbacks,
                        candidateWorkspaceFormatters = candidateWorkspaceFormatters
                    )
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }
    }
}
