/*
 * Effect cleanup that disposes the premium unlock manager when the effect leaves composition or
 * restarts.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

internal class PremiumUnlockDisposable(
    private val premiumUnlockManager: PremiumUnlockManager
) : DisposableEffectResult {
    override fun dispose() {
        premiumUnlockManager.dispose()
    }
}
