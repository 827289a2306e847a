/*
 * Exposes purchase restoring as a no-argument callback that simply passes the request to the
 * premium unlock manager.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.billing.PremiumUnlockManager

internal class RestorePurchasesAction(
    private val premiumUnlockManager: PremiumUnlockManager
) : () -> Unit {
    override fun invoke() {
    premiumUnlockManager.restorePurchases()
    }
}
