/*
 * Preview request callback: raises the overlay interaction token, so each call changes it even
 * when the same id repeats, then shows the overlay and records the id as the video to play.
 */
package com.ixrotra.actionmoments.media

import androidx.compose.runtime.MutableState

internal class ShowPreviewOverlayAction(
    private val previewOverlayInteractionToken: MutableState<Int>,
    private val previewOverlayVisible: MutableState<Boolean>,
    private val playingVideoId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(videoId: String) {
        previewOverlayInteractionToken.value += 1
        previewOverlayVisible.value = true
        playingVideoId.value = videoId
    }
}
