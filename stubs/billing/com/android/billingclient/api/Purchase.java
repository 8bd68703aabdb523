// Stand-in for the Play Billing library (not the real one, see README): only what BillingManager calls.
package com.android.billingclient.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/** One owned purchase as the store reported it; the store replaces it when its state changes. */
public final class Purchase {
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String purchaseToken;
    private final String orderId;
    final String productId;
    final String productType;
    private final int purchaseState;
    private final String packageName;
    private final long purchaseTime;
    private final boolean acknowledged;

    Purchase(String purchaseToken, String orderId, String productId, String productType,
             int purchaseState, String packageName, long purchaseTime, boolean acknowledged) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.productId = productId;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    Purchase with(int newState, boolean newAcknowledged) {
        return new Purchase(purchaseToken, orderId, productId, productType, newState, packageName, purchaseTime, newAcknowledged);
    }

    public @PurchaseState int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** The store takes no developer payload, so it is empty. */
    public String getDeveloperPayload() {
        return "";
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** The stand-in holds no signing key, so purchases carry no signature. */
    public String getSignature() {
        return "";
    }

    /** A subscription renews until it is canceled, and the stand-in cancels none. */
    public boolean isAutoRenewing() {
        return BillingClient.ProductType.SUBS.equals(productType);
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
