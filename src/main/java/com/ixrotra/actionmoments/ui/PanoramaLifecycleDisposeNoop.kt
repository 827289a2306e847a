/*
 * Dispose result that does nothing, used when there is nothing to undo.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.DisposableEffectResult

class PanoramaLifecycleDisposeNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
