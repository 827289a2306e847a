/*
 * Callback for the premium prompt that asks PremiumUnlockManager to restore purchases; it needs no
 * activity.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

internal class RestorePurchasesFromPromptAction(
    private val premiumUnlockManager: PremiumUnlockManager
) : () -> Unit {
    override fun invoke() {
        premiumUnlockManager.restorePurchases()
    }
}
