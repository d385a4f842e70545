/*
 * Holds a product's live prices, bought flag and expiry; changePrice sets both prices to one
 * value.
 */
package com.evriro.iap.jobj

class UnityProduct( // 一直在更新的实时的信息
    val id: String,
    var price: String,
    var originalPrice: String,
    var bought: Boolean
) {
    var expire: Long = 0

    fun changePrice(price: String) {
        this.price = price
        this.originalPrice = price
    }
}
