/*
 * Puts the UI into export mode: it sets exporting to true and clears any earlier progress value so
 * none carries over, then stops the player.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.processing.ExportSelectionUseCase

internal class ExportStartAction(
    private val player: ExoPlayer,
    private val exporting: MutableState<Boolean>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
) : () -> Unit {
    override fun invoke() {
        exporting.value = true
        exportProgress.value = null
        player.stop()
    }
}
