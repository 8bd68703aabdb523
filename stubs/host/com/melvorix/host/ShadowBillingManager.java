// Stand-in for the engine's native side (not the engine, see README): it receives BillingManager's
// native callbacks, records each one in order and prints it as one line. It does nothing else.
package com.melvorix.host;

import com.melvorix.billing.BillingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BillingManager.class)
public class ShadowBillingManager {

    /** One callback as the engine received it. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return name + "(" + args.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
        }
    }

    /** Every callback since the last clear, in order. */
    public static final List<Call> calls = new ArrayList<>();

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println(call);
    }

    @Implementation
    protected static void nativeInitSuccess() {
        record("nativeInitSuccess");
    }

    @Implementation
    protected static void nativeInitFailure(int responseCode, String debugMessage) {
        record("nativeInitFailure", responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeOnProductsQueried(String requestId, String productsJson) {
        record("nativeOnProductsQueried", requestId, productsJson);
    }

    @Implementation
    protected static void nativeOnProductsQueryFailed(String requestId, int responseCode, String debugMessage) {
        record("nativeOnProductsQueryFailed", requestId, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeOnSingleProductQueried(String requestId, String productDetailsJson) {
        record("nativeOnSingleProductQueried", requestId, productDetailsJson);
    }

    @Implementation
    protected static void nativeOnSingleProductQueryFailed(String requestId, int responseCode, String debugMessage) {
        record("nativeOnSingleProductQueryFailed", requestId, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeOnOwnedPurchasesQueried(String requestId, String purchasesJson) {
        record("nativeOnOwnedPurchasesQueried", requestId, purchasesJson);
    }

    @Implementation
    protected static void nativeOnOwnedPurchasesQueryFailed(String requestId, int responseCode, String debugMessage) {
        record("nativeOnOwnedPurchasesQueryFailed", requestId, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeOnIsNonConsumablePurchasedResult(String requestId, boolean isPurchased) {
        record("nativeOnIsNonConsumablePurchasedResult", requestId, isPurchased);
    }

    @Implementation
    protected static void nativeOnIsSubscriptionActiveResult(String requestId, boolean isActive) {
        record("nativeOnIsSubscriptionActiveResult", requestId, isActive);
    }

    @Implementation
    protected static void nativeOnPurchaseSuccess(String requestId, String purchaseDetailsJson, boolean isManual) {
        record("nativeOnPurchaseSuccess", requestId, purchaseDetailsJson, isManual);
    }

    @Implementation
    protected static void nativePurchaseFailure(String requestId, int responseCode, String debugMessage) {
        record("nativePurchaseFailure", requestId, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeOnPurchasePending(String requestId, String purchaseDetailsJson) {
        record("nativeOnPurchasePending", requestId, purchaseDetailsJson);
    }

    @Implementation
    protected static void nativeOnPendingPurchasesProcessingSuccessful(String requestId, String purchaseDetailsJson) {
        record("nativeOnPendingPurchasesProcessingSuccessful", requestId, purchaseDetailsJson);
    }

    @Implementation
    protected static void nativeOnPendingPurchasesProcessingCompleted(String requestId) {
        record("nativeOnPendingPurchasesProcessingCompleted", requestId);
    }

    @Implementation
    protected static void nativeOnPendingPurchasesProcessingFailed(String requestId, int responseCode, String debugMessage) {
        record("nativeOnPendingPurchasesProcessingFailed", requestId, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeAcknowledgeSuccess(String requestId, String purchaseToken) {
        record("nativeAcknowledgeSuccess", requestId, purchaseToken);
    }

    @Implementation
    protected static void nativeAcknowledgeFailure(String requestId, int responseCode, String debugMessage) {
        record("nativeAcknowledgeFailure", requestId, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeConsumeSuccess(String requestId) {
        record("nativeConsumeSuccess", requestId);
    }

    @Implementation
    protected static void nativeConsumeFailure(String requestId, int responseCode, String debugMessage) {
        record("nativeConsumeFailure", requestId, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeConsumeSuccessAuto(String purchaseToken) {
        record("nativeConsumeSuccessAuto", purchaseToken);
    }

    @Implementation
    protected static void nativeConsumeFailureAuto(String purchaseToken, int responseCode, String debugMessage) {
        record("nativeConsumeFailureAuto", purchaseToken, responseCode, debugMessage);
    }

    @Implementation
    protected static void nativeOnInAppMessagesActionTaken() {
        record("nativeOnInAppMessagesActionTaken");
    }

    @Implementation
    protected static void nativeOnInAppMessagesFailed(int responseCode, String debugMessage) {
        record("nativeOnInAppMessagesFailed", responseCode, debugMessage);
    }
}
