// Stand-in for Google Play's billing client (com.android.billingclient.api), since these machines
// have no Google Play: a plain in-memory store with only the members this project calls. Its
// catalog is what its caller puts in. It answers unpaid: a billing flow is USER_CANCELED unless a
// test's own call has set payNextFlow.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    /**
     * Ready at once, and the listener runs before this returns; Play billing connects
     * asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK),
            purchases.filter { it.details.productType == params.productType })
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Unpaid, this returns USER_CANCELED and never calls the listener; Play billing returns OK
        // for a launched flow and reports the cancel through onPurchasesUpdated.
        if (!payNextFlow) return BillingResult(BillingResponseCode.USER_CANCELED)
        payNextFlow = false
        val item = params.productDetailsParamsList.first()
        val offer = item.productDetails.subscriptionOfferDetails?.firstOrNull { it.offerToken == item.offerToken }
        val purchase = Purchase(item.productDetails, offer, UUID.randomUUID().toString(), System.currentTimeMillis())
        purchases.add(purchase)
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        /** The products the store lists, as the device's store would have them. */
        @JvmField val catalog = mutableListOf<ProductDetails>()

        /** Every purchase the store has made, newest last. */
        @JvmField val purchases = mutableListOf<Purchase>()

        /** Set only by a test's own call: the next billing flow pays. */
        @JvmField var payNextFlow = false

        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}

/** Answers the catalog entries asked for, by id and type. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    BillingClient.catalog.filter { d -> params.productList.any { it.productId == d.productId && it.productType == d.productType } })

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
