/*
 * Shows the video overlay, then hides it once 1200 ms pass with playback still running; with no
 * selected video the overlay is simply hidden.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun overlayAutoHide(
    selectedVideo: MutableState<Uri?>,
    overlayVisible: MutableState<Boolean>,
    overlayInteractionToken: MutableState<Int>,
    isPlayerPlaying: MutableState<Boolean>
) {
    if (selectedVideo.value == null) {
        overlayVisible.value = false
        return
    }
    // Snapshot compared after the delay, so any change to the token cancels the hide.
    val token = overlayInteractionToken.value
    overlayVisible.value = true
    // The loop body runs at most once; if playback is not running, the overlay stays shown.
    while (isPlayerPlaying.value) {
        delay(1200)
        // A newer interaction or a paused player keeps the overlay shown
        if (token != overlayInteractionToken.value || !isPlayerPlaying.value) {
            return
        }
        overlayVisible.value = false
        return
    }
}
