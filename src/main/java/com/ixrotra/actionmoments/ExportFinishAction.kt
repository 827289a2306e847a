/*
 * Acts as a no-argument callback that ends an export in the UI: it clears the exporting flag and
 * progress, then prepares the player again.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import kotlinx.coroutines.CoroutineScope

private class ExportFinishAction(
    private val scope: CoroutineScope,
    private val exporting: MutableState<Boolean>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    private val player: ExoPlayer
) : () -> Unit {
    override fun invoke() {
        exporting.value = false
        exportProgress.value = null
        // runCatching swallows any exception from prepare, so the two state resets above still
        // take effect.
        runCatching { player.prepare() }
    }
}
