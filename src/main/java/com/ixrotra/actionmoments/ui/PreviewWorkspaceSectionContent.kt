/*
 * Holds every value and callback of the workspace preview section and, when invoked as a
 * composable, passes them unchanged to PreviewPlayerContent. Building the section as an object
 * lets callers capture the state once and render it later from inside a Box. The only value it
 * adds itself is showMirrorControls, which is always off here. Playback state, the sampling
 * preview, panorama info and the toggles all flow straight through, so any new parameter of
 * PreviewPlayerContent has to be added both to the constructor and to the call.
 */
package com.ixrotra.actionmoments.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.PanoramaVideoInfo
import com.ixrotra.actionmoments.PlayMode

/**
 * All fields are read only during invoke; each recomposition with new state needs a new instance.
 */
internal class PreviewWorkspaceSectionContent(
    private val activePlayerVideo: Uri?,
    private val panoramaVideoInfo: PanoramaVideoInfo?,
    private val panoramaResetNonce: Int,
    private val player: ExoPlayer,
    private val videoAspect: Float,
    private val isPlayerPlaying: Boolean,
    private val currentPositionMs: Long,
    private val totalMs: Long,
    private val overlayVisible: Boolean,
    private val samplingPreviewBitmap: Bitmap?,
    private val samplingPreviewLabel: String?,
    private val scanning: Boolean,
    private val playbackLocked: Boolean,
    private val playMode: PlayMode,
    private val clipLoop: Boolean,
    private val isMuted: Boolean,
    private val isBasicDenoiseEnabled: Boolean,
    private val portraitHeightCap: Float,
    private val allowExpandedEmptyStateHeight: Boolean,
    private val onResetPanoramaView: () -> Unit,
    private val onTogglePlay: () -> Unit,
    private val onToggleFullPlay: () -> Unit,
    private val onClipLoopChange: (Boolean) -> Unit,
    private val onMuteChange: (Boolean) -> Unit,
    private val onBasicDenoiseChange: (Boolean) -> Unit
) {
    /**
     * The BoxScope receiver lets callers invoke this inside a Box content lambda.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Mirror controls are forced off in this section, whatever the caller's other settings
        // are.
        PreviewPlayerContent(
            activePlayerVideo = activePlayerVideo,
            panoramaVideoInfo = panoramaVideoInfo,
            panoramaResetNonce = panoramaResetNonce,
            player = player,
            videoAspect = videoAspect,
            isPlayerPlaying = isPlayerPlaying,
            currentPositionMs = currentPositionMs,
            totalMs = totalMs,
            overlayVisible = overlayVisible,
            samplingPreviewBitmap = samplingPreviewBitmap,
            samplingPreviewLabel = samplingPreviewLabel,
            scanning = scanning,
            playbackLocked = playbackLocked,
            playMode = playMode,
            clipLoop = clipLoop,
            isMuted = isMuted,
            isBasicDenoiseEnabled = isBasicDenoiseEnabled,
            showMirrorControls = false,
            portraitHeightCap = portraitHeightCap,
            allowExpandedEmptyStateHeight = allowExpandedEmptyStateHeight,
            onResetPanoramaView = onResetPanoramaView,
            onTogglePlay = onTogglePlay,
            onToggleFullPlay = onToggleFullPlay,
            onClipLoopChange = onClipLoopChange,
            onMuteChange = onMuteChange,
            onBasicDenoiseChange = onBasicDenoiseChange
        )
    }
}
