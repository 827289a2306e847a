/*
 * On disposal, removes the listener from the preview player first and only then releases the
 * player.
 */
package com.ixrotra.actionmoments.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PreviewPlayerDisposable(
    private val previewPlayer: ExoPlayer,
    private val listener: PreviewPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.removeListener(listener)
        previewPlayer.release()
    }
}
