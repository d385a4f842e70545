/*
 * Checks the subscription path. Tests buy or pre-seed subscription purchases and let the store
 * verify them through the local server, whose address is set on IAPHelper before start(). They
 * then read the saved iap.dat with Gson to see the expiry stored for each subscription. Expiry
 * times are millisecond UTC strings ending in Z, built here with utc(), and
 * UnitySubsProduct.check() compares them with the present to set the expired flag.
 */
package com.evriro.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evriro.iap.jobj.LocalData;
import com.evriro.iap.jobj.UnitySubsProduct;
import com.evriro.iapsvr.ParseServer;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** Subscriptions checked by the parse server, saved, and checked for expiry on load. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends StoreTest {
    /**
     * The Z is a literal, so the formatter must only be given times already at UTC offset.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static String utc(Instant instant) {
        return FORMAT.format(instant.atOffset(ZoneOffset.UTC));
    }

    private static File saved() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "iap.dat");
    }

    private static UnitySubsProduct savedSubs(String id) {
        try {
            // A missing file or id gives an empty product, so a caller can poll until the store
            // writes an expiry.
            if (!saved().exists()) return new UnitySubsProduct(id);
            String json = new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
            for (UnitySubsProduct s : new Gson().fromJson(json, LocalData.class).getSubs()) {
                if (s.getId().equals(id)) return s;
            }
            return new UnitySubsProduct(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void paidSubscriptionIsParsedSavedAndReported() {
        IAPHelper.Companion.getInstance().setParseUrl(ParseServer.start());
        start(false);
        buy("com.game.vip.subs#monthly", true);

        assertEquals(Collections.singletonList("vip user"), host.purchased);
        Purchase purchase = BillingClient.purchases.get(0);
        UnitySubsProduct vip = savedSubs("vip");
        assertFalse(vip.getExpired());
        // One calendar month after the purchase time, counted at UTC and formatted as the store
        // saves it.
        assertEquals(utc(Instant.ofEpochMilli(purchase.getPurchaseTime()).atOffset(ZoneOffset.UTC).plusMonths(1).toInstant()),
                vip.getExpire());
    }

    @Test
    public void expiredSubscriptionIsSavedButNotReported() {
        // Offer index 1 is the monthly plan; bought 40 days ago, it ran out after one month.
        BillingClient.purchases.add(new Purchase(vip, vip.getSubscriptionOfferDetails().get(1), "old-token",
                Instant.now().minus(Duration.ofDays(40)).toEpochMilli()));
        IAPHelper.Companion.getInstance().setParseUrl(ParseServer.start());
        start(false);
        // Waits for the expiry to be saved, since nothing reaches the host for an expired
        // subscription.
        await(() -> !savedSubs("vip").getExpire().isEmpty());

        assertTrue(savedSubs("vip").getExpired());
        assertTrue(host.purchased.isEmpty());
    }

    @Test
    public void savedSubscriptionsAreCheckedForExpiryOnLoad() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With the zone 14 hours ahead of UTC, reading the saved time as local time would put the
        // pass, due in an hour, 13 hours in the past and mark it expired.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        try {
            UnitySubsProduct past = new UnitySubsProduct("vip");
            past.changeExpire(false, utc(Instant.now().minus(Duration.ofMinutes(1))));
            UnitySubsProduct future = new UnitySubsProduct("pass");
            future.changeExpire(false, utc(Instant.now().plus(Duration.ofHours(1))));
            LocalData data = new LocalData();
            data.setSubs(Arrays.asList(past, future));
            Files.write(saved().toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));

            start(false);
            assertTrue(savedSubs("vip").getExpired());
            assertFalse(savedSubs("pass").getExpired());
        } finally {
            // Restored so later tests keep the original zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void checkGoesByTheExpireLastSet() throws Exception {
        UnitySubsProduct subs = new UnitySubsProduct("vip");
        subs.changeExpire(false, utc(Instant.now().plus(Duration.ofDays(1))));
        subs.check();
        assertFalse(subs.getExpired());

        // check() goes by this newer, past expiry, not the earlier future one.
        subs.changeExpire(false, utc(Instant.now().minus(Duration.ofDays(1))));
        subs.check();
        assertTrue(subs.getExpired());
    }
}
