/*
 * Holds a one-time product's shown price, amount and currency, which update overwrites in place,
 * plus a bought flag.
 */
package com.evriro.iap.jobj

class JSOneTimeProduct( // js端公开的消耗品一次购数据结构
    val id: String,
    val pid: String,
    public var formattedPrice: String,
    public var priceAmount: Long,
    public var currency: String,
    val tier: Int
)
{
    var bought = false
    fun update(price:String, priceAmount: Long, currency:String)
    {
        this.formattedPrice = price
        this.priceAmount = priceAmount
        this.currency = currency
    }
}
