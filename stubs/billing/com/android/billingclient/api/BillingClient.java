// Stand-in for the Play Billing library (not the real one, see README): only what BillingManager calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A client of the in-memory store in PlayStoreStandIn. Every call answers through its listener
 * before it returns.
 */
public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String IN_APP_MESSAGING = "bbb";
        public static final String PRODUCT_DETAILS = "fff";
    }

    private static final List<String> FEATURES = Arrays.asList(
            FeatureType.SUBSCRIPTIONS, FeatureType.IN_APP_MESSAGING, FeatureType.PRODUCT_DETAILS);

    final PurchasesUpdatedListener purchasesUpdatedListener;
    BillingClientStateListener stateListener;
    boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // Unlike the library, building here also stores the context's package name in
        // PlayStoreStandIn, and purchases made later carry it.
        PlayStoreStandIn.packageName = context.getPackageName();
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This and enableAutoServiceReconnection ignore their input here; with the latter set, the
         * library's client re-establishes a lost connection by itself.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * The library's build throws IllegalArgumentException when no purchases listener is set or
         * pending purchases are not enabled; this build checks neither.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** The failure set by PlayStoreStandIn.failNext, taken once. */
    private static BillingResult setFailure() {
        Integer code = PlayStoreStandIn.failNext;
        PlayStoreStandIn.failNext = null;
        return code == null ? null : new BillingResult(code, "Failure set by PlayStoreStandIn.failNext");
    }

    /** The answer a call gets before the store is asked: a failure set by failNext, or not ready. */
    private BillingResult refusal() {
        BillingResult failure = setFailure();
        if (failure != null || ready) {
            return failure;
        }
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not ready");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The library connects in the background and calls the listener later; here setup finishes,
     * taking any failNext failure, before startConnection returns.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        BillingResult failure = setFailure();
        if (failure != null) {
            listener.onBillingSetupFinished(failure);
            return;
        }
        ready = true;
        PlayStoreStandIn.clients.add(this);
        listener.onBillingSetupFinished(ok());
    }

    public void endConnection() {
        ready = false;
        PlayStoreStandIn.clients.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult refused = refusal();
        if (refused != null) {
            listener.onProductDetailsResponse(refused, new QueryProductDetailsResult(Collections.emptyList()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : PlayStoreStandIn.catalogue) {
                if (details.getProductId().equals(product.productId) && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult refused = refusal();
        if (refused != null) {
            listener.onQueryPurchasesResponse(refused, Collections.emptyList());
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : PlayStoreStandIn.owned) {
            if (purchase.productType.equals(params.productType)) {
                purchases.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(ok(), purchases);
    }

    /**
     * Nobody pays in the stand-in: the flow ends as canceled unless a test queued a purchase state
     * for the product with PlayStoreStandIn.queuePurchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult refused = refusal();
        if (refused != null) {
            return refused;
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (details.productType.equals(ProductType.INAPP) && PlayStoreStandIn.ownedProduct(details.getProductId())) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        }
        if (details.productType.equals(ProductType.SUBS) && !hasOffer(details, item.offerToken)) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token: " + item.offerToken);
        }
        Integer state = PlayStoreStandIn.takeQueuedState(details.getProductId());
        if (state == null) {
            purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        } else {
            Purchase purchase = PlayStoreStandIn.own(details.getProductId(), details.productType, state, false);
            purchasesUpdatedListener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
        }
        return ok();
    }

    private static boolean hasOffer(ProductDetails details, String offerToken) {
        if (details.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                if (offer.getOfferToken().equals(offerToken)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult refused = refusal();
        if (refused != null) {
            listener.onAcknowledgePurchaseResponse(refused);
            return;
        }
        int index = PlayStoreStandIn.indexOfToken(params.purchaseToken);
        if (index < 0) {
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"));
            return;
        }
        Purchase purchase = PlayStoreStandIn.owned.get(index);
        PlayStoreStandIn.owned.set(index, purchase.with(purchase.getPurchaseState(), true));
        listener.onAcknowledgePurchaseResponse(ok());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult refused = refusal();
        if (refused != null) {
            listener.onConsumeResponse(refused, params.purchaseToken);
            return;
        }
        int index = PlayStoreStandIn.indexOfToken(params.purchaseToken);
        if (index < 0) {
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"), params.purchaseToken);
            return;
        }
        PlayStoreStandIn.owned.remove(index);
        listener.onConsumeResponse(ok(), params.purchaseToken);
    }

    public BillingResult isFeatureSupported(String feature) {
        BillingResult refused = refusal();
        if (refused != null) {
            return refused;
        }
        return FEATURES.contains(feature) ? ok()
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        BillingResult refused = refusal();
        if (refused != null) {
            return refused;
        }
        listener.onInAppMessageResponse(new InAppMessageResult(PlayStoreStandIn.inAppMessageResult));
        return ok();
    }
}
