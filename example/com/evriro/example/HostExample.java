/*
 * Drives the store and sign-in the way a game host would, in one Robolectric test. The test fills
 * BillingClient's static catalog with the products the config names and points IAPHelper at the
 * address ParseServer.start() returns. It then builds GameActivity, whose onCreate starts KaleIAP,
 * then sign-in, then shows the store. Finally it idles the main looper until OnInitialized sets
 * the shared initialized flag, prints whether the store's web view is attached, and fails only if
 * the flag never turned true.
 */
package com.evriro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.evriro.R;
import com.evriro.iap.IAPHelper;
import com.evriro.iap.IKaleStoreListener;
import com.evriro.iap.KaleIAP;
import com.evriro.iapsvr.ParseServer;
import com.galdemex.signwithgoogle.SignWithGoogleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * The start: the host's part, as the Unity game does it, run under Robolectric with the Google Play
 * stand-ins. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Written by OnInitialized and polled by run(); volatile so the polling loop sees a write made
     * from whichever thread runs the callback.
     */
    static volatile boolean initialized;

    /** What the game does: start the store and sign-in, then show the store. */
    public static class GameActivity extends Activity implements IKaleStoreListener {
        /**
         * Each product maps a store id to a billing pid; type 1 entries are one-time products and
         * type 2 is the subscription, matching the catalog entries built in run(). The pack's
         * products are named by pidPrefix plus a tier number, so its tier 5 matches
         * com.game.bundle_tier5 in the catalog.
         */
        static final String CONFIG = "{\"products\":["
                + "{\"id\":\"gems\",\"pid\":\"com.game.gems\",\"type\":1,\"tier\":3},"
                + "{\"id\":\"sword\",\"pid\":\"com.game.sword\",\"type\":1,\"tier\":2},"
                + "{\"id\":\"shield\",\"pid\":\"com.game.shield\",\"type\":1,\"tier\":4},"
                + "{\"id\":\"vip\",\"pid\":\"com.game.vip.subs\",\"type\":2,\"tier\":1}],"
                + "\"packs\":[{\"id\":\"bundle\",\"pidPrefix\":\"com.game.bundle_tier\",\"tier\":5,"
                + "\"items\":[\"sword\",\"shield\"]}]}";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The store must be started before show() below; version 101 is passed to both calls.
            KaleIAP.getInstance().init(this, CONFIG, this, 101, false);
            SignWithGoogleManager.getInstance().init(this);
            // This client only prints the status and text that sign-in reports.
            SignWithGoogleManager.getInstance().addClient((status, s) -> System.out.println("onLogined " + status + " " + s));
            KaleIAP.getInstance().show("home", false, 101);
        }

        @Override public void OnPurchased(String[] message, boolean userTrigger) {
            System.out.println("OnPurchased " + Arrays.toString(message) + " userTrigger " + userTrigger);
        }
        @Override public void OnInitialized(String msg) {
            System.out.println("OnInitialized " + msg);
            initialized = true;
        }
        @Override public void OnProductChanged(String productId) {
            System.out.println("OnProductChanged " + productId);
        }
        @Override public void OnSubscribed(Long expired) {
            System.out.println("OnSubscribed " + expired);
        }
        @Override public void LogEvent(String s) {
            System.out.println("LogEvent " + s);
        }
    }

    /**
     * The price text and micros are passed separately, so they must agree by hand, e.g. "$2.99"
     * with 2_990_000.
     */
    private static ProductDetails oneTime(String pid, String price, long micros) {
        return new ProductDetails(pid, BillingClient.ProductType.INAPP, pid,
                new ProductDetails.OneTimePurchaseOfferDetails(price, micros, "USD"), null);
    }

    /**
     * Each plan gets a single pricing phase whose period is an ISO-8601 duration such as P1W or
     * P1Y.
     */
    private static ProductDetails.SubscriptionOfferDetails plan(String basePlanId, String period, String price) {
        return new ProductDetails.SubscriptionOfferDetails(basePlanId, null, new ProductDetails.PricingPhases(
                Collections.singletonList(new ProductDetails.PricingPhase(price, period, 0))));
    }

    @Test
    public void run() throws InterruptedException {
        // The device's store, as Google Play would list this game's products.
        BillingClient.catalog.addAll(Arrays.asList(oneTime("com.game.gems", "$2.99", 2_990_000),
                oneTime("com.game.sword", "$1.99", 1_990_000), oneTime("com.game.shield", "$3.99", 3_990_000)));
        // Tiers 2 to 5 cover the pack's tier; tier 3 gives "$3.49" and 3 * 1_000_000 + 490_000 =
        // 3_490_000 micros.
        for (int tier = 2; tier <= 5; tier++) {
            BillingClient.catalog.add(oneTime("com.game.bundle_tier" + tier, "$" + tier + ".49", tier * 1_000_000L + 490_000));
        }
        BillingClient.catalog.add(new ProductDetails("com.game.vip.subs", BillingClient.ProductType.SUBS, "VIP", null,
                Arrays.asList(plan("weekly", "P1W", "$0.99"), plan("monthly", "P1M", "$3.99"), plan("yearly", "P1Y", "$29.99"))));
        // Set before the activity is built, so the helper has the server address when the store
        // starts in onCreate.
        IAPHelper.Companion.getInstance().setParseUrl(ParseServer.start());

        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // At most 1000 rounds of 20 ms, about 20 seconds; each round runs the main looper's queued
        // tasks so callbacks posted there can fire.
        for (int i = 0; i < 1000 && !initialized; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs whatever the last callback left queued before the store's view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("store view shown: " + (game.findViewById(R.id.kaleiap_web) != null));
        if (!initialized) throw new AssertionError("the store did not start");
    }
}
