/*
 * Saves and restores the video player across the page's stop and start. On ON_STOP with a video
 * present, the observer records the position and whether the player was playing, sets the restore
 * flag and pauses. On the next ON_START, if that flag is set, it reloads the same URI at the saved
 * position and returns to the previous play or pause state. Every ON_START also refreshes the
 * camera Wi-Fi state. Disposal only detaches the observer.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.camera.RemoteCameraSession

/**
 * 视频页生命周期保活。
 *
 * STOP 时记录播放位置与播放状态并暂停；回到 START 后按记录恢复播放器。
 * START 时同时刷新已连接相机的 Wi-Fi 状态。
 */
internal class PlayerLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val activePlayerVideo: Uri?,
    private val player: ExoPlayer,
    private val remoteCameraSession: RemoteCameraSession,
    private val resumePlayerPositionMs: MutableState<Long>,
    private val resumePlayerWasPlaying: MutableState<Boolean>,
    private val restorePlayerAfterRecreate: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activePlayerVideo != null) {
                // The saved position is clamped to be non-negative before it is reused as a start
                // position.
                resumePlayerPositionMs.value = player.currentPosition.coerceAtLeast(0L)
                resumePlayerWasPlaying.value = player.isPlaying
                // This flag is the only trigger for the restore branch below, so a START without a
                // prior STOP does not reload the media.
                restorePlayerAfterRecreate.value = true
                if (player.isPlaying) player.pause()
            }
            if (
                event == Lifecycle.Event.ON_START &&
                activePlayerVideo != null &&
                restorePlayerAfterRecreate.value
            ) {
                // The media item is rebuilt from the URI and prepared from scratch, then seeked to
                // the saved position again.
                player.setMediaItem(MediaItem.fromUri(activePlayerVideo), resumePlayerPositionMs.value)
                player.prepare()
                player.seekTo(resumePlayerPositionMs.value)
                if (resumePlayerWasPlaying.value) {
                    player.playWhenReady = true
                    player.play()
                } else {
                    player.pause()
                }
                // Clearing the flag makes the restore happen once for each STOP.
                restorePlayerAfterRecreate.value = false
            }
            // This runs on every ON_START, whether or not a video is active.
            if (event == Lifecycle.Event.ON_START) remoteCameraSession.refreshConnectedCameraWifiState()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        return object : DisposableEffectResult {
            override fun dispose() {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    }
}
