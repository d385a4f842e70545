/*
 * Gives each store test a fresh start. Before every test, freshStart drops the KaleIAP and
 * IAPHelper singletons and refills BillingClient's static catalog and purchase list, so nothing
 * carries over between tests except files the store writes. start() then builds an activity,
 * starts and shows the store, and waits for OnInitialized. Tasks the store posts to the main
 * looper run only when pump() runs them, which is also when the page's JS calls are collected into
 * page. await() and buy() are built on pump(), so tests advance the store through them.
 */
package com.evriro.iap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.evriro.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the store tests: a fresh KaleIAP and IAPHelper (a new start of the game), the
 * billing stand-in's catalog, a host that records what it is told, and the page's JS calls.
 */
abstract class StoreTest {
    /**
     * Seven products: type 1 are one-time and type 2 are subscriptions. unlisted has no catalog
     * entry. The pack, at tier 8, holds sword, potion and shield, and its pids are bundle_tier
     * plus its tier.
     */
    static final String CONFIG = "{\"products\":["
            + "{\"id\":\"gems\",\"pid\":\"com.game.gems\",\"type\":1,\"tier\":3},"
            + "{\"id\":\"sword\",\"pid\":\"com.game.sword\",\"type\":1,\"tier\":2},"
            + "{\"id\":\"potion\",\"pid\":\"com.game.potion\",\"type\":1,\"tier\":3},"
            + "{\"id\":\"shield\",\"pid\":\"com.game.shield\",\"type\":1,\"tier\":4},"
            + "{\"id\":\"unlisted\",\"pid\":\"com.game.unlisted\",\"type\":1,\"tier\":7},"
            + "{\"id\":\"vip\",\"pid\":\"com.game.vip.subs\",\"type\":2,\"tier\":1},"
            + "{\"id\":\"pass\",\"pid\":\"com.game.pass.subs\",\"type\":2,\"tier\":1}],"
            + "\"packs\":[{\"id\":\"bundle\",\"pidPrefix\":\"com.game.bundle_tier\",\"tier\":8,"
            + "\"items\":[\"sword\",\"potion\",\"shield\"]}]}";

    /**
     * Static so tests can build purchases from its offers, such as the monthly plan at index 1.
     */
    static ProductDetails vip;

    final Host host = new Host();
    /**
     * Every JS string the web view evaluated, in the order pump() saw them.
     */
    final List<String> page = new ArrayList<>();
    Activity activity;
    WebView webView;
    private String lastJs;

    static class Host implements IKaleStoreListener {
        volatile String initialized;
        /**
         * Synchronized because callbacks may add while the test thread reads; entries are ids
         * joined by commas, with " user" when the user triggered the purchase, e.g.
         * "bundle,potion,shield user".
         */
        final List<String> purchased = Collections.synchronizedList(new ArrayList<>());
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override public void OnPurchased(String[] ids, boolean userTrigger) {
            purchased.add(String.join(",", ids) + (userTrigger ? " user" : ""));
        }
        @Override public void OnInitialized(String msg) { initialized = msg; }
        @Override public void OnProductChanged(String productId) { }
        @Override public void OnSubscribed(Long expired) { }
        @Override public void LogEvent(String s) { events.add(s); }
    }

    /**
     * Every entry gets 1_990_000 micros; only the price text differs.
     */
    static ProductDetails oneTime(String pid, String price) {
        return new ProductDetails(pid, BillingClient.ProductType.INAPP, pid,
                new ProductDetails.OneTimePurchaseOfferDetails(price, 1_990_000, "USD"), null);
    }

    /**
     * Arguments alternate period and price and must come in pairs; ("P1W", "Free", "P1M", "$3.99")
     * gives a free weekly phase followed by a $3.99 monthly phase.
     */
    static ProductDetails.SubscriptionOfferDetails plan(String basePlanId, String offerId, String... periodsAndPrices) {
        List<ProductDetails.PricingPhase> phases = new ArrayList<>();
        for (int i = 0; i < periodsAndPrices.length; i += 2) {
            phases.add(new ProductDetails.PricingPhase(periodsAndPrices[i + 1], periodsAndPrices[i], 1));
        }
        return new ProductDetails.SubscriptionOfferDetails(basePlanId, offerId, new ProductDetails.PricingPhases(phases));
    }

    @Before
    public void freshStart() throws Exception {
        newStart();
        BillingClient.catalog.clear();
        BillingClient.purchases.clear();
        BillingClient.payNextFlow = false;
        BillingClient.catalog.addAll(Arrays.asList(oneTime("com.game.gems", "$2.99"),
                oneTime("com.game.sword", "$1.99"), oneTime("com.game.potion", "$2.49"),
                oneTime("com.game.shield", "$3.99")));
        // Pack products for tiers 2 to 8, each priced "$tier.99", so tier 8 is "$8.99".
        for (int tier = 2; tier <= 8; tier++) {
            BillingClient.catalog.add(oneTime("com.game.bundle_tier" + tier, "$" + tier + ".99"));
        }
        // Five offers: four base plans, then a trial on the monthly plan at index 4.
        vip = new ProductDetails("com.game.vip.subs", BillingClient.ProductType.SUBS, "VIP", null, Arrays.asList(
                plan("weekly", null, "P1W", "$0.99"), plan("monthly", null, "P1M", "$3.99"),
                plan("quarterly", null, "P3M", "$9.99"), plan("yearly", null, "P1Y", "$29.99"),
                plan("monthly", "trial", "P1W", "Free", "P1M", "$3.99")));
        BillingClient.catalog.add(vip);
        BillingClient.catalog.add(new ProductDetails("com.game.pass.subs", BillingClient.ProductType.SUBS, "Pass",
                null, Collections.singletonList(plan("annual", null, "P12M", "$19.99"))));
    }

    /** What a new start of the game sees: no KaleIAP or IAPHelper yet. */
    static void newStart() throws Exception {
        // Nulls each static singleton field through reflection so the next getInstance() builds a
        // new object; the field names must match those in the two classes.
        for (Class<?> c : new Class<?>[]{KaleIAP.class, IAPHelper.class}) {
            Field f = c.getDeclaredField(c == KaleIAP.class ? "instance" : "_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Starts the store on a new activity and shows it, as the host does, and waits until it is
     * ready, so that no query of this start outlives the test.
     */
    void start(boolean isDebug) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KaleIAP.getInstance().init(activity, CONFIG, host, 101, isDebug);
        KaleIAP.getInstance().show("home", false, 101);
        // Found only after show() has added the view to this activity.
        webView = activity.findViewById(R.id.kaleiap_web);
        // Waiting here means no query from this start is still running when the test ends.
        await(() -> host.initialized != null);
    }

    KaleWebClient bridge() {
        // The page's bridge object, registered under the name the page calls.
        return (KaleWebClient) shadowOf(webView).getJavascriptInterface("kaleIAPAndroid");
    }

    boolean shown() {
        // The store counts as shown while its web view sits under this activity's window.
        return webView.getRootView() == activity.getWindow().getDecorView();
    }

    /** Runs the main looper's tasks one by one, keeping each JS call the page gets. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            // One task at a time, so a JS call that a later task replaces is still recorded.
            looper.runOneTask();
            String js = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
            // Compared by reference: the same string object is recorded once, while a new
            // evaluation with equal text is a different object and is recorded again.
            if (js != null && js != lastJs) page.add(lastJs = js);
        }
    }

    void await(BooleanSupplier done) {
        // Twenty seconds in all, checked every 20 ms between pumps.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last step posted before the caller checks.
        pump();
    }

    /** Buys through the page's bridge, paid by the test's own call when paid is set. */
    void buy(String pid, boolean paid) {
        BillingClient.payNextFlow = paid;
        int before = host.purchased.size();
        bridge().buy(pid);
        // Only a paid flow adds to purchased, so only then is there something to wait for.
        if (paid) await(() -> host.purchased.size() > before);
    }
}
