/*
 * Carries the product, plan and offer ids, the expiry text and an expired flag.
 */
package com.evriro.iap.jobj

class SvrParseTokenResp(
    val productId: String,
    val planId: String,
    val offerId: String,
    val expire: String,
    val expired: Boolean
)
