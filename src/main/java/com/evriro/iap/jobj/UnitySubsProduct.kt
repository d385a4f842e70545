/*
 * Tracks a subscription's expiry along with four plan entries keyed Monthly, Weekly, Quarterly and
 * Yearly. changeExpire stores the new state and clears the cached Date. check parses the expire
 * text once, as UTC, and sets expired when that moment has passed.
 */
package com.evriro.iap.jobj

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UnitySubsProduct(val id: String) {

    private var expireDate: Date? = null  // 缓存一下

    /**
     * Starts true, so check does nothing until changeExpire sets it false.
     */
    var expired = true
    var expire = ""
    var plans = mutableMapOf<String, UnityProduct>()

    init {
        plans["Monthly"] = UnityProduct(id, "...", "...", false)
        plans["Weekly"] = UnityProduct(id, "...", "...", false)
        plans["Quarterly"] = UnityProduct(id, "...", "...", false)
        plans["Yearly"] = UnityProduct(id, "...", "...", false)
    }

    /**
     * Clears the cached expireDate, so check() compares against the new date.
     */
    fun changeExpire(expired: Boolean, expire: String) {
        this.expired = expired
        this.expire = expire
        expireDate = null
    }

    @Throws(ParseException::class)
    fun check() {
        // An empty expire skips parsing, and malformed text throws ParseException.
        if (!expired && expire.isNotEmpty()) {
            if (expireDate == null) expireDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(expire)
            // Here expired only moves from false to true; only changeExpire can reset it.
            if (expireDate!!.before(Date())) {
                expired = true
            }
        }
    }
}
