// Stand-in for the subscription parse server that IAPHelper.parseSubsToken posts to, since it can't
// be had here: the JDK's HttpServer on loopback. For a POST of {packageName, token} it answers
// {productId, planId, offerId, expire, expired} from the purchase that the billing stand-in made for
// that token; an unknown token gets 404.
package com.evriro.iapsvr

import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object ParseServer {
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** Starts the server on a free loopback port and gives the URL to set as IAPHelper.parseUrl. */
    @JvmStatic
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/iap-svr/parse") { exchange ->
            val token = Gson().fromJson(InputStreamReader(exchange.requestBody), JsonObject::class.java)["token"].asString
            val purchase = BillingClient.purchases.firstOrNull { it.purchaseToken == token }
            val offer = purchase?.offer
            if (offer == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                // The plan's billing period is the offer's last pricing phase.
                val period = Period.parse(offer.pricingPhases.pricingPhaseList.last().billingPeriod)
                val expire = Instant.ofEpochMilli(purchase.purchaseTime).atOffset(ZoneOffset.UTC).plus(period)
                val body = Gson().toJson(mapOf(
                    "productId" to purchase.products[0],
                    "planId" to offer.basePlanId,
                    "offerId" to (offer.offerId ?: ""),
                    "expire" to format.format(expire),
                    "expired" to expire.toInstant().isBefore(Instant.now())
                )).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        return "http://${server.address.hostString}:${server.address.port}/iap-svr/parse"
    }
}
