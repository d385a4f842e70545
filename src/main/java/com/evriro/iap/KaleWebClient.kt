/*
 * Exposes methods to page JavaScript. quit and reload go back to the owning KaleIapWeb, which
 * moves its work onto the UI thread. Products, purchases and event logging go to shared
 * singletons.
 */
package com.evriro.iap

import android.webkit.JavascriptInterface

class KaleWebClient(private val web: KaleIapWeb) {
    @JavascriptInterface
    fun quit() {
        web.quit();
    }

    @JavascriptInterface
    fun reload() {
        web.reload();
    }

    @JavascriptInterface
    fun loadProducts(): String {
        // The returned string goes straight back to the calling JavaScript as the return value.
        return IAPHelper.getInstance().getProducts();
    }

    @JavascriptInterface
    fun buy(productId: String) {
        IAPHelper.getInstance().doPurchase(productId);
    }

    @JavascriptInterface
    fun logEvent(message: String) {
        KaleIAP.getInstance().getClient().LogEvent(message);
    }
}
