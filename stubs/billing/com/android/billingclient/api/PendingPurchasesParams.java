// Stand-in for the Play Billing library (not the real one, see README): only what BillingManager calls.
package com.android.billingclient.api;

/** Pending purchases are always possible in the stand-in; the builder only records nothing. */
public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public Builder enablePrepaidPlans() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
