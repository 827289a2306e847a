/*
 * Dispose result that does nothing, used when no surface was wired.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.DisposableEffectResult

class PanoramaSurfaceDisposeNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
