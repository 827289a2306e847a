/*
 * Publishes a snapshot of the current playback audio state to the FileLog context under
 * "playback-audio". It then switches the noise reducer on the player's current audio session.
 * Denoise takes effect only when the preference is on and the player is not muted, and the same
 * expression is both logged and applied.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.processing.PlaybackNoiseReducer
import com.ixrotra.actionmoments.util.FileLog

internal fun reportPlaybackAudio(
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    playbackNoiseReducer: PlaybackNoiseReducer,
    playMode: MutableState<PlayMode>,
    activeClipId: MutableState<String?>,
    isMuted: MutableState<Boolean>,
    isBasicDenoiseEnabled: MutableState<Boolean>,
) {
    FileLog.updateContext(
        "playback-audio",
        mapOf(
            "playMode" to playMode.value.name,
            "activeClipId" to activeClipId.value,
            "hasActiveVideo" to (activePlayerVideo != null).toString(),
            "playerAudioSessionId" to player.audioSessionId.toString(),
            "playerVolume" to player.volume.toString(),
            "isPlayerPlaying" to player.isPlaying.toString(),
            "isMuted" to isMuted.value.toString(),
            "denoisePreference" to isBasicDenoiseEnabled.value.toString(),
            "denoiseEffective" to (isBasicDenoiseEnabled.value && !isMuted.value).toString(),
        )
    )
    // For example, a preference of true with mute on gives false, so the reducer is disabled for
    // that session.
    playbackNoiseReducer.setEnabled(isBasicDenoiseEnabled.value && !isMuted.value, player.audioSessionId)
}
