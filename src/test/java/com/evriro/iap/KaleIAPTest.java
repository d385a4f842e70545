/*
 * Checks KaleIAP through StoreTest's helpers. Each test starts the store, buys through the page's
 * bridge, and reads back what reached the host listener, the page's JS calls, the billing
 * purchases list, and the store's own product and pack objects. reported() parses the JSON the
 * host received in OnInitialized, so it needs start() to have finished. The saved-state test
 * restarts the store with an empty purchases list, so only what the first start wrote can mark
 * products bought.
 */
package com.evriro.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The store's start, purchases, packs, debug purchases and saved state. */
@RunWith(RobolectricTestRunner.class)
public class KaleIAPTest extends StoreTest {

    /**
     * Searches one-time products first, then subscriptions, by config id; an id in neither array
     * fails the test.
     */
    private JsonObject reported(String id) {
        JsonObject state = JsonParser.parseString(host.initialized).getAsJsonObject();
        for (JsonElement e : state.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        for (JsonElement e : state.getAsJsonArray("subs")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("not reported: " + id);
    }

    private static String plan(JsonObject subs, String plan) {
        // Plans are keyed by period name, each holding a price.
        return subs.getAsJsonObject("plans").getAsJsonObject(plan).get("price").getAsString();
    }

    @Test
    public void startReportsTheStorePricesAndTellsThePage() {
        start(false);
        assertEquals("$2.99", reported("gems").get("price").getAsString());
        // unlisted has no catalog entry, and the store is expected to report $0.01 for it.
        assertEquals("$0.01", reported("unlisted").get("price").getAsString());
        // The pack starts at its config tier 8, whose catalog entry StoreTest prices "$8.99".
        assertEquals("$8.99", reported("bundle").get("price").getAsString());
        assertFalse(reported("gems").get("bought").getAsBoolean());

        JsonObject vip = reported("vip");
        assertEquals("$0.99", plan(vip, "Weekly"));
        assertEquals("$3.99", plan(vip, "Monthly"));
        // Catalog plan ids are lower case but the reported keys are capitalised; Quarterly comes
        // from the P3M offer.
        assertEquals("$9.99", plan(vip, "Quarterly"));
        assertEquals("$29.99", plan(vip, "Yearly"));
        // The pass's only plan is "annual" with period P12M, yet it is reported as Yearly, and a
        // period with no plan reads "...".
        assertEquals("$19.99", plan(reported("pass"), "Yearly"));
        assertEquals("...", plan(reported("pass"), "Monthly"));

        assertTrue(page.contains("javascript:callJS.onReady(\"\")"));
    }

    @Test
    public void paidPurchaseReachesThePageAndTheHostAndClosesTheStore() {
        start(false);
        buy("com.game.gems", true);

        assertEquals(Collections.singletonList("gems user"), host.purchased);
        // The last three JS calls come in this order: completion code 0, the product JSON with its
        // quotes escaped inside the JS string, then onPurchased.
        assertEquals("javascript:callJS.onPurchaseComplete(\"0\")", page.get(page.size() - 3));
        assertTrue(page.get(page.size() - 2).contains("\\\"pid\\\":\\\"com.game.gems\\\""));
        assertTrue(page.get(page.size() - 2).contains("\\\"bought\\\":true"));
        assertEquals("javascript:callJS.onPurchased(\"\")", page.get(page.size() - 1));
        assertFalse(shown());
        assertTrue(BillingClient.purchases.get(0).isAcknowledged());
    }

    @Test
    public void unpaidOrUnknownPurchasesBuyNothing() throws Exception {
        start(false);
        buy("com.game.gems", false);
        // An unpaid flow ends with completion code 1; a pid the store does not know fails with
        // -999.
        await(() -> page.contains("javascript:callJS.onPurchaseComplete(\"1\")"));
        buy("com.game.nothing", false);
        await(() -> page.contains("javascript:callJS.onPurchaseFailed(\"-999\")"));
        // Gives any late callback time to post before checking that nothing was bought and the
        // store stayed open.
        Thread.sleep(300);
        pump();
        assertTrue(host.purchased.isEmpty());
        assertTrue(BillingClient.purchases.isEmpty());
        assertTrue(shown());
    }

    @Test
    public void packPurchaseReportsThePackAndItsItemsNotYetOwned() {
        start(false);
        buy("com.game.sword", true);
        // The pack is bought at whatever tier it has after sword, so its pid matches a catalog
        // entry.
        buy("com.game.bundle_tier" + KaleIAP.getInstance().getPack("bundle").getCurTier(), true);

        // sword is left out of the pack's report because it was already owned; potion and shield
        // follow the pack id.
        assertEquals(Arrays.asList("sword user", "bundle,potion,shield user"), host.purchased);
        for (String id : Arrays.asList("sword", "potion", "shield")) {
            assertTrue(KaleIAP.getInstance().getOneTimeProductById(id).getBought());
        }
        assertTrue(KaleIAP.getInstance().getPack("bundle").getBought());
    }

    @Test
    public void buyingItemsMovesThePackTierThenCompletesIt() {
        start(false);
        assertEquals(8, KaleIAP.getInstance().getPack("bundle").getCurTier());
        // gems is not one of the pack's items, so the tier stays at 8.
        buy("com.game.gems", true);
        assertEquals(8, KaleIAP.getInstance().getPack("bundle").getCurTier());
        // sword (tier 2) bought, potion (3) and shield (4) not: 3 + 5 * max(3/8, 2/3, 7/9) = 6.9
        buy("com.game.sword", true);
        assertEquals(6, KaleIAP.getInstance().getPack("bundle").getCurTier());
        assertEquals("com.game.bundle_tier6", KaleIAP.getInstance().getPack("bundle").getProduct().getPid());
        buy("com.game.shield", true);
        assertEquals(3, KaleIAP.getInstance().getPack("bundle").getCurTier());
        // The last item completes the pack, so the fourth report, at index 3 after gems, sword and
        // shield, names both.
        buy("com.game.potion", true);

        assertEquals("potion,bundle user", host.purchased.get(3));
        assertTrue(KaleIAP.getInstance().getPack("bundle").getProduct().getBought());
    }

    @Test
    public void debugPurchaseIsReportedWithoutBilling() {
        start(true);
        // With debug on, the host hears of the purchase while nothing is added to billing's
        // purchases.
        bridge().buy("com.game.gems");
        await(() -> !host.purchased.isEmpty());
        assertEquals("gems user", host.purchased.get(0));
        assertTrue(BillingClient.purchases.isEmpty());
    }

    @Test
    public void purchasesAreSavedAndReadBackAtTheNextStart() throws Exception {
        start(false);
        buy("com.game.gems", true);
        buy("com.game.bundle_tier8", true);

        // The store keeps no record now, so only iap.dat can tell what was bought.
        BillingClient.purchases.clear();
        newStart();
        // Cleared so that the wait in start() holds until the second start reports.
        host.initialized = null;
        start(false);

        assertTrue(reported("gems").get("bought").getAsBoolean());
        assertTrue(reported("bundle").get("bought").getAsBoolean());
        assertFalse(reported("unlisted").get("bought").getAsBoolean());
        JsonArray onetime = JsonParser.parseString(bridge().loadProducts()).getAsJsonObject().getAsJsonArray("onetime");
        // Five entries should read as bought: gems, the pack's three items, and the pack's tier-8
        // product, which KaleIapWebTest also finds at index 7.
        List<Integer> bought = Arrays.asList(0, 1, 2, 3, 7);
        for (int i = 0; i < onetime.size(); i++) {
            assertEquals(bought.contains(i), onetime.get(i).getAsJsonObject().get("bought").getAsBoolean());
        }
    }
}
