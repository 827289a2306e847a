package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

/**
 * Calls restorePurchases with no arguments; the outcome is handled by the manager.
 */
internal class RestorePurchasesAction(
    private val premiumUnlockManager: PremiumUnlockManager
) : () -> Unit {
    override fun invoke() {
        premiumUnlockManager.restorePurchases()
    }
}
