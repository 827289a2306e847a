/*
 * Effect body that starts the premium unlock manager and returns the cleanup that disposes that
 * same manager, so each start is paired with one dispose.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

internal class PremiumUnlockEffect(
    private val premiumUnlockManager: PremiumUnlockManager
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        premiumUnlockManager.start()
        return PremiumUnlockDisposable(premiumUnlockManager)
    }
}
