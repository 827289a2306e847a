/*
 * Callback that stores the given video id as the current selection in Compose state.
 */
package com.ixrotra.actionmoments.media

import androidx.compose.runtime.MutableState

internal class SetSelectedVideoAction(
    private val selectedVideoId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(videoId: String) {
        selectedVideoId.value = videoId
    }
}
