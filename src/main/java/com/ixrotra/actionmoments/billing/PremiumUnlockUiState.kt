/*
 * Holds an immutable snapshot of the premium unlock screen, with derived flags that combine the
 * stored fields. The defaults start in a loading state with billing unavailable and nothing
 * unlocked.
 */
package com.ixrotra.actionmoments.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

data class PremiumUnlockUiState(
    val isLoading: Boolean = true,
    val isUnlocked: Boolean = false,
    val isComplimentaryAccess: Boolean = false,
    val isBillingAvailable: Boolean = false,
    val isPurchasing: Boolean = false,
    val productDetails: ProductDetails? = null,
    val legacySkuDetails: SkuDetails? = null,
    val formattedPrice: String? = null,
    val availabilityIssue: PremiumUnlockAvailabilityIssue? = null,
    val message: String? = null
) {
    /**
     * Either the current product details or the legacy SKU details is enough to purchase, but any
     * availability issue, an unlock or a purchase in progress blocks it.
     */
    val canPurchase: Boolean
        get() = isBillingAvailable &&
            (productDetails != null || legacySkuDetails != null) &&
            availabilityIssue == null &&
            !isUnlocked &&
            !isPurchasing

    /**
     * Unlike purchase, restore needs no loaded product and stays allowed after unlocking.
     */
    val canRestore: Boolean
        get() = isBillingAvailable &&
            availabilityIssue == null &&
            !isPurchasing

    val hasBlockingPurchaseIssue: Boolean
        get() = availabilityIssue != null
}
