// Stand-in for the Play Billing library (not the real one, see README): only what BillingManager calls.
package com.android.billingclient.api;

/** The stand-in has one kind of in-app message, so the categories are not kept. */
public final class InAppMessageParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder addAllInAppMessageCategoriesToShow() {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
