/*
 * Runs the store page inside the real KaleIapWeb view against Robolectric's WebView shadow. Tests
 * feed the view's WebViewClient made-up requests and errors, then read back the last loaded URL or
 * evaluated JS and any started activity. show() and the error callbacks post their work to the
 * main looper, so each step is followed by pump() before checking. The checked URLs show how the
 * arguments shape the address: version 101 loads the mermaid-iap-v2 page and 100 the mermaid-iap
 * page, followed by "#version__pid", plus "___1" when buying at once.
 */
package com.evriro.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** The store page in the real KaleIapWeb, inflated from the packaged layout. */
@RunWith(RobolectricTestRunner.class)
public class KaleIapWebTest extends StoreTest {
    /**
     * The packaged page expected after a main-frame failure.
     */
    private static final String ERROR_PAGE = "file:///android_asset/iap_web_err.html";

    /**
     * Only the URL and the main-frame flag vary; the rest describes a plain GET with a gesture and
     * no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void show(String pid, boolean buyImmediately, int version) {
        KaleIAP.getInstance().show(pid, buyImmediately, version);
        pump();
    }

    @Test
    public void showLoadsThePageThenChangesIt() {
        start(false);
        assertTrue(shown());
        assertEquals("https://uc.studio.example/mermaid-iap-v2/#101__home", shadowOf(webView).getLastLoadedUrl());

        // quit() hides the store, so the next show() can be seen re-adding it.
        KaleIAP.getInstance().getWeb().quit();
        pump();
        assertFalse(shown());

        show("gem", true, 100);
        assertTrue(shown());
        // The page is already loaded, so this show() changes the page through JS rather than
        // loading a new URL, even with version 100.
        assertEquals("javascript:callJS.changePage(\"gem___1\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void errorsOnTheMainPageShowTheErrorPageAndTheNextShowReloads() {
        start(false);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse failed = new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null);
        WebResourceError offline = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        // Neither failure is on the main frame, so the store URL stays loaded.
        client.onReceivedHttpError(webView, request("https://uc.studio.example/img/banner.png", false), failed);
        client.onReceivedError(webView, request("https://cdn.studio.example/store.js", false), offline);
        pump();
        assertEquals("https://uc.studio.example/mermaid-iap-v2/#101__home", shadowOf(webView).getLastLoadedUrl());

        client.onReceivedError(webView, request("https://uc.studio.example/mermaid-iap-v2/#101__home", true), offline);
        pump();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());

        bridge().quit();
        pump();
        // After the error page, show() loads a full URL again, built from this call's version 100
        // and pid.
        show("gem", true, 100);
        assertEquals("https://uc.studio.example/mermaid-iap/#100__gem___1", shadowOf(webView).getLastLoadedUrl());

        // An HTTP error on the main frame is handled like a network error.
        client.onReceivedHttpError(webView, request("https://uc.studio.example/mermaid-iap/#100__gem___1", true), failed);
        pump();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksOffTheTrustedHostsOpenOutside() {
        start(false);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // This https link stays in the web view, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://cp.partner.example/offer", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // This link is claimed and handed to the system as an ACTION_VIEW intent carrying the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://uc.studio.example/page", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://uc.studio.example/page", intent.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tg://resolve?domain=game", true)));
    }

    @Test
    public void bridgeLoadsProductsLogsEventsAndReloads() {
        start(false);
        JsonObject products = JsonParser.parseString(bridge().loadProducts()).getAsJsonObject();
        // Index 4 is the fifth vip offer, the trial on the monthly plan; its originPrice matches
        // the monthly $3.99.
        assertEquals("com.game.vip.subs#trial", products.getAsJsonArray("subs").get(4).getAsJsonObject().get("id").getAsString());
        assertEquals("$3.99", products.getAsJsonArray("subs").get(4).getAsJsonObject().get("originPrice").getAsString());
        JsonObject gems = products.getAsJsonArray("onetime").get(0).getAsJsonObject();
        assertEquals("com.game.gems", gems.get("pid").getAsString());
        assertEquals("$2.99", gems.get("formattedPrice").getAsString());
        // Index 7 holds the pack's product at its current tier 8.
        assertEquals("com.game.bundle_tier8", products.getAsJsonArray("onetime").get(7).getAsJsonObject().get("pid").getAsString());

        bridge().logEvent("store_opened");
        assertEquals(Collections.singletonList("store_opened"), host.events);

        // Puts the error page up by hand; reload() must return to the store URL from the first
        // show.
        webView.loadUrl(ERROR_PAGE);
        bridge().reload();
        pump();
        assertEquals("https://uc.studio.example/mermaid-iap-v2/#101__home", shadowOf(webView).getLastLoadedUrl());
    }
}
