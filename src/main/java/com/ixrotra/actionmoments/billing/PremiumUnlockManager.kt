/*
 * Tracks whether a one-time premium product has been bought through the Play Billing library and
 * exposes the result as Compose-observable uiState. After start, onBillingSetupFinished loads
 * product details, falling back to the legacy SKU API, and queries owned purchases. The purchase,
 * onPurchasesUpdated, queryPurchases and acknowledgePurchase paths all lead owned purchases into
 * handlePurchases, which decides the unlocked state and stores it in SharedPreferences. Each step
 * writes a diagnostic line and a context map through FileLog. The billingClient field is declared
 * null, so each billing entry point returns at its guard and uiState keeps its initial unlocked,
 * complimentary value.
 */
package com.ixrotra.actionmoments.billing

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.ixrotra.actionmoments.BuildConfig.PREMIUM_UNLOCK_PRODUCT_ID
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.util.FileLog
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Acts as both the purchases listener and the connection state listener passed to startConnection,
 * so billing callbacks arrive through the overrides below.
 */
class PremiumUnlockManager(context: Context) : PurchasesUpdatedListener, BillingClientStateListener {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Main.immediate runs
     * a launch inline when the caller is already on the main thread, so coroutine writes to
     * uiState happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * These values are resolved once, at construction, and are only used in log output. Property
     * initializers run from top to bottom and these read appContext, so they must stay below it.
     */
    private val installSource = resolveInstallSource()
    private val playStoreVersion = resolvePackageVersion("com.android.vending")
    private val gmsCoreVersion = resolvePackageVersion("com.google.android.gms")

    /**
     * Declared as a non-reassignable null, so every `?: return` guard on it exits and
     * endConnection in dispose is skipped.
     */
    private val billingClient: BillingClient? = null

    /**
     * Set once by start and never cleared, even after a disconnect, so later start calls only log
     * start_ignored.
     */
    private var started = false
    /**
     * Backed by Compose state, so composables that read it recompose on each write. Every update
     * replaces the whole value through copy instead of changing fields in place. It starts
     * unlocked, with complimentary access and with billing unavailable.
     */
    var uiState by mutableStateOf(
        PremiumUnlockUiState(
            isLoading = false,
            isUnlocked = true,
            isComplimentaryAccess = true,
            isBillingAvailable = false,
            message = null
        )
    )
        private set

    /**
     * Opens the billing connection; the result arrives later in onBillingSetupFinished or
     * onBillingServiceDisconnected.
     */
    fun start() {
        val client = billingClient ?: return
        if (started) {
            logBillingEvent("start_ignored", extra = "reason=already_started")
            return
        }
        started = true
        // Clears any earlier message and issue so that only the loading state shows while setup
        // runs.
        uiState = uiState.copy(
            isLoading = true,
            message = null,
            availabilityIssue = null
        )
        logBillingEvent("start_connection")
        client.startConnection(this)
    }

    /**
     * Launches the Play purchase sheet for whichever product description was loaded last.
     * ProductDetails is chosen when both are set, although the query callbacks set only one at a
     * time. Nothing happens until a product query has succeeded.
     */
    fun purchase(activity: Activity) {
        val client = billingClient ?: return
        val productDetails = uiState.productDetails
        val legacySkuDetails = uiState.legacySkuDetails
        if (productDetails == null && legacySkuDetails == null) {
            return
        }
        // isPurchasing stays true after an OK launch; onPurchasesUpdated or handlePurchases clears
        // it once the store reports the outcome.
        uiState = uiState.copy(isPurchasing = true, message = null)
        val result = when {
            productDetails != null -> {
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
                logBillingEvent(
                    "launch_purchase_requested",
                    extra = "activity=${activity.javaClass.simpleName} api=productDetails product=${productDetails.productId} price=${sanitizeForLog(uiState.formattedPrice)}"
                )
                client.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(listOf(productParams))
                        .build()
                )
            }

            legacySkuDetails != null -> {
                logBillingEvent(
                    "launch_purchase_requested",
                    extra = "activity=${activity.javaClass.simpleName} api=skuDetails product=${legacySkuDetails.sku} price=${sanitizeForLog(uiState.formattedPrice)}"
                )
                client.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(legacySkuDetails)
                        .build()
                )
            }

            else -> return
        }
        logBillingEvent("launch_purchase_result", result)

        // A non-OK result means the sheet never opened, so no onPurchasesUpdated call follows and
        // the flags have to be reset here.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            uiState = uiState.copy(
                isPurchasing = false,
                availabilityIssue = availabilityIssueForDisplay(result.responseCode),
                message = billingMessageForDisplay(
                    responseCode = result.responseCode,
                    operation = BillingOperation.LAUNCH_PURCHASE,
                    hasKnownPrice = uiState.formattedPrice != null
                )
            )
        }
    }

    /**
     * Reuses the ordinary purchase query. The loading and purchasing flags set here are cleared
     * only when handlePurchases or a failed query callback writes uiState.
     */
    fun restorePurchases() {
        billingClient ?: return
        uiState = uiState.copy(isLoading = true, isPurchasing = true, message = null)
        logBillingEvent("restore_requested")
        queryPurchases()
    }

    /**
     * The scope is cancelled first so that a pending handlePurchases coroutine cannot write
     * uiState after the connection ends. Coroutines launched on the cancelled scope afterwards do
     * not run their bodies.
     */
    fun dispose() {
        logBillingEvent("dispose")
        scope.cancel()
        billingClient?.endConnection()
    }

    /**
     * A failure ends the flow here with no retry. On success, product details and owned purchases
     * are both requested without waiting on each other, and each callback writes its own part of
     * uiState.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        logBillingEvent("setup_finished", result)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            uiState = uiState.copy(
                isBillingAvailable = false,
                isLoading = false,
                isPurchasing = false,
                availabilityIssue = availabilityIssueForDisplay(result.responseCode),
                message = billingMessageForDisplay(result.responseCode, BillingOperation.SETUP, hasKnownPrice = false)
            )
            return
        }

        uiState = uiState.copy(
            isBillingAvailable = true,
            availabilityIssue = null,
            message = null
        )
        queryProductDetails()
        queryPurchases()
    }

    /**
     * Marks billing unavailable and stops loading. Nothing here reconnects, and because started
     * stays true, start will not reconnect either.
     */
    override fun onBillingServiceDisconnected() {
        logBillingEvent("service_disconnected")
        uiState = uiState.copy(
            isBillingAvailable = false,
            isLoading = false,
            isPurchasing = false,
            availabilityIssue = availabilityIssueForDisconnectedDisplay(),
            message = disconnectedMessageForDisplay()
        )
    }

    /**
     * Receives the outcome of each launched purchase flow. purchases may be null, so it is always
     * read through orEmpty.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        logBillingEvent(
            "purchases_updated",
            billingResult,
            extra = "purchaseCount=${purchases?.size ?: 0} purchasedProducts=${purchaseSummary(purchases.orEmpty())}"
        )
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Both calls run in one coroutine, so the fresh ownership query starts only after
                // handlePurchases has written uiState for the purchases delivered here.
                scope.launch {
                    handlePurchases(purchases.orEmpty())
                    queryPurchases()
                }
            }

            // A cancellation gets its own message and clears the issue, because it says nothing
            // about whether the store is available.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                uiState = uiState.copy(
                    isLoading = false,
                    isPurchasing = false,
                    availabilityIssue = null,
                    message = appContext.getString(R.string.premium_unlock_purchase_cancelled)
                )
            }

            else -> {
                // Any other code is treated as a launch failure. ITEM_ALREADY_OWNED, for example,
                // produces the already-owned message while the state is locked.
                uiState = uiState.copy(
                    isLoading = false,
                    isPurchasing = false,
                    availabilityIssue = availabilityIssueForDisplay(billingResult.responseCode),
                    message = billingMessageForDisplay(
                        responseCode = billingResult.responseCode,
                        operation = BillingOperation.LAUNCH_PURCHASE,
                        hasKnownPrice = uiState.formattedPrice != null
                    )
                )
            }
        }
    }

    /**
     * Requests the single in-app product by id and stores the matching ProductDetails and its
     * one-time price for purchase to use.
     */
    private fun queryProductDetails() {
        val client = billingClient ?: return
        logBillingEvent("query_product_details_requested")
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PREMIUM_UNLOCK_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()
        client.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            val productDetails = productDetailsList.firstOrNull { it.productId == PREMIUM_UNLOCK_PRODUCT_ID }
            logBillingEvent(
                "query_product_details_finished",
                billingResult,
                extra = "returnedCount=${productDetailsList.size} matched=${productDetails != null} productIds=${productDetailsList.joinToString(prefix = "[", postfix = "]") { it.productId }} matchedPrice=${sanitizeForLog(productDetails?.oneTimePurchaseOfferDetails?.formattedPrice)}"
            )
            // Older Play Store versions only support the legacy SKU details API.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                // The legacy callback then makes the uiState update, so this callback must not
                // write it as well.
                queryLegacySkuDetails()
                return@queryProductDetailsAsync
            }
            // Other failures keep any product details loaded earlier, because copy leaves those
            // fields unchanged.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                uiState = uiState.copy(
                    isLoading = false,
                    isPurchasing = false,
                    availabilityIssue = availabilityIssueForDisplay(billingResult.responseCode),
                    message = billingMessageForDisplay(
                        responseCode = billingResult.responseCode,
                        operation = BillingOperation.LOAD_PRODUCT,
                        hasKnownPrice = false
                    )
                )
                return@queryProductDetailsAsync
            }
            // An OK result with no matching product still stops loading, but sets
            // PRODUCT_UNAVAILABLE and its message. On a match, the current message is kept, so a
            // message that the purchase query wrote first is not lost. legacySkuDetails is set to
            // null so that purchase uses only one path.
            uiState = uiState.copy(
                isLoading = false,
                productDetails = productDetails,
                legacySkuDetails = null,
                formattedPrice = productDetails?.oneTimePurchaseOfferDetails?.formattedPrice,
                availabilityIssue = if (productDetails == null) {
                    PremiumUnlockAvailabilityIssue.PRODUCT_UNAVAILABLE
                } else {
                    null
                },
                message = if (productDetails == null) {
                    appContext.getString(R.string.premium_unlock_product_unavailable)
                } else {
                    uiState.message
                }
            )
        }
    }

    /**
     * Performs the same lookup through the older SKU API and is reached only when the product
     * details call reports FEATURE_NOT_SUPPORTED. Its result sets productDetails to null, so
     * purchase takes the SKU branch.
     */
    private fun queryLegacySkuDetails() {
        val client = billingClient ?: return
        logBillingEvent("query_sku_details_requested")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(PREMIUM_UNLOCK_PRODUCT_ID))
            .setType(BillingClient.SkuType.INAPP)
            .build()
        client.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val validSkuDetailsList = skuDetailsList.orEmpty()
            val skuDetails = validSkuDetailsList.firstOrNull { it.sku == PREMIUM_UNLOCK_PRODUCT_ID }
            logBillingEvent(
                "query_sku_details_finished",
                billingResult,
                extra = "returnedCount=${validSkuDetailsList.size} matched=${skuDetails != null} skus=${validSkuDetailsList.joinToString(prefix = "[", postfix = "]") { it.sku }} matchedPrice=${sanitizeForLog(skuDetails?.price)}"
            )
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                uiState = uiState.copy(
                    isLoading = false,
                    isPurchasing = false,
                    availabilityIssue = availabilityIssueForDisplay(billingResult.responseCode),
                    message = billingMessageForDisplay(
                        responseCode = billingResult.responseCode,
                        operation = BillingOperation.LOAD_PRODUCT,
                        hasKnownPrice = false
                    )
                )
                return@querySkuDetailsAsync
            }
            // Unlike the product details path, a match here sets message to null instead of
            // keeping the current one.
            uiState = uiState.copy(
                isLoading = false,
                productDetails = null,
                legacySkuDetails = skuDetails,
                formattedPrice = skuDetails?.price,
                availabilityIssue = if (skuDetails == null) {
                    PremiumUnlockAvailabilityIssue.PRODUCT_UNAVAILABLE
                } else {
                    null
                },
                message = if (skuDetails == null) {
                    appContext.getString(R.string.premium_unlock_product_unavailable)
                } else {
                    null
                }
            )
        }
    }

    /**
     * Reads the owned in-app purchases from the store. It runs at setup, on restore, after an OK
     * purchase update and after each successful acknowledgement.
     */
    private fun queryPurchases() {
        val client = billingClient ?: return
        logBillingEvent("query_purchases_requested")
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult, purchases ->
            logBillingEvent(
                "query_purchases_finished",
                billingResult,
                extra = "purchaseCount=${purchases.size} purchasedProducts=${purchaseSummary(purchases)}"
            )
            // A failed query leaves isUnlocked as it is, so an earlier unlock survives store
            // errors; only the flags, issue and message change.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                uiState = uiState.copy(
                    isLoading = false,
                    isPurchasing = false,
                    availabilityIssue = availabilityIssueForDisplay(billingResult.responseCode),
                    message = billingMessageForDisplay(
                        responseCode = billingResult.responseCode,
                        operation = BillingOperation.QUERY_PURCHASES,
                        hasKnownPrice = uiState.formattedPrice != null
                    )
                )
                return@queryPurchasesAsync
            }

            // handlePurchases is a suspend function and so needs a coroutine; launching it on the
            // main scope keeps its uiState writes on the main thread.
            scope.launch {
                handlePurchases(purchases)
            }
        }
    }

    /**
     * Decides the unlocked state from every purchase of the premium product, in this order: an
     * acknowledged PURCHASED entry unlocks; otherwise a PENDING entry shows pending; otherwise an
     * unacknowledged PURCHASED entry keeps loading; otherwise locked is stored. Example: a single
     * PURCHASED, unacknowledged entry makes shouldAcknowledge true. acknowledgePurchase runs,
     * uiState stays loading, and the acknowledgement callback queries again. That query finds the
     * entry acknowledged and unlocks.
     */
    private suspend fun handlePurchases(purchases: List<Purchase>) {
        // Captured before any write so that the final two branches can put back what earlier
        // callbacks set.
        val currentAvailabilityIssue = uiState.availabilityIssue
        val currentMessage = uiState.message
        // A purchase can list several products, and it counts here if any of them is the premium
        // id.
        val matchingPurchases = purchases.filter { purchase ->
            purchase.products.contains(PREMIUM_UNLOCK_PRODUCT_ID)
        }
        val hasUnlocked = matchingPurchases.any { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged
        }
        val shouldAcknowledge = matchingPurchases.any { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged
        }
        val hasPending = matchingPurchases.any { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PENDING
        }
        logBillingEvent(
            "handle_purchases",
            extra = "matchingCount=${matchingPurchases.size} acknowledgedUnlocked=$hasUnlocked awaitingAcknowledgement=$shouldAcknowledge pendingPurchase=$hasPending matchingProducts=${purchaseSummary(matchingPurchases)}"
        )

        // Acknowledgement is requested before the state is decided. Its success callback starts
        // another queryPurchases, which comes back here with fresh data.
        matchingPurchases.filter { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged
        }.forEach(::acknowledgePurchase)

        // Only acknowledged purchases unlock and store true, because Play refunds purchases that
        // are left unacknowledged.
        if (hasUnlocked) {
            persistUnlocked(true)
            uiState = uiState.copy(
                isUnlocked = true,
                isLoading = false,
                isPurchasing = false,
                availabilityIssue = null,
                message = appContext.getString(R.string.premium_unlock_active)
            )
            return
        }

        // A pending purchase stores nothing, so the saved flag keeps its last value.
        if (hasPending) {
            uiState = uiState.copy(
                isUnlocked = false,
                isLoading = false,
                isPurchasing = false,
                availabilityIssue = null,
                message = appContext.getString(R.string.premium_unlock_purchase_pending)
            )
            return
        }

        // The loading and purchasing flags stay on here. They are cleared when the acknowledgement
        // fails, or when the query it triggers finds the purchase acknowledged.
        if (shouldAcknowledge) {
            uiState = uiState.copy(
                isUnlocked = false,
                isLoading = true,
                isPurchasing = true,
                availabilityIssue = currentAvailabilityIssue,
                message = null
            )
            return
        }

        // Reached when no purchase matches, or when the matching entries are in other states such
        // as UNSPECIFIED. The saved flag becomes false, and the captured issue and message are put
        // back.
        persistUnlocked(false)
        uiState = uiState.copy(
            isUnlocked = false,
            isLoading = false,
            isPurchasing = false,
            availabilityIssue = currentAvailabilityIssue,
            message = currentMessage
        )
    }

    /**
     * Sends the acknowledgement for one purchase token. On success it queries again instead of
     * setting unlocked directly, so unlocking still goes through handlePurchases.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val client = billingClient ?: return
        logBillingEvent(
            "acknowledge_requested",
            extra = "tokenSuffix=${purchase.purchaseToken.takeLast(6)} product=${purchase.products.joinToString(",")}"
        )
        client.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        ) { billingResult ->
            logBillingEvent("acknowledge_finished", billingResult)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                queryPurchases()
            } else {
                uiState = uiState.copy(
                    isLoading = false,
                    isPurchasing = false,
                    availabilityIssue = availabilityIssueForDisplay(billingResult.responseCode),
                    message = billingMessageForDisplay(
                        responseCode = billingResult.responseCode,
                        operation = BillingOperation.ACKNOWLEDGE_PURCHASE,
                        hasKnownPrice = uiState.formattedPrice != null
                    )
                )
            }
        }
    }

    /**
     * Maps a response code to a UI availability category. Codes not listed here, such as
     * USER_CANCELED or DEVELOPER_ERROR, map to null, which means no issue.
     */
    private fun availabilityIssueFor(responseCode: Int): PremiumUnlockAvailabilityIssue? {
        return when (responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                PremiumUnlockAvailabilityIssue.STORE_UNAVAILABLE

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.NETWORK_ERROR ->
                PremiumUnlockAvailabilityIssue.STORE_DISCONNECTED

            // ITEM_UNAVAILABLE is read as the product not being offered in the user's region, with
            // a separate category when the locale points to China.
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                if (isLikelyChinaRegion()) {
                    PremiumUnlockAvailabilityIssue.REGION_UNAVAILABLE_CHINA
                } else {
                    PremiumUnlockAvailabilityIssue.REGION_UNAVAILABLE
                }

            else -> null
        }
    }

    /**
     * While the user is unlocked, store problems are hidden: this helper returns null, and so do
     * the other ForDisplay helpers.
     */
    private fun availabilityIssueForDisplay(responseCode: Int): PremiumUnlockAvailabilityIssue? {
        return if (uiState.isUnlocked) null else availabilityIssueFor(responseCode)
    }

    private fun availabilityIssueForDisconnectedDisplay(): PremiumUnlockAvailabilityIssue? {
        return if (uiState.isUnlocked) {
            null
        } else {
            PremiumUnlockAvailabilityIssue.STORE_DISCONNECTED
        }
    }

    /**
     * Reads the device default locale, not the store account region. Example: zh-Hans-CN matches
     * both on its country and on its tag, while zh-TW matches neither.
     */
    private fun isLikelyChinaRegion(): Boolean {
        val locale = Locale.getDefault()
        val country = locale.country.orEmpty()
        val languageTag = locale.toLanguageTag()
        return country.equals("CN", ignoreCase = true) || languageTag.endsWith("-CN", ignoreCase = true)
    }

    /**
     * Chooses the user-facing text for a failed operation. For BILLING_UNAVAILABLE or
     * FEATURE_NOT_SUPPORTED the wording depends on the operation: a LAUNCH_PURCHASE with a known
     * price gets the environment text, and one without a price gets the price-unavailable text.
     * All other codes give the same text for every operation.
     */
    private fun billingMessageFor(
        responseCode: Int,
        operation: BillingOperation,
        hasKnownPrice: Boolean
    ): String {
        return when (responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> when (operation) {
                BillingOperation.SETUP,
                BillingOperation.LOAD_PRODUCT -> appContext.getString(R.string.premium_unlock_price_unavailable)

                BillingOperation.LAUNCH_PURCHASE -> {
                    if (hasKnownPrice) {
                        appContext.getString(R.string.premium_unlock_purchase_environment_unavailable)
                    } else {
                        appContext.getString(R.string.premium_unlock_price_unavailable)
                    }
                }

                BillingOperation.QUERY_PURCHASES,
                BillingOperation.ACKNOWLEDGE_PURCHASE -> appContext.getString(R.string.premium_unlock_store_unavailable)
            }

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.NETWORK_ERROR ->
                appContext.getString(R.string.premium_unlock_store_disconnected)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                if (isLikelyChinaRegion()) {
                    appContext.getString(R.string.premium_unlock_region_unavailable_china)
                } else {
                    appContext.getString(R.string.premium_unlock_region_unavailable)
                }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                appContext.getString(R.string.premium_unlock_configuration_error)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                appContext.getString(R.string.premium_unlock_already_owned)
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                appContext.getString(R.string.premium_unlock_not_owned)
            else -> appContext.getString(R.string.premium_unlock_unknown_error)
        }
    }

    /**
     * Returns null while the user is unlocked, so a failure does not replace the active message
     * shown to an owner.
     */
    private fun billingMessageForDisplay(
        responseCode: Int,
        operation: BillingOperation,
        hasKnownPrice: Boolean
    ): String? {
        return if (uiState.isUnlocked) null else billingMessageFor(
            responseCode = responseCode,
            operation = operation,
            hasKnownPrice = hasKnownPrice
        )
    }

    private fun disconnectedMessageForDisplay(): String? {
        return if (uiState.isUnlocked) {
            null
        } else {
            appContext.getString(R.string.premium_unlock_store_disconnected)
        }
    }

    /**
     * apply writes to disk in the background. This stored value is what loadCachedUnlocked reads
     * back.
     */
    private fun persistUnlocked(unlocked: Boolean) {
        logBillingEvent("persist_unlocked", extra = "unlocked=$unlocked")
        prefs.edit().putBoolean(KEY_UNLOCKED, unlocked).apply()
    }

    /**
     * Writes one diagnostic line per billing event, plus a structured context map. Both record
     * uiState as it stands after the write that came just before the call. Free-text values pass
     * through sanitizeForLog so that each event stays on one line.
     */
    private fun logBillingEvent(
        stage: String,
        result: BillingResult? = null,
        extra: String? = null
    ) {
        val responseCode = result?.responseCode
        // A code missing from the responseCodeName table prints as UNKNOWN_ followed by the
        // number, with the number repeated in parentheses.
        val responseName = responseCode?.let(::responseCodeName)
        val line = buildString {
            append("stage=")
            append(stage)
            append(" package=")
            append(appContext.packageName)
            append(" installSource=")
            append(installSource)
            append(" playStore=")
            append(playStoreVersion)
            append(" gmsCore=")
            append(gmsCoreVersion)
            append(" productId=")
            append(PREMIUM_UNLOCK_PRODUCT_ID)
            append(" locale=")
            append(Locale.getDefault().toLanguageTag())
            if (responseCode != null) {
                append(" response=")
                append(responseName)
                append("(")
                append(responseCode)
                append(")")
            }
            // A blank debug message is left out of the line entirely instead of being printed as
            // none.
            result?.debugMessage?.takeIf { it.isNotBlank() }?.let { debugMessage ->
                append(" debug=")
                append(sanitizeForLog(debugMessage))
            }
            append(" billingAvailable=")
            append(uiState.isBillingAvailable)
            append(" loading=")
            append(uiState.isLoading)
            append(" unlocked=")
            append(uiState.isUnlocked)
            append(" complimentary=")
            append(uiState.isComplimentaryAccess)
            append(" hasProductDetails=")
            append(uiState.productDetails != null)
            append(" hasLegacySkuDetails=")
            append(uiState.legacySkuDetails != null)
            append(" price=")
            append(sanitizeForLog(uiState.formattedPrice))
            append(" issue=")
            append(uiState.availabilityIssue?.name ?: "none")
            append(" message=")
            append(sanitizeForLog(uiState.message))
            // extra is appended as given, after a single space.
            if (!extra.isNullOrBlank()) {
                append(' ')
                append(extra)
            }
        }
        FileLog.w(BILLING_LOG_TAG, line)
        // Unlike the line above, the context map holds the values without sanitizing them, and
        // null entries stay null.
        FileLog.updateContext(
            BILLING_CONTEXT_SECTION,
            mapOf(
                "stage" to stage,
                "responseCode" to responseCode?.toString(),
                "responseName" to responseName,
                "debugMessage" to result?.debugMessage,
                "packageName" to appContext.packageName,
                "installSource" to installSource,
                "playStoreVersion" to playStoreVersion,
                "gmsCoreVersion" to gmsCoreVersion,
                "productId" to PREMIUM_UNLOCK_PRODUCT_ID,
                "locale" to Locale.getDefault().toLanguageTag(),
                "formattedPrice" to uiState.formattedPrice,
                "hasLegacySkuDetails" to uiState.legacySkuDetails?.sku,
                "availabilityIssue" to uiState.availabilityIssue?.name,
                "uiMessage" to uiState.message,
                "extra" to extra
            )
        )
    }

    /**
     * Formats each purchase as products:state:ack. For example, one pending, unacknowledged
     * purchase of p1 and p2 gives [p1,p2:PENDING:ack=false], and an empty list gives [].
     */
    private fun purchaseSummary(purchases: List<Purchase>): String {
        if (purchases.isEmpty()) {
            return "[]"
        }
        return purchases.joinToString(prefix = "[", postfix = "]") { purchase ->
            val state = when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> "PURCHASED"
                Purchase.PurchaseState.PENDING -> "PENDING"
                Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED"
                else -> "UNKNOWN_${purchase.purchaseState}"
            }
            "${purchase.products.joinToString(",")}:${state}:ack=${purchase.isAcknowledged}"
        }
    }

    /**
     * Any exception from the package manager becomes null, and a null or blank result becomes
     * unknown, so a failed lookup cannot break construction.
     */
    private fun resolveInstallSource(): String {
        val installingPackage = runCatching {
            val packageManager = appContext.packageManager
            // getInstallSourceInfo exists from API 30 (R); older releases use the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(appContext.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(appContext.packageName)
            }
        }.getOrNull()
        return installingPackage.orEmpty().ifBlank { "unknown" }
    }

    /**
     * Returns versionName(versionCode) for an installed package; for example, a name X with code
     * 42 gives X(42). A null name prints as unknown, and a package that is not installed throws,
     * which gives missing.
     */
    private fun resolvePackageVersion(packageName: String): String {
        return runCatching {
            // TIRAMISU added the PackageInfoFlags overload and deprecated the form that takes int
            // flags.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(packageName, 0)
            }
            // longVersionCode exists from API 28 (P) and includes the major-version bits that
            // versionCode leaves out.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
            "${packageInfo.versionName ?: "unknown"}($versionCode)"
        }.getOrDefault("missing")
    }

    /**
     * Both kinds of line break become |, so a newline between a and b logs as a|b. A null, empty
     * or blank value logs as none.
     */
    private fun sanitizeForLog(value: String?): String {
        return value
            ?.replace('\n', '|')
            ?.replace('\r', '|')
            ?.ifBlank { "none" }
            ?: "none"
    }

    /**
     * Turns a response code into its constant name for the logs; any code not listed prints as
     * UNKNOWN_ followed by the number.
     */
    private fun responseCodeName(responseCode: Int): String {
        return when (responseCode) {
            // RESPONSE_CODE_SERVICE_TIMEOUT is a local constant, not a BillingResponseCode field,
            // so it gets its own label here.
            RESPONSE_CODE_SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
            BillingClient.BillingResponseCode.OK -> "OK"
            BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
            BillingClient.BillingResponseCode.ERROR -> "ERROR"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
            BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
            else -> "UNKNOWN_$responseCode"
        }
    }

    /**
     * PREFS_NAME and KEY_UNLOCKED are shared by persistUnlocked and loadCachedUnlocked. Changing
     * either one makes previously stored unlocks unreadable.
     */
    private companion object {
        const val PREFS_NAME = "premium_unlock"
        const val KEY_UNLOCKED = "premium_unlock_active"
        const val BILLING_LOG_TAG = "PremiumUnlockBilling"
        const val BILLING_CONTEXT_SECTION = "premiumUnlockBilling"
        const val RESPONSE_CODE_SERVICE_TIMEOUT = -3

        /**
         * Reads the stored flag without creating a manager or touching billing. It returns false
         * when nothing has been stored yet.
         */
        fun loadCachedUnlocked(context: Context): Boolean {
            return context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_UNLOCKED, false)
        }
    }
}
