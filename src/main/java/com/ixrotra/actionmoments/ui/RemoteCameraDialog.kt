/*
 * Renders a full-screen page from RemoteCameraDialogState and sends every choice back through
 * callbacks. It owns only a preview ExoPlayer and a flag that mirrors whether that player is
 * playing. The state's playingVideoId drives the player. When it names a listed video, the player
 * loads that video's download URL and starts; when it does not, the player stops and empties. The
 * video browser replaces the connection panel once the state lists any videos.
 */
package com.ixrotra.actionmoments.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.camera.ActionMomentsVideoBrowser
import com.ixrotra.actionmoments.camera.RemoteCameraConnectOption
import com.ixrotra.actionmoments.camera.RemoteCameraDialogState
import com.ixrotra.actionmoments.camera.RemoteCameraOptionAvailability
import com.ixrotra.actionmoments.processing.PlaybackCache
import com.ixrotra.actionmoments.ui.components.AmButton

/**
 * The remote camera dialog, drawn from the session's [state]: the connection checklist, the
 * scanning line, the cameras nearby, the loading line, and once connected the camera's videos with
 * remote analyse, other camera and later. A tile's preview plays on this dialog's own player.
 */
@Composable
fun RemoteCameraDialog(
    state: RemoteCameraDialogState,
    onDismiss: () -> Unit,
    onConnectOption: (RemoteCameraConnectOption) -> Unit,
    onOpenWifiSettings: () -> Unit,
    onPreviewVideo: (String?) -> Unit,
    onSelectVideo: (String) -> Unit,
    onRemoteAnalyze: () -> Unit,
    onOtherCamera: () -> Unit,
) {
    // Returning before the remembers means a hidden dialog holds nothing. The player below is
    // released when the dialog hides and rebuilt on the next show.
    if (!state.visible) return
    val context = LocalContext.current
    // Keyed on the context; the DisposableEffect below releases it.
    val previewPlayer = remember(context) { PlaybackCache.buildPlayer(context, "camera-video-preview") }
    // Set only by the player listener, so the browser's play state follows what the player
    // actually does.
    var isPreviewPlaying by remember { mutableStateOf(false) }
    // Null when playingVideoId is null or names a video that is no longer listed; either way the
    // player is stopped.
    val playingItem = state.videos.firstOrNull { it.id == state.playingVideoId }

    // Listener and release share one effect, so the listener is removed before the player is
    // released. Both happen when the dialog hides or leaves composition.
    DisposableEffect(previewPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPreviewPlaying = isPlaying
            }
        }
        previewPlayer.addListener(listener)
        onDispose {
            previewPlayer.removeListener(listener)
            previewPlayer.release()
        }
    }
    // Keyed on the id alone, so recompositions with the same playing video do not reload it.
    // Switching to another video replaces the media item and starts it from the new URL.
    LaunchedEffect(playingItem?.id) {
        if (playingItem == null) {
            previewPlayer.stop()
            previewPlayer.clearMediaItems()
        } else {
            previewPlayer.setMediaItem(MediaItem.fromUri(playingItem.downloadUrl))
            previewPlayer.prepare()
            previewPlayer.playWhenReady = true
        }
    }
    // While the dialog is shown, the back button dismisses it instead of leaving the screen.
    BackHandler(onBack = onDismiss)

    Surface(modifier = Modifier.fillMaxSize(), color = BgLight) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            MediaBrowserHeader(
                title = stringResource(R.string.camera_dialog_title),
                onDismiss = onDismiss,
                supportingText = state.cameraDisplayName ?: stringResource(R.string.camera_dialog_description),
                actionsContent = {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Enabled only when the selected id matches a listed video, so a selection
                        // that has dropped out of the list disables it.
                        MediaBrowserActionButton(
                            label = stringResource(R.string.camera_action_remote_analyze),
                            enabled = state.videos.any { it.id == state.selectedVideoId },
                            style = MediaBrowserActionStyle.Primary,
                            onClick = onRemoteAnalyze,
                        )
                        MediaBrowserActionButton(
                            label = stringResource(R.string.camera_action_other),
                            enabled = true,
                            style = MediaBrowserActionStyle.Secondary,
                            onClick = onOtherCamera,
                        )
                        MediaBrowserActionButton(
                            label = stringResource(R.string.camera_dismiss_later),
                            enabled = true,
                            style = MediaBrowserActionStyle.Quiet,
                            onClick = onDismiss,
                        )
                    }
                },
            )
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Once the list is non-empty it takes the place of the connection panel.
                if (state.videos.isNotEmpty()) {
                    // overlayVisible follows whether any video is being previewed. The play/pause
                    // handler reads the player itself rather than isPreviewPlaying.
                    ActionMomentsVideoBrowser(
                        videos = state.videos,
                        selectedVideoId = state.selectedVideoId,
                        playingVideoId = state.playingVideoId,
                        isPreviewPlaying = isPreviewPlaying,
                        overlayVisible = state.playingVideoId != null,
                        player = previewPlayer,
                        onPreviewVideo = onPreviewVideo,
                        onTogglePlaying = { if (previewPlayer.isPlaying) previewPlayer.pause() else previewPlayer.play() },
                        onSelectVideo = onSelectVideo,
                    )
                } else {
                    RemoteCameraConnectionPanel(state, onConnectOption, onOpenWifiSettings)
                }
            }
        }
    }
}

/** What the dialog shows before a camera's videos are listed. */
@Composable
private fun RemoteCameraConnectionPanel(
    state: RemoteCameraDialogState,
    onConnectOption: (RemoteCameraConnectOption) -> Unit,
    onOpenWifiSettings: () -> Unit,
) {
    // Each element shows independently from its own state field, always in this order: spinner,
    // message, scanning line, camera options, checklist, Wi-Fi button.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.loading) {
            CircularProgressIndicator()
        }
        // A null or blank message falls back to a default chosen by the loading flag.
        Text(
            text = state.message?.takeIf { it.isNotBlank() } ?: stringResource(
                if (state.loading) R.string.camera_loading_message else R.string.camera_message_default
            ),
            color = TextPrimary,
        )
        if (state.showScanningIndicator) {
            Text(
                text = if (state.nearbyCameraCount > 0) {
                    // With two cameras nearby this uses the counted text with 2; with none it
                    // shows the plain scanning line.
                    stringResource(R.string.camera_scanning_with_count, state.nearbyCameraCount)
                } else {
                    stringResource(R.string.camera_scanning)
                },
                color = TextSecond,
            )
        }
        if (state.connectableCameras.isNotEmpty()) {
            // The heading says the options can be acted on if at least one is CONNECTABLE;
            // otherwise it shows the waiting text.
            val actionable = state.connectableCameras.any { it.availability == RemoteCameraOptionAvailability.CONNECTABLE }
            Text(
                text = stringResource(if (actionable) R.string.camera_options_actionable else R.string.camera_options_waiting),
                color = TextSecond,
            )
            // Every option gets a button, connectable or not. Its label joins name, SSID and
            // status, dropping nulls and exact repeats: name "Cam", SSID "Cam" and status "Ready"
            // read "Cam · Ready".
            state.connectableCameras.forEach { option ->
                AmButton(
                    label = listOfNotNull(option.cameraDisplayName, option.ssid, option.statusText).distinct().joinToString(" · "),
                    onClick = { onConnectOption(option) },
                    fullWidth = true,
                )
            }
        }
        // The three checklist steps show together as plain text and cannot be tapped.
        if (state.showConnectionChecklist) {
            listOf(R.string.camera_checklist_step1, R.string.camera_checklist_step2, R.string.camera_checklist_step3).forEach {
                Text(text = stringResource(it), color = TextSecond)
            }
        }
        // Opening Wi-Fi settings is left entirely to the callback.
        if (state.showWifiAction) {
            AmButton(label = stringResource(R.string.camera_wifi_action_system), onClick = onOpenWifiSettings)
        }
    }
}
