/*
 * Renders almost entirely from its parameters and reports user choices through callbacks. It owns
 * two pieces of local state: the look-around view's sensor-rotation flag, and the short-lived
 * feedback message. Each control first posts feedback naming the state it enters, then calls its
 * callback or, for the sensor, flips the local flag. The look-around view resets only when
 * panoramaResetNonce changes: that value keys both the rebuild of the view and the effect that
 * briefly turns the sensor off. PanoramaPlayerView connects the shared ExoPlayer to that view and
 * to the screen lifecycle, and formatPreviewTime builds the time readout.
 */
package com.ixrotra.actionmoments.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import com.ixrotra.actionmoments.PanoramaVideoInfo
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.R
import java.util.Locale

/**
 * The video panel: an empty state until a video is loaded, then the player (a look-around view
 * for panoramas) with the sampling preview while scanning, the play/pause overlay and the
 * loop, sound and denoise toggles, for a panorama also the sensor and reset-view controls; each
 * control's feedback shows briefly over the video. The source picker and the timeline strip sit
 * beside it in the workspace; mirror controls are not drawn by this panel.
 */
@Composable
internal fun PreviewPlayerContent(
    activePlayerVideo: Uri?,
    panoramaVideoInfo: PanoramaVideoInfo?,
    panoramaResetNonce: Int,
    player: ExoPlayer,
    videoAspect: Float,
    isPlayerPlaying: Boolean,
    currentPositionMs: Long,
    totalMs: Long,
    overlayVisible: Boolean,
    samplingPreviewBitmap: Bitmap?,
    samplingPreviewLabel: String?,
    scanning: Boolean,
    playbackLocked: Boolean,
    playMode: PlayMode,
    clipLoop: Boolean,
    isMuted: Boolean,
    isBasicDenoiseEnabled: Boolean,
    showMirrorControls: Boolean,
    portraitHeightCap: Float,
    allowExpandedEmptyStateHeight: Boolean,
    onResetPanoramaView: () -> Unit,
    onTogglePlay: () -> Unit,
    onToggleFullPlay: () -> Unit,
    onClipLoopChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
    onBasicDenoiseChange: (Boolean) -> Unit
) {
    // Clip and background share this shape, so the rounded corners of the content and of the fill
    // match.
    val panelShape = RoundedCornerShape(14.dp)
    // With no video, only the placeholder composes and the function returns. None of the state,
    // effects or player views below exist yet, and they start fresh each time a video arrives.
    if (activePlayerVideo == null) {
        // The empty panel grows to the height cap only where the layout allows it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (allowExpandedEmptyStateHeight) portraitHeightCap.dp else 180.dp)
                .clip(panelShape)
                .background(Color(0xFF2B2724), panelShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.video_preview_empty),
                color = Color(0xFFD8D2CA),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(16.dp)
            )
        }
        return
    }
    // A video counts as a panorama only when the info is present and its flag is true; null info
    // means a flat video.
    val isPanorama = panoramaVideoInfo?.isPanorama == true
    // Keyed on the video, so each newly loaded video starts with sensor rotation on, whatever the
    // previous one was left at.
    val panoramaUseSensorRotation = remember(activePlayerVideo) { mutableStateOf(true) }
    // A reset rebuilds the look-around view with the sensor off, then turns the sensor back on.
    LaunchedEffect(panoramaResetNonce) {
        // LaunchedEffect also runs on first composition. The zero check stops a zero nonce from
        // triggering a reset, while any non-zero value does, including one already present when
        // this part first composes.
        if (panoramaResetNonce != 0) {
            panoramaUseSensorRotation.value = false
            resetPanoramaUseSensorRotation(panoramaUseSensorRotation)
        }
    }
    // The last control's feedback shows over the video for a moment; the count tells repeats apart.
    val feedback = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // The counter continues from the current pair. Pressing loop twice gives (loop on, 1) and then
    // (loop off, 2). Once the message has cleared to null, the next press starts again at 1.
    val showFeedback = { res: Int -> feedback.value = res to (feedback.value?.second ?: 0) + 1 }
    // Keyed on the whole pair, so every press restarts the effect and cancels the pending delay.
    // The message therefore stays for 1.2 s after the latest press. Clearing to null relaunches
    // the effect too, but that branch does nothing.
    LaunchedEffect(feedback.value) {
        if (feedback.value != null) {
            delay(1_200)
            feedback.value = null
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The height is capped at portraitHeightCap, and matchHeightConstraintsFirst sizes from
        // that bound first. With a 300 dp cap, a 9:16 video (0.5625) gets a panel 300 dp high and
        // about 169 dp wide. A wide video that would overflow falls back to the width instead. A
        // non-positive aspect uses 16:9.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = portraitHeightCap.dp)
                .aspectRatio(videoAspect.takeIf { it > 0f } ?: (16f / 9f), matchHeightConstraintsFirst = true)
                .clip(panelShape)
                .background(Color.Black, panelShape)
                .clickable(onClick = VideoPreviewOverlayToggle(onTogglePlay)),
            contentAlignment = Alignment.Center
        ) {
            if (isPanorama) {
                // A new nonce rebuilds the look-around view, which resets its orientation.
                key(panoramaResetNonce) {
                    // Reads the local flag, so flipping the sensor button recomposes this call
                    // with the new value.
                    PanoramaPlayerView(player = player, useSensorRotation = panoramaUseSensorRotation.value)
                }
            } else {
                // Flat videos use a plain view, built and set up by helpers that receive the same
                // shared player.
                AndroidView(
                    factory = VideoPlayerViewFactory(player),
                    update = VideoPlayerViewSetup(player),
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Drawn after the video, so the sampled frame covers it while scanning. Until a bitmap
            // exists, the live video stays visible.
            if (scanning && samplingPreviewBitmap != null) {
                Image(
                    bitmap = samplingPreviewBitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.cd_sampling_preview),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
                // Falls back to a generic frame label when none is given.
                Text(
                    text = samplingPreviewLabel ?: stringResource(R.string.sampling_frame_label),
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .background(Color(0x99000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            // The play overlay and the time readout stay hidden while scanning, even if
            // overlayVisible is true.
            if (overlayVisible && !scanning) {
                // Pause shows only while the player runs in FULL mode; while a clip plays, the
                // button still offers play-full.
                val fullPlaying = isPlayerPlaying && playMode == PlayMode.FULL
                val fullPlayLabel = stringResource(if (fullPlaying) R.string.cd_pause_full else R.string.cd_play_full)
                // The feedback is picked from the state before the toggle, so it names the state
                // being entered. playbackLocked greys the button out but leaves the tap-to-toggle
                // panel active.
                PlaybackOverlayButton(
                    isPlaying = fullPlaying,
                    enabled = !playbackLocked,
                    onClick = {
                        showFeedback(if (fullPlaying) R.string.preview_feedback_pause_full else R.string.preview_feedback_play_full)
                        onToggleFullPlay()
                    },
                    modifier = Modifier.semantics { contentDescription = fullPlayLabel }
                )
                // Both times go through formatPreviewTime, so 65_000 of 125_900 ms reads "01:05 /
                // 02:05".
                Text(
                    text = "${formatPreviewTime(currentPositionMs)} / ${formatPreviewTime(totalMs)}",
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                )
            }
            // Only the resource id is displayed; the counter in the pair serves only the timer.
            feedback.value?.let { (res, _) ->
                Text(
                    text = stringResource(res),
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(8.dp)
                        .background(Color(0x99000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
        }
        // The buttons share the width equally: three for a flat video, five for a panorama.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Loop applies to clip playback only.
            UnifiedControlButton(
                label = stringResource(if (clipLoop) R.string.cd_loop_on else R.string.cd_loop_off),
                active = clipLoop,
                enabled = playMode == PlayMode.CLIP && !playbackLocked,
                modifier = Modifier.weight(1f),
                compact = true,
                onClick = {
                    showFeedback(if (clipLoop) R.string.preview_feedback_loop_off else R.string.preview_feedback_loop_on)
                    onClipLoopChange(!clipLoop)
                }
            )
            // Mute and denoise stay enabled even while playback is locked.
            UnifiedControlButton(
                label = stringResource(if (isMuted) R.string.cd_muted else R.string.cd_unmuted),
                active = isMuted,
                enabled = true,
                modifier = Modifier.weight(1f),
                compact = true,
                onClick = {
                    showFeedback(if (isMuted) R.string.preview_feedback_mute_off else R.string.preview_feedback_mute_on)
                    onMuteChange(!isMuted)
                }
            )
            UnifiedControlButton(
                label = stringResource(
                    if (isBasicDenoiseEnabled) R.string.cd_basic_denoise_on else R.string.cd_basic_denoise_off
                ),
                active = isBasicDenoiseEnabled,
                enabled = true,
                modifier = Modifier.weight(1f),
                compact = true,
                onClick = {
                    showFeedback(
                        if (isBasicDenoiseEnabled) R.string.preview_feedback_basic_denoise_off else R.string.preview_feedback_basic_denoise_on
                    )
                    onBasicDenoiseChange(!isBasicDenoiseEnabled)
                }
            )
            if (isPanorama) {
                // This flag lives only in this panel and no callback reports it. It returns to on
                // when a new video loads, and after a reset.
                val sensorOn = panoramaUseSensorRotation.value
                UnifiedControlButton(
                    label = stringResource(if (sensorOn) R.string.cd_panorama_sensor_on else R.string.cd_panorama_sensor_off),
                    active = sensorOn,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                    compact = true,
                    onClick = {
                        showFeedback(
                            if (sensorOn) R.string.preview_feedback_panorama_sensor_off else R.string.preview_feedback_panorama_sensor_on
                        )
                        panoramaUseSensorRotation.value = !sensorOn
                    }
                )
                // Feedback is posted at once, but the view itself resets only once
                // panoramaResetNonce changes.
                UnifiedControlButton(
                    label = stringResource(R.string.panorama_action_reset_view),
                    active = false,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                    compact = true,
                    onClick = {
                        showFeedback(R.string.preview_feedback_panorama_reset)
                        onResetPanoramaView()
                    }
                )
            }
        }
    }
}

/**
 * Look-around view of an equirectangular video: the player renders into the view's surface, which
 * follows the phone's rotation sensor while [useSensorRotation] is on.
 */
@Composable
private fun PanoramaPlayerView(player: ExoPlayer, useSensorRotation: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered per composition, and the key block in the caller gives each nonce its own
    // composition, so a reset creates a fresh view.
    val view = remember { SphericalGLSurfaceView(context) }
    // Connects player and view in both directions. The view's surface listener is registered to
    // deal with the player's video surface, and the player sends frame metadata and camera motion
    // to the view. The returned object is this effect's dispose result, run when the view or the
    // player changes or the view leaves composition.
    DisposableEffect(view, player) {
        val listener = PanoramaSurfaceListener(player)
        view.addVideoSurfaceListener(listener)
        player.setVideoFrameMetadataListener(view.videoFrameMetadataListener)
        player.setCameraMotionListener(view.cameraMotionListener)
        PanoramaSurfaceDispose(view, listener, player)
    }
    // A GLSurfaceView must be told when its host pauses and resumes, so these events are
    // forwarded. addObserver replays the events up to the current state, so an already resumed
    // screen resumes the view at once.
    DisposableEffect(view, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PanoramaLifecycleDispose(lifecycleOwner, observer, view)
    }
    // The factory returns the remembered view, so it is the same instance wired above. update
    // applies the sensor flag again whenever it changes.
    AndroidView(
        factory = { view },
        update = { it.setUseSensorRotation(useSensorRotation) },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Negative times clamp to zero and milliseconds are truncated: 125_900 ms gives 125 s, which reads
 * "02:05". Minutes do not roll over into hours, so 3_725_000 ms reads "62:05".
 */
private fun formatPreviewTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
}
