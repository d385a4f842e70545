// Stand-in for Google Play billing's product, purchase and parameter classes: plain values with
// only the members this project calls (see BillingClient.kt).
package com.android.billingclient.api

import java.util.UUID

class ProductDetails(
    val productId: String,
    val productType: String,
    val name: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

    /** A base plan (offerId null) or an offer on it; the last pricing phase is the plan's own. */
    class SubscriptionOfferDetails(val basePlanId: String, val offerId: String?, val pricingPhases: PricingPhases) {
        val offerToken = UUID.randomUUID().toString()
    }

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val formattedPrice: String, val billingPeriod: String, val billingCycleCount: Int)
}

/** A purchase of one product; offer is the subscription offer bought, null for one-time products. */
class Purchase(
    val details: ProductDetails,
    val offer: ProductDetails.SubscriptionOfferDetails?,
    val purchaseToken: String,
    val purchaseTime: Long
) {
    val products = listOf(details.productId)
    /**
     * Always PURCHASED here; Play billing can also give PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
    }
}

// Each parameter class is its own builder: newBuilder() makes one, the setters fill it, build() hands
// it over.
class QueryProductDetailsParams private constructor() {
    var productList = listOf<Product>()
        private set
    fun setProductList(productList: List<Product>) = apply { this.productList = productList }
    fun build() = this

    class Product private constructor() {
        var productId = ""
            private set
        var productType = ""
            private set
        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = this

        companion object {
            @JvmStatic fun newBuilder() = Product()
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = QueryProductDetailsParams()
    }
}

class QueryPurchasesParams private constructor() {
    var productType = ""
        private set
    fun setProductType(productType: String) = apply { this.productType = productType }
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = QueryPurchasesParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    var purchaseToken = ""
        private set
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class BillingFlowParams private constructor() {
    var productDetailsParamsList = listOf<ProductDetailsParams>()
        private set
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
    fun build() = this

    class ProductDetailsParams private constructor() {
        lateinit var productDetails: ProductDetails
            private set
        var offerToken: String? = null
            private set
        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
        fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
        fun build() = this

        companion object {
            @JvmStatic fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = BillingFlowParams()
    }
}
