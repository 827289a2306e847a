/*
 * Lists five premium-unlock availability issues as plain enum constants.
 */
package com.ixrotra.actionmoments.billing

enum class PremiumUnlockAvailabilityIssue {
    REGION_UNAVAILABLE_CHINA,
    REGION_UNAVAILABLE,
    PRODUCT_UNAVAILABLE,
    STORE_UNAVAILABLE,
    STORE_DISCONNECTED
}
