/*
 * Hosts a purchase web page in a WebView that init inflates once, show lays over the activity's
 * content and quit removes again. The page calls native code through a bridge object registered as
 * "kaleIAPAndroid". Native purchase events go back to the page by evaluating functions on its
 * callJS object, and only while the view is attached. show, reload and both error callbacks share
 * pageLoaded and curPageUrl: a main-page failure clears pageLoaded and loads a bundled error page,
 * so the next show loads the full URL again. init must run first, because it sets every lateinit
 * field.
 */
package com.evriro.iap

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.google.gson.Gson
import com.evriro.R
import com.evriro.iap.jobj.JSOneTimeProduct

class KaleIapWeb {
    private lateinit var activity: Activity

    private lateinit var rootView: View
    private lateinit var webView: WebView
    private lateinit var loadingBar: ProgressBar
    /**
     * Set to true as soon as show starts a load, before the page has finished. Errors and reload
     * clear it, so the next show loads curPageUrl in full instead of sending changePage.
     */
    private var pageLoaded: Boolean = false
    /**
     * Holds the last URL built by show, and stays empty until then. reload loads it again, and
     * onReceivedHttpError compares against it.
     */
    private var curPageUrl: String = ""

    fun init(activity: Activity) {
        this.activity = activity;
        // Inflated with no parent, so show can attach it later through addContentView and quit can
        // detach it.
        rootView = activity.getLayoutInflater().inflate(R.layout.kaleiap_web, null)
        webView = rootView.findViewById<WebView>(R.id.kaleiap_web);
        loadingBar = rootView.findViewById(R.id.kaleiap_web_loading)
        webView.settings.javaScriptEnabled = true;
        webView.settings.allowContentAccess = true;
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                println("web page error " + error!!.description + " " + error.errorCode)
                // Only a failure of the main page swaps in the error page.
                if (request?.isForMainFrame == false) return
                pageLoaded = false;
                activity.runOnUiThread {
                    webView.loadUrl("file:///android_asset/iap_web_err.html");
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                println("http Error " + errorResponse!!.statusCode + " " + request!!.url);
                // Only an HTTP error for the exact page URL swaps in the error page. A failing
                // sub-resource such as an image or script is only logged.
                if (request.url.toString() != curPageUrl) return
                pageLoaded = false
                activity.runOnUiThread {
                    webView.loadUrl("file:///android_asset/iap_web_err.html");
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Anything outside the trusted https hosts is opened externally
                if (request != null && ((request.url.host != "uc.studio.example" && request.url.host != "cp.partner.example") || request.url.scheme != "https")) {
                    // For example, an http link to any host, or an https link to a host not in the
                    // list above, is handed to the system as ACTION_VIEW. Returning true keeps the
                    // WebView from loading it.
                    val intent = Intent(Intent.ACTION_VIEW, request.getUrl())
                    try {
                        view?.getContext()?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No installed app opens the link; the page stays as it is.
                    }
                    return true;
                }
                // https links to the listed hosts fall through to the default handling, so the
                // WebView loads them itself.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {

                super.onPageFinished(view, url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsAlert(view, url, message, result)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar is hidden once progress passes 90, and nothing in this class makes it
                // visible again.
                if (newProgress > 90) {
                    if (loadingBar.visibility != View.GONE) loadingBar.visibility = View.GONE
                }
                println("webpage progress " + newProgress)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                println("webview console " + consoleMessage?.message());
                return super.onConsoleMessage(consoleMessage)
            }
        }
        // The bridge's methods become callable from page JavaScript, for example
        // kaleIAPAndroid.buy(id).
        webView.addJavascriptInterface(KaleWebClient(this), "kaleIAPAndroid");
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT;
    }

    /**
     * Gson encodes param as a JavaScript string literal, with quotes escaped. For example,
     * onPurchaseFailed(3) evaluates callJS.onPurchaseFailed("3"). The call is dropped while the
     * view is detached.
     */
    private fun callJS(methodName: String, param: String){
        if(rootView.parent == null) return
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:$methodName(${Gson().toJson(param)})") {}
        }
    }

    fun onIAPReady() {
        callJS("callJS.onReady", "");
    }

    fun onPurchaseFailed(code: Int) {
        callJS("callJS.onPurchaseFailed", code.toString());
    }

    fun onPurchaseComplete(code: Int) {
        callJS("callJS.onPurchaseComplete", code.toString());
    }

    fun onProductChanged(product: JSOneTimeProduct) {
        // The product is serialized to JSON and then encoded again as a string, so the page
        // receives JSON text to parse.
        callJS("callJS.onProductChanged", Gson().toJson(product));
    }

    fun onPurchased(){
        callJS("callJS.onPurchased", "");
    }

    /**
     * For example, pid "gem10", buyImmediately true and version 120 give a "-v2" path with the
     * fragment "#120__gem10___1". With version 100 and buyImmediately false, the path has no "-v2"
     * and the fragment is "#100__gem10".
     */
    fun show(pid: String, buyImmediately: Boolean, version: Int) {
        activity.runOnUiThread {
            // If the view is already on screen, show does nothing, so repeated calls never stack
            // overlays.
            if (rootView.parent != null) return@runOnUiThread
            activity.addContentView(
                rootView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            if (!pageLoaded) {
                pageLoaded = true;
                curPageUrl =
                    "https://uc.studio.example/mermaid-iap${if (version > 100) "-v2" else ""}/#${version}__${pid}${if (!buyImmediately) "" else "___1"}";
                webView.loadUrl(curPageUrl)
            }else {
                // The page is already loaded, so it switches in place, receiving for example
                // "gem10___1". callJS passes its attached check because the view was just added
                // above.
                callJS("callJS.changePage", "${pid}${if (!buyImmediately) "" else "___1"}");
            }
        }
    }

    /**
     * Detaching keeps the WebView and its page alive, so the next show can use changePage instead
     * of reloading.
     */
    fun quit() {
        activity.runOnUiThread {
            if (rootView.parent == null) return@runOnUiThread
            (rootView.parent as ViewGroup).removeView(rootView)
        }
    }

    fun reload(){
        activity.runOnUiThread {
            // Cleared before the load starts, so a later show loads the URL again rather than
            // relying on this reload.
            pageLoaded = false;
            webView.loadUrl(curPageUrl);
        }
    }
}
