/*
 * Callback that starts the premium purchase flow by passing the activity to
 * PremiumUnlockManager.purchase.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

internal class PremiumPurchaseAction(
    private val premiumUnlockManager: PremiumUnlockManager,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        premiumUnlockManager.purchase(activity)
    }
}
