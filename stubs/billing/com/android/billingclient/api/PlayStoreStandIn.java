// Stand-in for the Play Billing library (not the real one, see README): only what BillingManager calls.
package com.android.billingclient.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory store behind every stand-in BillingClient: the catalogue and the owned purchases,
 * and the calls with which a test or the example sets it up. Nothing is owned and nobody pays
 * unless one of these calls says so.
 */
public final class PlayStoreStandIn {
    static final List<ProductDetails> catalogue = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<BillingClient> clients = new ArrayList<>();
    private static final Map<String, Deque<Integer>> queuedStates = new HashMap<>();
    static Integer failNext;
    static int inAppMessageResult;
    static String packageName; // the app's, from the context of the last client built
    private static int orderCount;

    private PlayStoreStandIn() {
    }

    /** Empties the store. Connected clients stay connected. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        queuedStates.clear();
        failNext = null;
        inAppMessageResult = InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED;
    }

    /** Adds a product, written with the field names that BillingManager writes. */
    public static void addProduct(String productJson) {
        try {
            catalogue.add(new ProductDetails(new JSONObject(productJson)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad product JSON: " + e.getMessage(), e);
        }
    }

    /** The next billing flow for this product ends with a new purchase in this state. */
    public static void queuePurchase(String productId, int purchaseState) {
        queuedStates.computeIfAbsent(productId, id -> new ArrayDeque<>()).add(purchaseState);
    }

    /** Adds an owned purchase and returns its token. */
    public static String addOwnedPurchase(String productId, String productType, int purchaseState, boolean acknowledged) {
        return own(productId, productType, purchaseState, acknowledged).getPurchaseToken();
    }

    /** The pending purchase with this token becomes PURCHASED, and every connected client hears it. */
    public static void completePendingPurchase(String purchaseToken) {
        int index = indexOfToken(purchaseToken);
        if (index < 0 || owned.get(index).getPurchaseState() != Purchase.PurchaseState.PENDING) {
            throw new IllegalArgumentException("No pending purchase with token " + purchaseToken);
        }
        Purchase purchase = owned.get(index).with(Purchase.PurchaseState.PURCHASED, false);
        owned.set(index, purchase);
        for (BillingClient client : new ArrayList<>(clients)) {
            client.purchasesUpdatedListener.onPurchasesUpdated(BillingClient.ok(), Collections.singletonList(purchase));
        }
    }

    /** The next call of any client answers this response code. */
    public static void failNext(int responseCode) {
        failNext = responseCode;
    }

    /** The service goes away: connected clients become not ready and hear it. */
    public static void disconnect() {
        for (BillingClient client : new ArrayList<>(clients)) {
            client.ready = false;
            clients.remove(client);
            client.stateListener.onBillingServiceDisconnected();
        }
    }

    public static void setInAppMessageResult(int responseCode) {
        inAppMessageResult = responseCode;
    }

    static Integer takeQueuedState(String productId) {
        Deque<Integer> states = queuedStates.get(productId);
        return states == null ? null : states.poll();
    }

    static boolean ownedProduct(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.productId.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    static int indexOfToken(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    static Purchase own(String productId, String productType, int purchaseState, boolean acknowledged) {
        orderCount++;
        Purchase purchase = new Purchase(UUID.randomUUID().toString(), "GPA.STANDIN-" + orderCount, productId, productType,
                purchaseState, packageName, System.currentTimeMillis(), acknowledged);
        owned.add(purchase);
        return purchase;
    }
}
