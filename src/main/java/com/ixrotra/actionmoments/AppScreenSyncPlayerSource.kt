/*
 * Loads or clears the player's media whenever the active video changes, and resets the screen
 * state tied to a video. With no video it empties the player, the clip lists and the timeline
 * segments, and returns the listed values to their start. With a video it loads it only if the
 * player holds a different one. The load starts at zero or, after a recreate, at the saved
 * position and playing state. The restore flag is consumed on each run, and a pending loading
 * stage moves on to initializing.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage

import kotlin.Pair

@Composable
internal fun AppScreenSyncPlayerSource(

    activePlayerVideo: Uri?,

    player: ExoPlayer,

    clips: SnapshotStateList<CandidateClip>,

    nearMissClips: SnapshotStateList<CandidateClip>,

    promotedNearMissIds: SnapshotStateList<String>,

    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,

    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,

    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,

    nearMissExpanded: Boolean,
    onNearMissExpandedChange: (Boolean) -> Unit,

    activeClipId: String?,
    onActiveClipIdChange: (String?) -> Unit,

    timelineFocusClipId: String?,
    onTimelineFocusClipIdChange: (String?) -> Unit,

    scanProgress: Float?,
    onScanProgressChange: (Float?) -> Unit,

    analysisStage: AnalysisStage,
    onAnalysisStageChange: (AnalysisStage) -> Unit,

    analysisSubstage: AnalysisSubstage?,
    onAnalysisSubstageChange: (AnalysisSubstage?) -> Unit,

    analysisDurationMs: Long,
    onAnalysisDurationMsChange: (Long) -> Unit,

    playMode: PlayMode,
    onPlayModeChange: (PlayMode) -> Unit,

    currentPositionMs: Long,
    onCurrentPositionMsChange: (Long) -> Unit,

    videoDurationMs: Long,
    onVideoDurationMsChange: (Long) -> Unit,

    fullResumePositionMs: Long,
    onFullResumePositionMsChange: (Long) -> Unit,

    resumePlayerPositionMs: Long,
    onResumePlayerPositionMsChange: (Long) -> Unit,

    resumePlayerWasPlaying: Boolean,
    onResumePlayerWasPlayingChange: (Boolean) -> Unit,

    restorePlayerAfterRecreate: Boolean,
    onRestorePlayerAfterRecreateChange: (Boolean) -> Unit,

    previewVideo: Uri?,
    onPreviewVideoChange: (Uri?) -> Unit,

    isPlayerPlaying: Boolean,
    onIsPlayerPlayingChange: (Boolean) -> Unit,

) {
    // Keyed only on the video, so the other parameters are read as they stand when the source
    // changes.
    LaunchedEffect(activePlayerVideo) {
        if (activePlayerVideo == null) {
            player.clearMediaItems()
            clips.clear()
            nearMissClips.clear()
            promotedNearMissIds.clear()
            onNearMissExpandedChange(false)
            onActiveClipIdChange(null)
            onTimelineFocusClipIdChange(null)
            timelineScanSegments.clear()
            timelineNearMissSegments.clear()
            timelineSelectedSegments.clear()
            onScanProgressChange(null)
            onAnalysisStageChange(AnalysisStage.IDLE)
            onAnalysisSubstageChange(null)
            onAnalysisDurationMsChange(0L)
            onPlayModeChange(PlayMode.FULL)
            onCurrentPositionMsChange(0L)
            onVideoDurationMsChange(0L)
            onFullResumePositionMsChange(0L)
            onResumePlayerPositionMsChange(0L)
            onResumePlayerWasPlayingChange(false)
            onRestorePlayerAfterRecreateChange(false)
            onPreviewVideoChange(null)
            onIsPlayerPlayingChange(false)
        } else {
            val currentMediaUri = player.currentMediaItem?.localConfiguration?.uri
            // Read once and cleared at the end, so only the first load after a recreate restores;
            // a later source change starts fresh.
            val shouldRestorePlayback = restorePlayerAfterRecreate
            // A matching URI means the player already holds this video, so it keeps its item and
            // position.
            if (currentMediaUri != activePlayerVideo) {
                // With restore set and a saved position of 42,000 ms, the video opens at 42,000
                // ms; otherwise it opens at 0 ms.
                val initialPositionMs = if (shouldRestorePlayback) resumePlayerPositionMs else 0L
                player.setMediaItem(MediaItem.fromUri(activePlayerVideo), initialPositionMs)
                player.prepare()
                player.seekTo(initialPositionMs)
                // Playback resumes only when restoring a player that was playing; every other load
                // starts paused.
                if (shouldRestorePlayback && resumePlayerWasPlaying) {
                    player.playWhenReady = true
                    player.play()
                } else {
                    player.pause()
                }
            }
            // Without a restore, position, duration and focus are reset even when the same URI was
            // already loaded.
            if (!shouldRestorePlayback) {
                onResumePlayerPositionMsChange(0L)
                onResumePlayerWasPlayingChange(false)
                onCurrentPositionMsChange(0L)
                onVideoDurationMsChange(0L)
                onFullResumePositionMsChange(0L)
                onTimelineFocusClipIdChange(null)
                onIsPlayerPlayingChange(false)
            }
            onRestorePlayerAfterRecreateChange(false)
            // Only the loading stage is advanced; any other stage is left as it is.
            if (analysisStage == AnalysisStage.LOADING_VIDEO) {
                onAnalysisStageChange(AnalysisStage.INITIALIZING)
            }
        }
    }

}
