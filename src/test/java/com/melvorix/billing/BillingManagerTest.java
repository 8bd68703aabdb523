/*
 * Drives the shared BillingManager against PlayStoreStandIn's in-memory store under Robolectric
 * and checks the native callbacks it makes, which ShadowBillingManager records as a list of calls
 * with a name and arguments. Before each test, setUp drops any connection left by the previous
 * test, reloads a two-product catalogue and empties the record. Each test then seeds owned or
 * queued purchases, connects, runs jobs and compares the record with assertCalls. JSON payloads
 * have to be read with arg before assertCalls, because assertCalls empties the record.
 */
package com.melvorix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.melvorix.host.ShadowBillingManager;
import com.melvorix.host.ShadowBillingManager.Call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job once through BillingManager as the engine calls it, then the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";
    /**
     * A single monthly phase of 4990000 micros that both premium offers use; the product query
     * test reads it back from the trial offer.
     */
    private static final String PHASE = "{\"billingCycleCount\":0,\"recurrenceMode\":1,\"priceAmountMicros\":4990000,"
            + "\"billingPeriod\":\"P1M\",\"formattedPrice\":\"$4.99\",\"priceCurrencyCode\":\"USD\"}";

    /**
     * getInstance gives one shared object, so connection state carries from test to test unless
     * setUp ends it.
     */
    private final BillingManager billing = BillingManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Ending the connection first makes every test start not ready, which
        // everyJobAnswersNotReadyWithoutAConnection relies on.
        billing.endBillingConnection();
        PlayStoreStandIn.reset();
        // coins costs 990000 micros, which the single-product test expects to read back together
        // with $0.99.
        PlayStoreStandIn.addProduct("{\"productId\":\"coins\",\"productType\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\","
                + "\"description\":\"100 coins\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
                + "\"formattedPrice\":\"$0.99\",\"priceCurrencyCode\":\"USD\"}}");
        // premium has two offers on the monthly base plan: the first has no offerId, and the
        // second is the trial tagged intro; the launch tests pass these offer tokens.
        PlayStoreStandIn.addProduct("{\"productId\":\"premium\",\"productType\":\"subs\",\"title\":\"Premium\",\"name\":\"Premium\","
                + "\"description\":\"All levels\",\"subscriptionOfferDetails\":["
                + "{\"basePlanId\":\"monthly\",\"offerToken\":\"monthly-token\",\"offerTags\":[],\"pricingPhases\":[" + PHASE + "]},"
                + "{\"basePlanId\":\"monthly\",\"offerId\":\"trial\",\"offerToken\":\"trial-token\",\"offerTags\":[\"intro\"],"
                + "\"pricingPhases\":[" + PHASE + "]}]}");
        // A real activity is needed because initBilling and launchBillingFlow take it, and its
        // package name shows up in purchase JSON.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is cleared last, so nothing done during the reset counts as a callback.
        ShadowBillingManager.calls.clear();
    }

    /**
     * Connects and then discards the nativeInitSuccess callback, so a test's assertions see only
     * the jobs it runs itself.
     */
    private void connect() {
        billing.initBilling(activity);
        ShadowBillingManager.calls.clear();
    }

    /** Asserts the recorded callbacks, each written as "name(arg, ...)" with JSON arguments left as "*". */
    private static void assertCalls(String... expected) {
        List<String> actual = new ArrayList<>();
        for (Call call : ShadowBillingManager.calls) {
            StringBuilder line = new StringBuilder(call.name).append('(');
            for (int i = 0; i < call.args.size(); i++) {
                // String.valueOf prints a null argument as null and booleans as true or false.
                String arg = String.valueOf(call.args.get(i));
                // Any argument starting with a brace or bracket counts as JSON, so an empty list
                // [] also becomes *.
                line.append(i > 0 ? ", " : "").append(arg.startsWith("{") || arg.startsWith("[") ? "*" : arg);
            }
            actual.add(line.append(')').toString());
        }
        // Order matters: the two lists must match call for call.
        assertEquals(Arrays.asList(expected), actual);
        // Clearing here means the next assertCalls sees only callbacks made after this one.
        ShadowBillingManager.calls.clear();
    }

    /**
     * Returns one argument of the given recorded callback as a String; in these tests index 1 is
     * the JSON payload that follows the request id.
     */
    private static String arg(int call, int index) {
        return (String) ShadowBillingManager.calls.get(call).args.get(index);
    }

    // ---- One test a job ----

    @Test
    public void connectReportsReadinessAndDisconnects() {
        billing.initBilling(activity);
        // The first connect reports success exactly once.
        assertCalls("nativeInitSuccess()");
        assertTrue(billing.isBillingReady());
        // Calling initBilling again while connected still reports success once more, not nothing
        // and not a failure.
        billing.initBilling(activity);
        assertCalls("nativeInitSuccess()");
        billing.endBillingConnection();
        assertFalse(billing.isBillingReady());
    }

    @Test
    public void queryProductDetailsListsKnownProductsWithOffers() throws Exception {
        connect();
        // unknown is dropped from the answer without an error, so one product comes back.
        billing.queryProductDetails(Arrays.asList("premium", "unknown"), SUBS, "q1");
        JSONArray products = new JSONArray(arg(0, 1));
        assertCalls("nativeOnProductsQueried(q1, *)");
        assertEquals(1, products.length());
        JSONObject premium = products.getJSONObject(0);
        assertEquals("premium", premium.getString("productId"));
        assertEquals(SUBS, premium.getString("productType"));
        // A subscription carries no one-time offer key at all.
        assertFalse(premium.has("oneTimePurchaseOfferDetails"));
        // Offers keep their catalogue order, so index 1 is the trial offer.
        JSONObject trial = premium.getJSONArray("subscriptionOfferDetails").getJSONObject(1);
        assertEquals("trial", trial.getString("offerId"));
        assertEquals("trial-token", trial.getString("offerToken"));
        assertEquals("intro", trial.getJSONArray("offerTags").getString(0));
        JSONObject phase = trial.getJSONArray("pricingPhases").getJSONObject(0);
        assertEquals(4990000, phase.getLong("priceAmountMicros"));
        assertEquals("P1M", phase.getString("billingPeriod"));
    }

    @Test
    public void querySingleProductDetailsGivesOneProductWithItsPrice() throws Exception {
        connect();
        billing.querySingleProductDetails("coins", INAPP, "s1");
        JSONObject coins = new JSONObject(arg(0, 1));
        assertCalls("nativeOnSingleProductQueried(s1, *)");
        assertEquals("Coins", coins.getString("title"));
        assertEquals(990000, coins.getJSONObject("oneTimePurchaseOfferDetails").getLong("priceAmountMicros"));
        assertEquals("$0.99", coins.getJSONObject("oneTimePurchaseOfferDetails").getString("formattedPrice"));
        // Likewise, a one-time product has no subscription offers key.
        assertFalse(coins.has("subscriptionOfferDetails"));
    }

    @Test
    public void queryOwnedPurchasesListsPurchasedAndAcknowledged() throws Exception {
        // addOwnedPurchase returns the token the store made for the purchase, and the query answer
        // must carry that same token back.
        String token = PlayStoreStandIn.addOwnedPurchase("coins", INAPP, PurchaseState.PURCHASED, true);
        connect();
        billing.queryOwnedPurchases(INAPP, "o1");
        JSONArray owned = new JSONArray(arg(0, 1));
        assertCalls("nativeOnOwnedPurchasesQueried(o1, *)");
        assertEquals(1, owned.length());
        assertEquals(token, owned.getJSONObject(0).getString("purchaseToken"));
        assertEquals("coins", owned.getJSONObject(0).getJSONArray("products").getString(0));
        assertTrue(owned.getJSONObject(0).getBoolean("isAcknowledged"));
    }

    @Test
    public void isNonConsumableProductPurchasedFindsOwnedProduct() {
        PlayStoreStandIn.addOwnedPurchase("coins", INAPP, PurchaseState.PURCHASED, true);
        connect();
        billing.isNonConsumableProductPurchased("coins", "n1");
        // gems is not owned at all, and the manager answers false rather than failing.
        billing.isNonConsumableProductPurchased("gems", "n2");
        assertCalls("nativeOnIsNonConsumablePurchasedResult(n1, true)", "nativeOnIsNonConsumablePurchasedResult(n2, false)");
    }

    @Test
    public void isSubscriptionActiveFindsOwnedSubscription() {
        PlayStoreStandIn.addOwnedPurchase("premium", SUBS, PurchaseState.PURCHASED, true);
        connect();
        billing.isSubscriptionActive("premium", "a1");
        assertCalls("nativeOnIsSubscriptionActiveResult(a1, true)");
    }

    @Test
    public void launchBillingFlowBuysAndAcknowledges() throws Exception {
        PlayStoreStandIn.queuePurchase("premium", PurchaseState.PURCHASED);
        connect();
        // trial-token matches premium's second offer. The boolean true comes back as the
        // callback's last argument, and the purchase is reported acknowledged.
        billing.launchBillingFlow(activity, "premium", SUBS, "trial-token", true, "b1");
        JSONObject purchase = new JSONObject(arg(0, 1));
        assertCalls("nativeOnPurchaseSuccess(b1, *, true)");
        assertEquals(PurchaseState.PURCHASED, purchase.getInt("purchaseState"));
        assertTrue(purchase.getBoolean("isAcknowledged"));
        assertEquals(activity.getPackageName(), purchase.getString("packageName"));
        billing.isSubscriptionActive("premium", "a1");
        assertCalls("nativeOnIsSubscriptionActiveResult(a1, true)");
    }

    @Test
    public void processPendingPurchasesAcknowledgesEachUnacknowledgedThenCompletes() throws Exception {
        // Of these three, only coins is both purchased and unacknowledged, so it alone gets a
        // success callback; gems is already acknowledged and gold is still pending.
        String token = PlayStoreStandIn.addOwnedPurchase("coins", INAPP, PurchaseState.PURCHASED, false);
        PlayStoreStandIn.addOwnedPurchase("gems", INAPP, PurchaseState.PURCHASED, true);
        PlayStoreStandIn.addOwnedPurchase("gold", INAPP, PurchaseState.PENDING, false);
        connect();
        billing.processPendingPurchases(INAPP, "p1");
        assertEquals(token, new JSONObject(arg(0, 1)).getString("purchaseToken"));
        assertCalls("nativeOnPendingPurchasesProcessingSuccessful(p1, *)", "nativeOnPendingPurchasesProcessingCompleted(p1)");
        // coins now counts as owned, which an unacknowledged purchase does not (see
        // ownershipLeavesOutPendingAndUnacknowledgedPurchases).
        billing.isNonConsumableProductPurchased("coins", "n1");
        assertCalls("nativeOnIsNonConsumablePurchasedResult(n1, true)");
    }

    @Test
    public void acknowledgePurchaseMarksItAcknowledged() {
        String token = PlayStoreStandIn.addOwnedPurchase("coins", INAPP, PurchaseState.PURCHASED, false);
        connect();
        billing.acknowledgePurchase(token, "k1");
        // An unknown token gets the store's code 8, with the manager adding its Acknowledge failed
        // prefix.
        billing.acknowledgePurchase("unknown", "k2");
        assertCalls("nativeAcknowledgeSuccess(k1, " + token + ")",
                "nativeAcknowledgeFailure(k2, 8, Acknowledge failed: Unknown purchase token)");
        // The acknowledgement stuck: the purchase now counts as owned.
        billing.isNonConsumableProductPurchased("coins", "n1");
        assertCalls("nativeOnIsNonConsumablePurchasedResult(n1, true)");
    }

    @Test
    public void consumePurchaseReportsByRequestOrByToken() {
        String manual = PlayStoreStandIn.addOwnedPurchase("coins", INAPP, PurchaseState.PURCHASED, true);
        String auto = PlayStoreStandIn.addOwnedPurchase("gems", INAPP, PurchaseState.PURCHASED, true);
        connect();
        // With true the result is reported by request id; with false it comes through the Auto
        // callback keyed by the purchase token.
        billing.consumePurchase(manual, true, "c1");
        billing.consumePurchase(auto, false, "c2");
        // Consuming removes the purchase from the store, so the second try on each token fails
        // with 8.
        billing.consumePurchase(manual, true, "c3");
        billing.consumePurchase(auto, false, "c4");
        assertCalls("nativeConsumeSuccess(c1)", "nativeConsumeSuccessAuto(" + auto + ")",
                "nativeConsumeFailure(c3, 8, Unknown purchase token)",
                "nativeConsumeFailureAuto(" + auto + ", 8, Unknown purchase token)");
    }

    @Test
    public void isFeatureSupportedAsksTheClient() {
        connect();
        assertTrue(billing.isFeatureSupported("subscriptions"));
        assertFalse(billing.isFeatureSupported("no-such-feature"));
    }

    @Test
    public void showInAppMessagesReportsAnActionTaken() {
        // 1 is the result the manager turns into an action-taken callback.
        PlayStoreStandIn.setInAppMessageResult(1);
        connect();
        billing.showInAppMessages(activity);
        assertCalls("nativeOnInAppMessagesActionTaken()");
    }

    // ---- Rules and error paths ----

    @Test
    public void everyJobAnswersNotReadyWithoutAConnection() {
        // There is no initBilling here, since setUp ended the connection.
        billing.queryProductDetails(Arrays.asList("coins"), INAPP, "r1");
        billing.querySingleProductDetails("coins", INAPP, "r2");
        billing.queryOwnedPurchases(INAPP, "r3");
        billing.isNonConsumableProductPurchased("coins", "r4");
        billing.isSubscriptionActive("premium", "r5");
        billing.processPendingPurchases(INAPP, "r6");
        billing.launchBillingFlow(activity, "coins", INAPP, null, true, "r7");
        billing.acknowledgePurchase("t", "r8");
        billing.consumePurchase("t", true, "r9");
        billing.consumePurchase("t", false, "r10");
        billing.showInAppMessages(activity);
        assertFalse(billing.isFeatureSupported("subscriptions"));
        assertFalse(billing.isBillingReady());
        // Most jobs fail with -1. The ownership checks answer false instead, launchBillingFlow
        // uses 6, the Auto consume reports the token t in place of a request id, and the in-app
        // message failure carries no id.
        assertCalls("nativeOnProductsQueryFailed(r1, -1, BillingClient not ready)",
                "nativeOnSingleProductQueryFailed(r2, -1, BillingClient not ready)",
                "nativeOnOwnedPurchasesQueryFailed(r3, -1, BillingClient not ready)",
                "nativeOnIsNonConsumablePurchasedResult(r4, false)",
                "nativeOnIsSubscriptionActiveResult(r5, false)",
                "nativeOnPendingPurchasesProcessingFailed(r6, -1, BillingClient not ready)",
                "nativePurchaseFailure(r7, 6, BillingClient not ready)",
                "nativeAcknowledgeFailure(r8, -1, BillingClient not ready)",
                "nativeConsumeFailure(r9, -1, BillingClient not ready)",
                "nativeConsumeFailureAuto(t, -1, BillingClient not ready)",
                "nativeOnInAppMessagesFailed(-1, BillingClient not ready)");
    }

    @Test
    public void failedSetupAndDisconnectReachInitFailure() {
        // failNext is taken by the next store call, here startConnection, which then answers 3.
        PlayStoreStandIn.failNext(BillingResponseCode.BILLING_UNAVAILABLE);
        billing.initBilling(activity);
        assertCalls("nativeInitFailure(3, Failure set by PlayStoreStandIn.failNext)");
        assertFalse(billing.isBillingReady());
        // A retry after a failed setup connects.
        billing.initBilling(activity);
        // A dropped service reaches nativeInitFailure with -1 and leaves the manager not ready, so
        // the following query fails without reaching the store.
        PlayStoreStandIn.disconnect();
        billing.queryOwnedPurchases(INAPP, "o1");
        assertCalls("nativeInitSuccess()", "nativeInitFailure(-1, Billing service disconnected.)",
                "nativeOnOwnedPurchasesQueryFailed(o1, -1, BillingClient not ready)");
        // A fresh initBilling recovers the connection.
        billing.initBilling(activity);
        assertCalls("nativeInitSuccess()");
    }

    @Test
    public void failedQueriesReportTheirCode() {
        connect();
        // Each failNext is used up by the one call after it, which is why the single-product query
        // below runs normally.
        PlayStoreStandIn.failNext(BillingResponseCode.SERVICE_UNAVAILABLE);
        billing.queryProductDetails(Arrays.asList("coins"), INAPP, "q1");
        PlayStoreStandIn.failNext(BillingResponseCode.ERROR);
        billing.processPendingPurchases(INAPP, "p1");
        // The store answers OK with no match, and the manager turns the empty answer into 6
        // Product not found.
        billing.querySingleProductDetails("unknown", INAPP, "s1");
        assertCalls("nativeOnProductsQueryFailed(q1, 2, Query failed: Failure set by PlayStoreStandIn.failNext)",
                "nativeOnPendingPurchasesProcessingFailed(p1, 6, Pending purchases processing failed: "
                        + "Failure set by PlayStoreStandIn.failNext)",
                "nativeOnSingleProductQueryFailed(s1, 6, Product not found)");
    }

    @Test
    public void ownershipLeavesOutPendingAndUnacknowledgedPurchases() {
        // Pending coins, unacknowledged gems and pending premium: none of these counts as owned or
        // active.
        PlayStoreStandIn.addOwnedPurchase("coins", INAPP, PurchaseState.PENDING, true);
        PlayStoreStandIn.addOwnedPurchase("gems", INAPP, PurchaseState.PURCHASED, false);
        PlayStoreStandIn.addOwnedPurchase("premium", SUBS, PurchaseState.PENDING, true);
        connect();
        billing.queryOwnedPurchases(INAPP, "o1");
        // The owned query gives an empty JSON array, not a missing argument.
        assertEquals("[]", arg(0, 1));
        billing.isNonConsumableProductPurchased("coins", "n1");
        billing.isNonConsumableProductPurchased("gems", "n2");
        billing.isSubscriptionActive("premium", "a1");
        assertCalls("nativeOnOwnedPurchasesQueried(o1, *)", "nativeOnIsNonConsumablePurchasedResult(n1, false)",
                "nativeOnIsNonConsumablePurchasedResult(n2, false)", "nativeOnIsSubscriptionActiveResult(a1, false)");
    }

    @Test
    public void pendingPurchasesResolveToTheirRequestsByToken() throws Exception {
        // Two pending states are queued, one for each launch.
        PlayStoreStandIn.queuePurchase("premium", PurchaseState.PENDING);
        PlayStoreStandIn.queuePurchase("premium", PurchaseState.PENDING);
        connect();
        // An empty offer token, like null in other tests, does not fail the way bad-token does, so
        // the manager must supply a known offer token itself.
        billing.launchBillingFlow(activity, "premium", SUBS, "", false, "first");
        billing.launchBillingFlow(activity, "premium", SUBS, "monthly-token", true, "second");
        String firstToken = new JSONObject(arg(0, 1)).getString("purchaseToken");
        String secondToken = new JSONObject(arg(1, 1)).getString("purchaseToken");
        assertEquals(PurchaseState.PENDING, new JSONObject(arg(0, 1)).getInt("purchaseState"));
        assertCalls("nativeOnPurchasePending(first, *)", "nativeOnPurchasePending(second, *)");
        // Completing the purchases in reverse order shows that each result goes to the request
        // whose purchase has that token.
        PlayStoreStandIn.completePendingPurchase(secondToken);
        PlayStoreStandIn.completePendingPurchase(firstToken);
        assertEquals(secondToken, new JSONObject(arg(0, 1)).getString("purchaseToken"));
        // The last argument follows each request's own boolean.
        assertCalls("nativeOnPurchaseSuccess(second, *, true)", "nativeOnPurchaseSuccess(first, *, false)");
    }

    @Test
    public void cancelFailsEveryRequestInFlight() {
        // Only coins is queued, so the second launch ends canceled. The canceled answer names no
        // purchase, and the manager fails b1, still pending, as well as b2.
        PlayStoreStandIn.queuePurchase("coins", PurchaseState.PENDING);
        connect();
        billing.launchBillingFlow(activity, "coins", INAPP, null, true, "b1");
        billing.launchBillingFlow(activity, "premium", SUBS, null, true, "b2");
        assertCalls("nativeOnPurchasePending(b1, *)", "nativePurchaseFailure(b1, 1, User canceled purchase)",
                "nativePurchaseFailure(b2, 1, User canceled purchase)");
    }

    @Test
    public void failedAcknowledgementFailsAndDropsTheRequest() throws Exception {
        PlayStoreStandIn.queuePurchase("coins", PurchaseState.PENDING);
        connect();
        billing.launchBillingFlow(activity, "coins", INAPP, null, true, "b1");
        String token = new JSONObject(arg(0, 1)).getString("purchaseToken");
        // The acknowledgement made when the purchase completes takes this ERROR, so b1 fails with
        // 6. Because b1 is then dropped, the later cancel fails only b2.
        PlayStoreStandIn.failNext(BillingResponseCode.ERROR);
        PlayStoreStandIn.completePendingPurchase(token);
        billing.launchBillingFlow(activity, "premium", SUBS, null, true, "b2");
        assertCalls("nativeOnPurchasePending(b1, *)",
                "nativePurchaseFailure(b1, 6, Acknowledge failed: Failure set by PlayStoreStandIn.failNext)",
                "nativePurchaseFailure(b2, 1, User canceled purchase)");
    }

    @Test
    public void launchFailuresFailOnlyTheirRequest() {
        // basic has no subscription offers, so its launch finds none to use.
        PlayStoreStandIn.addProduct("{\"productId\":\"basic\",\"productType\":\"subs\"}");
        PlayStoreStandIn.addOwnedPurchase("coins", INAPP, PurchaseState.PURCHASED, true);
        connect();
        billing.launchBillingFlow(activity, "unknown", INAPP, null, true, "b1");
        billing.launchBillingFlow(activity, "basic", SUBS, null, true, "b2");
        billing.launchBillingFlow(activity, "premium", SUBS, "bad-token", true, "b3");
        // coins is already owned, so the store refuses with 7.
        billing.launchBillingFlow(activity, "coins", INAPP, null, true, "b4");
        // This failure is taken by the product details query that the manager runs before
        // launching, giving code 2.
        PlayStoreStandIn.failNext(BillingResponseCode.SERVICE_UNAVAILABLE);
        billing.launchBillingFlow(activity, "coins", INAPP, null, true, "b5");
        // This cancel fails only b6, which shows that none of b1 to b5 was left in flight.
        billing.launchBillingFlow(activity, "premium", SUBS, null, true, "b6");
        assertCalls("nativePurchaseFailure(b1, 4, No product details found)",
                "nativePurchaseFailure(b2, 4, No subscription offers found)",
                "nativePurchaseFailure(b3, 5, Failed to launch billing flow: Unknown offer token: bad-token)",
                "nativePurchaseFailure(b4, 7, Failed to launch billing flow: Item is already owned)",
                "nativePurchaseFailure(b5, 2, Product details query failed: Failure set by PlayStoreStandIn.failNext)",
                "nativePurchaseFailure(b6, 1, User canceled purchase)");
    }

    @Test
    public void emptyTokensAreRefused() {
        connect();
        // Null and empty tokens are refused with 5 before the store is asked. The Auto form
        // reports the empty token, which prints as nothing.
        billing.acknowledgePurchase("", "k1");
        billing.consumePurchase(null, true, "c1");
        billing.consumePurchase("", false, "c2");
        assertCalls("nativeAcknowledgeFailure(k1, 5, Invalid purchase token)",
                "nativeConsumeFailure(c1, 5, Invalid purchase token)",
                "nativeConsumeFailureAuto(, 5, Invalid purchase token)");
    }

    @Test
    public void inAppMessageResultsOtherThanActionTaken() {
        connect();
        // With the value the reset leaves, the manager makes no callback at all.
        billing.showInAppMessages(activity);
        // The manager does not know 3, so it fails with 6 and names the value.
        PlayStoreStandIn.setInAppMessageResult(3);
        billing.showInAppMessages(activity);
        PlayStoreStandIn.failNext(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        billing.showInAppMessages(activity);
        assertCalls("nativeOnInAppMessagesFailed(6, Unknown InAppMessage response: 3)",
                "nativeOnInAppMessagesFailed(-2, Failure set by PlayStoreStandIn.failNext)");
    }
}
