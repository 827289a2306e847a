/*
 * Wraps the play toggle as a function object; each call toggles playback once.
 */
package com.ixrotra.actionmoments.ui

internal class VideoPreviewOverlayToggle(
    private val onTogglePlay: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onTogglePlay()
    }
}
