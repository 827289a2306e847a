/*
 * Effect result for effects that register nothing; disposing does nothing.
 */
package com.ixrotra.actionmoments.media

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
