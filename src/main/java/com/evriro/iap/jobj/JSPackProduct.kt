package com.evriro.iap.jobj

import com.evriro.iap.KaleIAP
import kotlin.math.floor
import kotlin.math.max

class JSPackProduct( // js端公开的多商品组合类型，根据已购信息自适应tier的变化，类似儿童买牙膏。
    val id: String,
    val pidPrefix: String,// 可以用户下发的获取产品的具体id
    val tier: Int,
    // 都是一次性商品。
    val items: List<String>
) {

    /**
     * Must run after the origin products are loaded; pids holds one id per tier from the lowest
     * item tier up to the pack tier, e.g. tiers 2..5 give prefix+2 through prefix+5.
     */
    fun doInit() {
        minTier = tier
        for (a in items) {
            if (minTier > KaleIAP.getInstance().getOriginProduct(a).tier) minTier = KaleIAP.getInstance().getOriginProduct(a).tier
        }
        curTier = tier
        for (a in minTier..tier) {
            pids.add(pidPrefix + a)
        }
    }

    var curTier = 0
    var minTier = 0
    var products = mutableMapOf<Int, JSOneTimeProduct>()
    var pids = mutableListOf<String>()

    /**
     * Throws if no product was added for curTier, so every tier in minTier..tier needs an
     * addProduct call.
     */
    val product: JSOneTimeProduct
        get() = products[curTier]!!


    fun addProduct(product: JSOneTimeProduct) {
        // The tier is the text after the last "_tier"; a pid without it or with a non-numeric tail
        // throws.
        val lastIndex = product.pid.lastIndexOf("_tier") + 5
        val sub = product.pid.substring(lastIndex)
        val subInt = sub.toInt()

        println("pack add product ${product.pid} $subInt")
        products[subInt] = product
    }

    var bought = false

    fun onProductBought(cid: String) {
        if (bought) return
        if (!items.contains(cid)) return
    }

    /**
     * Once every item is bought the pack is marked bought; a single unbought item sets the tier to
     * that item's tier.
     */
    fun refresh() {
        if (bought) return
        var newOne = 99999
        var bought2 =  mutableListOf<Int>()
        var unbought = mutableListOf<Int>()
        var boughtCombat = 0
        var totalCombat = 0
        for (a in items) {
            val t = KaleIAP.getInstance().getOriginProduct(a).tier
            bought2.add(t)
            boughtCombat += t
            println("check $a")
            val op = KaleIAP.getInstance().getOneTimeProductById(a)
            if (!op.bought) {
                unbought.add(t)
                totalCombat += t
                newOne = kotlin.math.min(newOne, t)
            }
        }
        if (unbought.size == 0) {
            bought = true
            product.bought = true
            KaleIAP.getInstance().web.onProductChanged(product)
        }
        else if (unbought.size == 1) {
            if (curTier != unbought[0]) {
                curTier = unbought[0]
                KaleIAP.getInstance().web.onProductChanged(product)
            }
        }
        else {
            // Nothing bought yet, so the tier stays as it is.
            if (bought2.size == unbought.size) return
            // 存在数值差，新tier从最低的未购买开始。并且根据已购改进溢出
            var tier = newOne
            val s2  = newOne * 1.0 /this.tier
            val s = unbought.size * 1.0 / bought2.size
            val s3  = totalCombat*1.0/boughtCombat
            val max = max(s  , s3)
            // Worked example: pack tier 10, lowest unbought 4, 2 of 4 items unbought → addTo = 4 +
            // 6 * max(0.4, 0.5, tier ratio), floored and capped at the pack tier.
            var addTo = newOne + (this.tier - newOne) * max(s2  , max)
            var newTier = floor(addTo).toInt()
            if (newTier > this.tier) {
                newTier = this.tier
            }
            if (newTier >= newOne) {
                tier = newTier
            }
            if (curTier != tier) {
                curTier = tier
                println("change tier to $curTier")
                KaleIAP.getInstance().web.onProductChanged(product)
            }
        }

    }

    fun onBought() {
        if (bought) return
        bought = true
        products[curTier]!!.bought = true
    }
}
