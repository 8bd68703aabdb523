/*
 * Loads PlayStoreStandIn with a one-time coins product and a premium subscription, builds a
 * Robolectric activity, then connects BillingManager and calls each of its jobs once in turn
 * before ending the connection. No owned or queued purchase is added after the reset, so the
 * ownership checks and the owned query find nothing, and the launched purchase ends as canceled.
 * Nothing is asserted; the run only shows what gets printed.
 */
package com.melvorix.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the engine's part once for every job, on the example's own catalogue. The
 * engine's stand-in prints each answer. Run it with: mvn -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() {
        PlayStoreStandIn.reset();
        // Prices are in micros: 1990000 micros is the 1.99 shown in formattedPrice.
        PlayStoreStandIn.addProduct("{\"productId\":\"coins_100\",\"productType\":\"inapp\",\"title\":\"100 Coins\","
                + "\"name\":\"Coins\",\"description\":\"A bag of 100 coins\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":1990000,\"formattedPrice\":\"$1.99\",\"priceCurrencyCode\":\"USD\"}}");
        // Two offers share the monthly base plan: monthly-token is a plain $4.99 month, and
        // trial-token starts with one free week before the same monthly phase.
        PlayStoreStandIn.addProduct("{\"productId\":\"premium\",\"productType\":\"subs\",\"title\":\"Premium\","
                + "\"name\":\"Premium\",\"description\":\"All levels, no waiting\",\"subscriptionOfferDetails\":["
                + "{\"basePlanId\":\"monthly\",\"offerId\":null,\"offerToken\":\"monthly-token\",\"offerTags\":[],"
                + "\"pricingPhases\":[{\"billingCycleCount\":0,\"recurrenceMode\":1,\"priceAmountMicros\":4990000,"
                + "\"billingPeriod\":\"P1M\",\"formattedPrice\":\"$4.99\",\"priceCurrencyCode\":\"USD\"}]},"
                + "{\"basePlanId\":\"monthly\",\"offerId\":\"trial\",\"offerToken\":\"trial-token\",\"offerTags\":[\"intro\"],"
                + "\"pricingPhases\":[{\"billingCycleCount\":1,\"recurrenceMode\":2,\"priceAmountMicros\":0,"
                + "\"billingPeriod\":\"P1W\",\"formattedPrice\":\"Free\",\"priceCurrencyCode\":\"USD\"},"
                + "{\"billingCycleCount\":0,\"recurrenceMode\":1,\"priceAmountMicros\":4990000,"
                + "\"billingPeriod\":\"P1M\",\"formattedPrice\":\"$4.99\",\"priceCurrencyCode\":\"USD\"}]}]}");

        // launchBillingFlow and showInAppMessages need an Activity, and building the client reads
        // its package name.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager billing = BillingManager.getInstance();
        String inapp = BillingClient.ProductType.INAPP;
        String subs = BillingClient.ProductType.SUBS;

        // This has to come first, since without a connection every job answers not ready.
        billing.initBilling(activity);
        // no_such_product is left out of the answer rather than reported as an error.
        billing.queryProductDetails(Arrays.asList("coins_100", "no_such_product"), inapp, "products-1");
        billing.querySingleProductDetails("premium", subs, "single-1");
        billing.launchBillingFlow(activity, "premium", subs, "trial-token", true, "buy-1");
        billing.queryOwnedPurchases(inapp, "owned-1");
        billing.isNonConsumableProductPurchased("coins_100", "owns-1");
        billing.isSubscriptionActive("premium", "active-1");
        billing.processPendingPurchases(inapp, "pending-1");
        // An empty token is refused with code 5 before the store is asked, and the consume call is
        // refused the same way.
        billing.acknowledgePurchase("", "ack-1");
        billing.consumePurchase("", true, "consume-1");
        System.out.println("isFeatureSupported(subscriptions) = "
                + billing.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        billing.showInAppMessages(activity);
        // After this, any further job would answer not ready.
        billing.endBillingConnection();
    }
}
