/*
 * Models a bundle of one-time items whose offered tier drops as its items are bought. doInit must
 * run first: it finds the lowest item tier and builds one pid per tier from there up to the pack
 * tier. addProduct files each loaded product under the tier parsed from its pid. refresh then
 * recomputes curTier from the unbought items and sends the current product to the web side when it
 * changes.
 */
package com.evriro.iap.jobj

import com.evriro.iap.KaleIAP
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class JSPackProduct( // js端公开的多商品组合类型，根据已购信息自适应tier的变化，类似儿童买牙膏。
    val id: String,
    val pidPrefix: String,// 可以用户下发的获取产品的具体id
    val tier: Int,
    // 都是一次性商品。
    val items: List<String>
) {

    fun doInit() {
        minTier = tier
        for (itemId in items) {
            if (minTier > KaleIAP.getInstance().getOriginProduct(itemId).tier) minTier = KaleIAP.getInstance().getOriginProduct(itemId).tier
        }
        curTier = tier
        // Example: prefix "pack_tier", lowest item tier 2 and pack tier 4 give pack_tier2,
        // pack_tier3 and pack_tier4.
        for (a in minTier..tier) {
            pids.add(pidPrefix + a)
        }
    }

    var curTier = 0
    var minTier = 0
    var products = mutableMapOf<Int, JSOneTimeProduct>()
    var pids = mutableListOf<String>()

    /**
     * Throws NullPointerException when no product was added for curTier.
     */
    val product: JSOneTimeProduct
        get() = products[curTier]!!


    fun addProduct(product: JSOneTimeProduct) {
        // The tier is the text after the last "_tier", so "pack_tier3" gives 3; toInt throws
        // NumberFormatException if that text is not an integer.
        val tierStart = product.pid.lastIndexOf("_tier") + 5
        val tierText = product.pid.substring(tierStart)
        val productTier = tierText.toInt()

        println("pack add product ${product.pid} $productTier")
        products[productTier] = product
    }

    var bought = false

    fun onProductBought(cid: String) {
        if (bought) return
        if (!items.contains(cid)) return
    }

    fun refresh() {
        if (bought) return
        var lowestUnboughtTier = 99999
        var itemTiers =  mutableListOf<Int>()
        var unboughtTiers = mutableListOf<Int>()
        var tierSum = 0
        var unboughtTierSum = 0
        for (itemId in items) {
            val t = KaleIAP.getInstance().getOriginProduct(itemId).tier
            itemTiers.add(t)
            tierSum += t
            println("check $itemId")
            val op = KaleIAP.getInstance().getOneTimeProductById(itemId)
            if (!op.bought) {
                unboughtTiers.add(t)
                unboughtTierSum += t
                lowestUnboughtTier = min(lowestUnboughtTier, t)
            }
        }
        // Every item is bought, so the pack is marked bought, and refresh and onBought return
        // early from then on.
        if (unboughtTiers.size == 0) {
            bought = true
            product.bought = true
            KaleIAP.getInstance().web.onProductChanged(product)
        }
        else if (unboughtTiers.size == 1) {
            if (curTier != unboughtTiers[0]) {
                curTier = unboughtTiers[0]
                KaleIAP.getInstance().web.onProductChanged(product)
            }
        }
        else {
            // Nothing is bought yet, so curTier keeps its current value.
            if (itemTiers.size == unboughtTiers.size) return
            // 存在数值差，新tier从最低的未购买开始。并且根据已购改进溢出
            var tier = lowestUnboughtTier
            val lowestTierRatio  = lowestUnboughtTier * 1.0 /this.tier
            val unboughtCountRatio = unboughtTiers.size * 1.0 / itemTiers.size
            val unboughtTierSumRatio  = unboughtTierSum*1.0/tierSum
            val maxRatio = max(unboughtCountRatio  , unboughtTierSumRatio)
            // Example: pack tier 10, items at tiers 2, 3 and 5, with 5 bought. Lowest unbought is
            // 2, the ratios are 0.2, 2/3 and 0.5, and addTo = 2 + 8 × 2/3 ≈ 7.33, so newTier is 7.
            var addTo = lowestUnboughtTier + (this.tier - lowestUnboughtTier) * max(lowestTierRatio  , maxRatio)
            var newTier = floor(addTo).toInt()
            if (newTier > this.tier) {
                newTier = this.tier
            }
            // If an item's tier is above the pack tier, the clamp leaves newTier below
            // lowestUnboughtTier, and the lowest unbought tier is kept.
            if (newTier >= lowestUnboughtTier) {
                tier = newTier
            }
            if (curTier != tier) {
                curTier = tier
                println("change tier to $curTier")
                KaleIAP.getInstance().web.onProductChanged(product)
            }
        }

    }

    /**
     * Marks the pack and its current-tier product as bought without notifying the web side.
     */
    fun onBought() {
        if (bought) return
        bought = true
        products[curTier]!!.bought = true
    }
}
