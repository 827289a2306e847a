/*
 * Callback for the premium prompt that starts a purchase by passing the activity to
 * PremiumUnlockManager.purchase, like PremiumPurchaseAction.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

internal class PremiumPurchaseFromPromptAction(
    private val premiumUnlockManager: PremiumUnlockManager,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        premiumUnlockManager.purchase(activity)
    }
}
