/*
 * Mirrors an ExoPlayer's callbacks into Compose state for the lifetime of a DisposableEffect.
 * Invoking the class registers one listener that writes the playing flag, duration and aspect
 * ratio into the given states. When playback ends, the listener asks the PlaybackController
 * whether to seek or resume. Errors are logged together with the current mode and clip. Disposal
 * removes that listener and then releases both the noise reducer and the player, so neither may be
 * used after the effect leaves composition.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.processing.PlaybackController
import com.ixrotra.actionmoments.processing.PlaybackNoiseReducer
import com.ixrotra.actionmoments.util.FileLog

/**
 * ExoPlayer 的 Compose 生命周期包装。
 *
 * 向播放器注册监听，同步播放状态、时长、画面比例并处理播放结束与错误；
 * 释放时移除监听，并释放降噪器与播放器。
 */
internal class PlayerDisposableEffect(
    private val player: ExoPlayer,
    private val isPlayerPlaying: MutableState<Boolean>,
    private val playbackNoiseReducer: PlaybackNoiseReducer,
    private val isMuted: MutableState<Boolean>,
    private val isBasicDenoiseEnabled: MutableState<Boolean>,
    private val playbackController: PlaybackController,
    private val videoDurationMs: MutableLongState,
    private val playMode: MutableState<PlayMode>,
    private val clipLoop: MutableState<Boolean>,
    private val videoAspect: MutableState<Float>,
    private val activePlayerVideo: Uri?,
    private val activeClipId: MutableState<String?>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * The listener created here is captured by dispose, so the exact instance that was added is
     * the one removed.
     */
    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayerPlaying.value = isPlaying
            }

            // The noise reducer is bound to the player's audio session, so every new session id is
            // forwarded after the mute and denoise preference are logged.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                FileLog.w(
                    "ActionMoments",
                    "player audio session changed sessionId=$audioSessionId muted=${isMuted.value} denoisePreference=${isBasicDenoiseEnabled.value}"
                )
                playbackNoiseReducer.onAudioSessionIdChanged(audioSessionId)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Duration is read on every state change, not just at the end; the positive check
                // skips ExoPlayer's unset marker, so an unknown duration never overwrites a known
                // one such as 12000.
                player.duration.takeIf { it > 0L }?.let { videoDurationMs.longValue = it }
                if (playbackState != Player.STATE_ENDED) return
                // The decision depends only on full-versus-clip mode and the loop flag; a null
                // seekToMs means no seek, and resumePlay false leaves the player stopped at the
                // end.
                val decision = playbackController.decideOnPlaybackEnded(
                    isFullMode = playMode.value == PlayMode.FULL,
                    loopEnabled = clipLoop.value,
                )
                decision.seekToMs?.let { player.seekTo(it) }
                if (decision.resumePlay) player.play()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero dimensions are skipped to avoid dividing by zero; for example, 1920x1080
                // gives about 1.78.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    videoAspect.value = videoSize.width.toFloat() / videoSize.height
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The playing flag is cleared here directly, so the UI shows stopped as soon as an
                // error arrives.
                isPlayerPlaying.value = false
                FileLog.e(
                    "ActionMoments",
                    "player error mode=${playMode.value} activeClipId=${activeClipId.value} video=$activePlayerVideo position=${player.currentPosition}",
                    error,
                )
                FileLog.captureIncident(
                    kind = "player-error",
                    throwable = error,
                    extras = mapOf(
                        "playMode" to playMode.value.name,
                        "activeClipId" to activeClipId.value,
                        "positionMs" to player.currentPosition.toString(),
                        "hasActiveVideo" to (activePlayerVideo != null).toString(),
                    ),
                )
            }
        }
        player.addListener(listener)
        return object : DisposableEffectResult {
            override fun dispose() {
                // The listener is removed first so no callback writes into state while the reducer
                // and player are being released.
                player.removeListener(listener)
                playbackNoiseReducer.release()
                player.release()
            }
        }
    }
}
