/*
 * Declares the five billing operations as plain enum constants, with no data.
 */
package com.ixrotra.actionmoments.billing

enum class BillingOperation {
    SETUP,
    LOAD_PRODUCT,
    LAUNCH_PURCHASE,
    QUERY_PURCHASES,
    ACKNOWLEDGE_PURCHASE
}
