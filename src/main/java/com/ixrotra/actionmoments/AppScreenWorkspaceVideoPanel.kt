/*
 * Lays out the video area from top to bottom: the preview with its controls, a seek strip once a
 * video is loaded, and the source picker, plus a dialog for external sources. State holders are
 * read here and passed down as plain values, so the panel recomposes when any of them changes. The
 * callbacks are action objects built from the same holders, and the user's input goes through
 * them. An external-source choice leads either to the USB video dialog or to the camera entry
 * action, which receives the remote-camera lock flag and the premium prompt holder.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.ui.ExternalSourceOption
import com.ixrotra.actionmoments.ui.ExternalSourcesDialog
import com.ixrotra.actionmoments.ui.HorizontalSourcePicker
import com.ixrotra.actionmoments.ui.HorizontalSourcePickerSpec
import com.ixrotra.actionmoments.ui.MainWorkspaceLayoutMode
import com.ixrotra.actionmoments.ui.PlayerTimelineStrip
import com.ixrotra.actionmoments.ui.PortraitPreviewHeight
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.PreviewWorkspaceSectionContent
import com.ixrotra.actionmoments.ui.RemoteCameraEntryStatus

/**
 * The workspace's video panel: the preview player, and below it the source picker that brings in
 * a video from the phone or from an external source.
 */
@Composable
internal fun AppScreenWorkspaceVideoPanel(
    modifier: Modifier,
    isTallPreview: Boolean,
    mode: MainWorkspaceLayoutMode,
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
    clips: List<CandidateClip>
) {
    // The dialog's open flag lives only in this composable; remember keeps it across
    // recompositions, but it is lost when the panel leaves composition.
    val showExternalSources = remember { mutableStateOf(false) }
    // Children are spaced 8 dp apart.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Box supplies the BoxScope that is passed on as this just below.
        Box {
            // PreviewWorkspaceSectionContent returns a function that is applied to the Box scope.
            // The action objects are made again on each recomposition from the values current
            // then, so playbackLocked and activeRange inside them are the ones read at that
            // composition. A null samplingPreview gives a null bitmap.
            PreviewWorkspaceSectionContent(
                activePlayerVideo = activePlayerVideo,
                panoramaVideoInfo = panoramaVideoInfo.value,
                panoramaResetNonce = panoramaResetNonce.value,
                player = player,
                videoAspect = videoAspect.value,
                isPlayerPlaying = isPlayerPlaying.value,
                currentPositionMs = currentPositionMs.longValue,
                totalMs = totalMs,
                overlayVisible = overlayVisible.value,
                samplingPreviewBitmap = samplingPreview?.bitmap,
                samplingPreviewLabel = samplingPreviewLabel,
                scanning = scanning.value,
                playbackLocked = playbackLocked,
                playMode = playMode.value,
                clipLoop = clipLoop.value,
                isMuted = isMuted.value,
                isBasicDenoiseEnabled = isBasicDenoiseEnabled.value,
                portraitHeightCap = PortraitPreviewHeight.value,
                allowExpandedEmptyStateHeight = isTallPreview,
                onResetPanoramaView = IncrementPanoramaResetNonceAction(panoramaResetNonce),
                onTogglePlay = TogglePlayPauseAction(
                    activePlayerVideo, playbackLocked, player, activeRange, overlayInteractionToken, overlayVisible, playMode
                ),
                onToggleFullPlay = PlayOrPauseFullVideoAction(
                    playbackLocked, player, selectedVideo, playMode, fullResumePositionMs, activeClipId, timelineFocusClipId
                ),
                onClipLoopChange = ClipLoopToggleListener(clipLoop),
                onMuteChange = MuteToggleListener(isMuted, isBasicDenoiseEnabled),
                onBasicDenoiseChange = DenoiseToggleListener(prefs, isBasicDenoiseEnabled, isMuted)
            )(this)
        }
        // The seek strip appears only when a video is in the player. Each clip is passed as its
        // start and end in ms, and the seek action is given the play mode, focus and
        // resume-position holders.
        if (activePlayerVideo != null) {
            PlayerTimelineStrip(
                durationMs = totalMs,
                currentMs = currentPositionMs.longValue,
                activeRange = activeRange,
                clipRanges = clips.map { it.startMs to it.endMs },
                onSeek = PreviewTimelineSeekAction(
                    player, selectedVideo, playMode, totalMs, clips, isPlayerPlaying, currentPositionMs,
                    timelineFocusClipId, fullResumePositionMs
                )
            )
        }
        // The picker stays under the panel, so another video can be brought in at any time.
        HorizontalSourcePicker(
            spec = HorizontalSourcePickerSpec(localWeight = 1f, externalWeight = 1f, showExternalProBadge = false),
            onPickLocalVideo = OpenPhoneVideoDialogAction(activity, hasPhoneVideoAccess, showPhoneVideoDialog),
            onPickExternalSource = { showExternalSources.value = true }
        )
    }
    // Emitted outside the Column, so the dialog takes no space in the panel's layout.
    if (showExternalSources.value) {
        // Either choice closes this dialog first and then opens the next step; dismissing only
        // closes it.
        ExternalSourcesDialog(
            onSelect = { option ->
                showExternalSources.value = false
                when (option) {
                    // The action object is built and invoked at once.
                    ExternalSourceOption.USB_OTG -> OpenUsbVideoDialogAction(activity, hasPhoneVideoAccess, showUsbVideoDialog)()
                    // Camera entry goes through the action that is given the lock flag, the remote
                    // camera session and the premium prompt holder.
                    ExternalSourceOption.CAMERA_DIRECT ->
                        OpenRemoteCameraEntryAction(isRemoteCameraLocked, remoteCameraSession, premiumUnlockPrompt)()
                }
            },
            onDismiss = { showExternalSources.value = false }
        )
    }
}
