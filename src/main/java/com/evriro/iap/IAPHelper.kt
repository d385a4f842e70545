/*
 * Wraps the Play Billing client so that products can be queried, bought and acknowledged, and
 * reports each step to KaleIAP. After init creates the billing client, queryProducts fetches
 * product details, which fill the shared productDictionary, tokenDict and jsProducts, and then
 * calls queryPurchases. Both the purchase history and new purchases pass through handlePurchase,
 * which acknowledges them, posts subscription tokens to parseUrl and reports one-time product ids.
 * Before each billing call, connect waits until the client is ready; connectState records whether
 * a connection attempt is under way. Calls run in GlobalScope coroutines, so results come back
 * through KaleIAP callbacks rather than return values.
 */
package com.evriro.iap

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.google.gson.Gson
import com.evriro.iap.jobj.JSProduct
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Used as one shared object through getInstance, so the product and token tables filled by
 * queryProducts are still there when doPurchase needs them.
 */
class IAPHelper {
    /**
     * Subscription offers in the form sent by getProducts; entries are appended on each query and
     * nothing here removes them.
     */
    private val jsProducts = mutableListOf<JSProduct>()
    /**
     * Product details keyed by product id; doPurchase needs an entry here before it can start a
     * billing flow.
     */
    private val productDictionary = mutableMapOf<String, ProductDetails>()

    /**
     * Counts OK history responses from the two queries made by queryPurchases.
     */
    private var historyCheckCount = 0

    /**
     * Set to true by doPurchase(String); nothing in this class resets it.
     */
    var userTrigger = false

    /** Where parseSubsToken posts a subscription's token. */
    var parseUrl = "https://assets.iap-service.example/iap-svr/parse"

    private var ready = false
    /**
     * 1 while a startConnection call is waiting for its result, 0 after an OK setup, -1 after the
     * service disconnects; connect and connectInternal start a new attempt only when it is not 1.
     */
    private var connectState = 0
    /**
     * Offer tokens keyed by offer id, or by base plan id when the offer has none. Keys are not
     * tied to a product id, so the same id under two products keeps the last token written.
     */
    private val tokenDict = mutableMapOf<String, String>()
    private val curIds = mutableListOf<String>()

    internal val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { result ->
        println("ack result $result")
    }

    private lateinit var activity : Activity

    /**
     * Receives purchases made through launchBillingFlow; only an OK result with a non-null list is
     * handled.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            println("purchase updated ${billingResult.responseCode} ${purchases?.size}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                GlobalScope.launch {
                    handlePurchase(purchases, true)
                }
            }
        }

    /**
     * Called once by each of the two queryPurchasesAsync calls; onIAPReady fires on the second OK
     * response and again on every OK response after that.
     */
    private val purchaseResponseListener = PurchasesResponseListener {
            billingResult, purchases ->
        println("purchase response ${billingResult.responseCode} ${purchases.size}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            GlobalScope.launch { handlePurchase(purchases, false) }
            historyCheckCount ++
            // both the one-time and the subscription history have been checked
            if (historyCheckCount >= 2) {
                println("call ready")
                KaleIAP.getInstance().onIAPReady()
            }
        }
    }

    /**
     * Must run before any other method, since all of them dereference billingClient with !!. A
     * second call replaces the activity but keeps the first client.
     */
    fun init(activity: Activity) {
        this.activity = activity
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.applicationContext)
                .setListener(purchasesUpdatedListener).enablePendingPurchases()
                .build()
        }
    }

    /**
     * Waits for a ready connection first. Acknowledgement results arrive through
     * acknowledgePurchaseResponseListener, not as the value of the block.
     */
    internal suspend fun handlePurchase(purchases: List<Purchase>, notify: Boolean) {
        curIds.clear()

        val fullIds = mutableListOf<String>()

        withContext(Dispatchers.IO) {
            connect()
        }

        for (p in purchases) {
            println("handle purchase ${p.products} ${p.purchaseToken}")

            // This returns from the whole call, so purchases later in the list are not handled and
            // onProductsBought is not called for ids already collected.
            if (p.purchaseState != Purchase.PurchaseState.PURCHASED) {
                return
            }

            if (!p.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken)
                val ackPurchaseResult = withContext(Dispatchers.IO) {
                    billingClient!!.acknowledgePurchase(params.build(), acknowledgePurchaseResponseListener)
                }
                println("ack result $ackPurchaseResult")
            }

            for (id in p.products) {
                println("contain pid $id")
                // The test ignores case, e.g. "gold.SUBS" counts as a subscription: its token goes
                // to the server, and the id is left out of fullIds.
                if (id.contains(".subs", true)) {
                    parseSubsToken(p.purchaseToken)
                    continue
                }
                fullIds.add(id)
            }
        }
        if (fullIds.isNotEmpty()) {
            KaleIAP.getInstance().onProductsBought(fullIds)
        }
    }

    /**
     * Posts {"packageName":…, "token":…} as JSON and hands a successful response body to
     * KaleIAP.parseSubs. The call is asynchronous, so callbacks run on an OkHttp thread, and
     * handlePurchase does not wait for them. Each call builds its own client with 15-second
     * timeouts.
     */
    private fun parseSubsToken(token: String) {
        val params = mutableMapOf<String, String>()
        val packageName = activity.getPackageName()
        params.put("packageName", packageName)
        params.put("token", token)

        val jsonString = Gson().toJson(params)

        val requestBody: RequestBody = jsonString.toRequestBody("application/json".toMediaType())

        val client = OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(15))
                .readTimeout(Duration.ofSeconds(15))
                .writeTimeout(Duration.ofSeconds(15))
                .retryOnConnectionFailure(true)
                .build()
        val request = Request.Builder()
                .url(parseUrl)
                .post(requestBody)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("parse subs token failed ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    println("parse subs token ${it.code}")
                    if (it.isSuccessful) KaleIAP.getInstance().parseSubs(it.body!!.string())
                }
            }
        })
    }

    /**
     * Created once by init; stays null until then.
     */
    internal var billingClient: BillingClient? = null

    /**
     * Checks every 3 seconds and returns only once the client reports ready; a new attempt starts
     * only when none is under way.
     */
    private suspend fun connect() {
        while (true) {
            if (!billingClient!!.isReady) {
                if (connectState != 1)
                    connectInternal()
            } else {
                break
            }
            delay(3000)
        }
    }

    private fun connectInternal() {
        // A setup result other than OK leaves connectState at 1, so the waiting loop in connect
        // starts no further attempts.
        if (!billingClient!!.isReady && connectState != 1) {
            connectState = 1
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        connectState = 0
                    }
                    println("billing client connected ${billingResult.responseCode}")
                }

                override fun onBillingServiceDisconnected() {
                    connectState = -1
                    println("billing client disconnected")
                }
            })
        }
    }

    /**
     * Builds {"subs":<jsProducts>,"onetime":<KaleIAP one-time list>} by string concatenation, so
     * both parts must already be valid JSON.
     */
    fun getProducts(): String {
        return "{" +
                "\"subs\":" + getSubsProducts() + "," +
                "\"onetime\":" + getOneTimeProducts() + "}"
    }

    private fun getSubsProducts(): String {
        return Gson().toJson(jsProducts)
    }

    private fun getOneTimeProducts(): String {
        return Gson().toJson(KaleIAP.getInstance().getOneTimeProducts())
    }

    /**
     * Takes the first number in the text, e.g. "US$4.99" gives 4.99, and gives 0 when the text has
     * no digits.
     */
    private fun getPrice(formattedPrice: String): Number {
        val regex = "\\d+(\\.\\d+)?".toRegex()
        val matchResult = regex.find(formattedPrice)

        return matchResult?.value?.toDouble() ?: 0
    }

    /**
     * Both queries share purchaseResponseListener, which counts their responses to decide when the
     * helper is ready.
     */
    internal suspend fun queryPurchases() {
        // query one time purchase

        val paramsInApp = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
        billingClient!!.queryPurchasesAsync(paramsInApp.build(), purchaseResponseListener)

        // query subs
        val paramsSubs = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
        billingClient!!.queryPurchasesAsync(paramsSubs.build(), purchaseResponseListener)
    }

    /**
     * Values equal to INAPP go to the one-time query, and any other value is taken as a
     * subscription. The two queries run one after the other in a single coroutine, and
     * queryPurchases follows both.
     */
    fun queryProducts(dict: Map<String, String>) {
        val oneTimeInfo = mutableMapOf<String, String>()
        val subsInfo = mutableMapOf<String, String>()
        var hasOnetime = false
        var hasSubs = false

        for (item in dict) {
            if (item.value == BillingClient.ProductType.INAPP) {
                oneTimeInfo[item.key] = item.value
                hasOnetime = true
            } else {
                subsInfo[item.key] = item.value
                hasSubs = true
            }
        }

        GlobalScope.launch {
            if (hasOnetime) {
                queryProductsInternal(oneTimeInfo)
            }
            if (hasSubs) {
                queryProductsInternal(subsInfo)
            }
            queryPurchases()
        }
    }

    /**
     * For each product it returned, stores the details, notifies KaleIAP, and for subscriptions
     * records one JSProduct and one offer token per offer.
     */
    internal suspend fun queryProductsInternal(dict: Map<String, String>) {
        withContext(Dispatchers.IO) {
            connect()
        }

        println(billingClient!!.isReady)

        val list = mutableListOf<QueryProductDetailsParams.Product>()
        for (item in dict) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(item.key).setProductType(item.value).build())
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    list
                )
                .build()

        val productsDetailsResult = withContext(Dispatchers.IO) {
            billingClient!!.queryProductDetails(queryProductDetailsParams)
        }

        println("get resp ${ productsDetailsResult.billingResult.responseCode }")

        if (productsDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
            productsDetailsResult.productDetailsList?.forEach() {
                productDetails->println("product ${productDetails.productId} ${productDetails.name} ")
                productDictionary[productDetails.productId] = productDetails
                KaleIAP.getInstance().onProductQueried(productDetails)

                productDetails.subscriptionOfferDetails?.forEach()
                { offerDetail ->
                    val phase = offerDetail.pricingPhases.pricingPhaseList.first()
                    println("offer ${offerDetail.offerId}  ${offerDetail.basePlanId} ${phase.billingPeriod}, ${phase.billingCycleCount} ${phase.formattedPrice} ${offerDetail.pricingPhases.pricingPhaseList.last().formattedPrice}")

                    if (offerDetail.offerId != null) {
                        tokenDict[offerDetail.offerId!!] = offerDetail.offerToken
                        // With an offer, the last phase gives the displayed price, e.g. a free
                        // first phase followed by "$4.99" yields the id "gold#trial", first price
                        // "Free" and price "$4.99".
                        val price = offerDetail.pricingPhases.pricingPhaseList.last().formattedPrice
                        jsProducts.add(
                            JSProduct(
                                productDetails.productId + "#" + offerDetail.offerId,
                                phase.billingPeriod,
                                phase.billingCycleCount,
                                phase.formattedPrice,
                                price
                            )
                        )
                    }
                    else {
                        // A base plan without an offer uses its first phase price for both price
                        // fields, and its id becomes productId#basePlanId.
                        tokenDict[offerDetail.basePlanId] = offerDetail.offerToken
                        jsProducts.add(
                            JSProduct(
                                productDetails.productId + "#" + offerDetail.basePlanId,
                                phase.billingPeriod,
                                phase.billingCycleCount,
                                phase.formattedPrice,
                                phase.formattedPrice
                            )
                        )
                    }
                }
            }
            // Called only after an OK response, once every product in this batch has been stored.
            KaleIAP.getInstance().onProductsQueried()
        } else {
            println("Can not load products ${productsDetailsResult.billingResult.responseCode} ${ productsDetailsResult.billingResult.debugMessage}")
        }
    }

    /**
     * In debug mode this reports the product as bought after 5 seconds without contacting billing.
     */
    private suspend fun doFake(productId: String, offerId: String?) {
        delay(5000)
        KaleIAP.getInstance().onProductsBought( arrayListOf(productId))
    }

    private suspend fun doPurchase(productId: String, offerId: String?) {
        if (KaleIAP.getInstance().isDebug) {
            doFake(productId, offerId)
            return
        }
        // -999 reports a product that no earlier queryProducts call returned.
        if (!productDictionary.containsKey(productId)) {
            KaleIAP.getInstance().web.onPurchaseFailed(-999)
            return
        }

        println("try purchase $productId $offerId")

        withContext(Dispatchers.IO) {
            connect()
        }

        val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDictionary[productId]!!)

        // The offer id must be a key that queryProductsInternal put into tokenDict, otherwise !!
        // throws.
        if (offerId != null) builder.setOfferToken(tokenDict[offerId]!!)

        val list = listOf(builder.build())

        val billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(list)
                        .build()

        val result = billingClient!!.launchBillingFlow(activity, billingFlowParams)
        println("billing result ${result.responseCode}")
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            println("user cancelled")
        }
        // Reports only whether the billing flow launched, including cancellation codes; the
        // purchase itself arrives later through purchasesUpdatedListener.
        KaleIAP.getInstance().web.onPurchaseComplete(result.responseCode)
    }

    fun doPurchase(productId: String) {
        userTrigger = true
        // Splits ids built by queryProductsInternal, e.g. "gold#monthly" gives product "gold" and
        // offer "monthly"; a plain "coins" gives no offer, and any part after a second "#" is
        // ignored.
        val strs = productId.split("#")
        GlobalScope.launch {
            doPurchase(strs[0], if (strs.size == 1) null else strs[1])
        }
    }

    companion object {
        private var _instance: IAPHelper? = null

        /**
         * Creates the helper on first use; later calls return that same object.
         */
        fun getInstance(): IAPHelper {
            if (_instance == null) {
                _instance = IAPHelper()
            }
            return _instance!!
        }
    }
}
