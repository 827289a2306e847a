/*
 * File-private no-argument callback that starts the premium purchase through the unlock manager,
 * passing this activity.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

private class PurchasePremiumAction(
    private val premiumUnlockManager: PremiumUnlockManager,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        premiumUnlockManager.purchase(activity)
    }
}
