/*
 * Holds a product's period, unit, current and original price, and subscribed flag.
 */
package com.evriro.iap.jobj

class JSProduct( // js端公开的商品数据结构
    val id: String,
    val period: String,
    val unit: Int,
    val curPrice: String,
    val originPrice: String
) {
    var subscribed = false
}
