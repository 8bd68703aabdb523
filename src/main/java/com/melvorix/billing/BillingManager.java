/*
 * Connects native code to Google Play Billing. Each public method starts an asynchronous Play
 * Billing call and reports the outcome through one of the static native callbacks, often as a JSON
 * string built from ProductDetails or Purchase fields. One shared instance holds the
 * BillingClient. initBilling must succeed first; until then the query, purchase, acknowledge and
 * consume methods only report a not-ready failure. launchBillingFlow registers each purchase in
 * activePurchaseRequests. onPurchasesUpdated passes each result to handlePurchase, which matches
 * the Purchase to a request, acknowledges it when needed and removes the request once resolved.
 */
package com.melvorix.billing;

import android.app.Activity;

import androidx.annotation.Keep;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles connecting to Google Play billing and purchase lifecycle.
 */
@Keep
public class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Replaced by initBilling when absent or not ready, and set to null by endBillingConnection.
     * The other methods check it for null and readiness before use, so a call made before setup
     * completes fails at once instead of waiting.
     */
    private BillingClient billingClient;
    /**
     * Created lazily by getInstance. The native callbacks are static, so they never receive this
     * instance.
     */
    private static BillingManager instance;

    // Track all in-flight purchase requests individually; a completed purchase is resolved
    // to its request by purchase token, or by productId before a token has been stored.
    private final List<PurchaseRequest> activePurchaseRequests = new ArrayList<>();

    /**
     * Returns the one shared manager and creates it on the first call. The client built by
     * initBilling sends purchase updates to the instance that built it, and the request list is an
     * instance field. initBilling and launchBillingFlow must therefore run on this same instance
     * for requests to be found again.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * One purchase attempt in flight. requestId is what the native callbacks report back.
     * productId drives the fallback match in handlePurchase. isManual is passed unchanged to
     * nativeOnPurchaseSuccess.
     */
    private static class PurchaseRequest {
        String requestId;
        String productId;
        boolean isManual;
        String purchaseToken; // Set once Play Billing assigns a token for this purchase

        PurchaseRequest(String requestId, String productId, boolean isManual) {
            this.requestId = requestId;
            this.productId = productId;
            this.isManual = isManual;
            this.purchaseToken = null;
        }
    }

    /**
     * If a ready client already exists, success is reported at once and no client is built.
     * Otherwise a new client replaces any existing one, with this object as both the purchases
     * listener and the connection listener, and the outcome arrives later through
     * onBillingSetupFinished.
     */
    public void initBilling(Activity activity) {
        if (billingClient != null && billingClient.isReady()) {
            nativeInitSuccess();
            return;
        }

        // Pending purchases are enabled for one-time products and prepaid plans, so
        // onPurchasesUpdated can deliver purchases in the PENDING state that handlePurchase keeps
        // registered. Automatic service reconnection is also turned on.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build())
                .enableAutoServiceReconnection()
                .build();

        // startConnection returns at once. nativeInitSuccess or nativeInitFailure is called later
        // from onBillingSetupFinished, not here.
        billingClient.startConnection(this);
    }

    /**
     * Closes the connection and drops the client, so every later call reports not ready until
     * initBilling runs again. With no client this does nothing.
     */
    public void endBillingConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * True only while a client exists and reports itself ready. After endBillingConnection this
     * stays false until the next successful initBilling.
     */
    public boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Asks Play for details of all listed IDs in one request and reports them as one JSON array
     * string. The not-ready failure uses SERVICE_DISCONNECTED, a non-OK response passes Play's own
     * code, and a null list or any exception while building the JSON maps to ERROR. An empty list
     * is not an error here and yields "[]", unlike querySingleProductDetails.
     */
    public void queryProductDetails(List<String> productIds, String productType, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeOnProductsQueryFailed(requestId, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            return;
        }

        // Every ID shares the single productType argument, so one-time and subscription products
        // need separate calls.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        // The lambda runs when Play answers. requestId and productType are captured so the answer
        // reaches the right native caller.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            if (responseCode != BillingClient.BillingResponseCode.OK) {
                nativeOnProductsQueryFailed(requestId, responseCode, "Query failed: " + debugMessage);
                return;
            }

            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            if (productDetailsList == null) {
                nativeOnProductsQueryFailed(requestId, BillingClient.BillingResponseCode.ERROR, "Empty result list");
                return;
            }

            try {
                JSONArray productsArray = new JSONArray();

                // The array holds only the products Play returned, so an ID Play did not return is
                // missing from the array rather than reported as a failure.
                for (ProductDetails details : productDetailsList) {
                    JSONObject productObj = new JSONObject();
                    productObj.put("productId", details.getProductId());
                    productObj.put("title", details.getTitle());
                    productObj.put("description", details.getDescription());
                    productObj.put("name", details.getName());
                    // productType is echoed from the caller's argument, not read from
                    // ProductDetails.
                    productObj.put("productType", productType);

                    // One-time purchase details
                    ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = details.getOneTimePurchaseOfferDetails();
                    // Present only for one-time products. When it is absent, the key is left out
                    // of the object rather than set to null.
                    if (oneTimeDetails != null) {
                        JSONObject oneTimePurchaseDetailsObj = new JSONObject();
                        // Prices are in micros, millionths of the currency unit, so a price of
                        // 0.99 arrives as 990000. formattedPrice is the display string.
                        oneTimePurchaseDetailsObj.put("priceAmountMicros", oneTimeDetails.getPriceAmountMicros());
                        oneTimePurchaseDetailsObj.put("formattedPrice", oneTimeDetails.getFormattedPrice());
                        oneTimePurchaseDetailsObj.put("priceCurrencyCode", oneTimeDetails.getPriceCurrencyCode());
                        productObj.put("oneTimePurchaseOfferDetails", oneTimePurchaseDetailsObj);
                    }

                    // Subscription offers
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = details.getSubscriptionOfferDetails();
                    // A null offer list and an empty one are treated alike: the
                    // subscriptionOfferDetails key is omitted, so readers must test for the key.
                    if (subscriptionOffers != null && !subscriptionOffers.isEmpty()) {
                        JSONArray subscriptionOffersArray = new JSONArray();

                        for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOffers) {
                            JSONObject offerDetailsObj = new JSONObject();
                            offerDetailsObj.put("basePlanId", offerDetails.getBasePlanId());
                            offerDetailsObj.put("offerId", offerDetails.getOfferId());
                            // offerToken is the value a caller later passes to launchBillingFlow
                            // to choose this particular offer.
                            offerDetailsObj.put("offerToken", offerDetails.getOfferToken());

                            // Tags are copied as they are. An offer with no tags yields an empty
                            // array, not a missing key.
                            JSONArray tagsArray = new JSONArray();
                            for (String tag : offerDetails.getOfferTags()) {
                                tagsArray.put(tag);
                            }
                            offerDetailsObj.put("offerTags", tagsArray);

                            JSONArray pricingPhasesArray = new JSONArray();
                            // Each phase is one step of the offer, for example a trial followed by
                            // a recurring price. billingCycleCount and recurrenceMode are the raw
                            // integers from PricingPhase.
                            for (ProductDetails.PricingPhase phase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                                JSONObject phaseObj = new JSONObject();
                                phaseObj.put("billingCycleCount", phase.getBillingCycleCount());
                                phaseObj.put("recurrenceMode", phase.getRecurrenceMode());
                                phaseObj.put("priceAmountMicros", phase.getPriceAmountMicros());
                                phaseObj.put("billingPeriod", phase.getBillingPeriod());
                                phaseObj.put("formattedPrice", phase.getFormattedPrice());
                                phaseObj.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                                pricingPhasesArray.put(phaseObj);
                            }
                            offerDetailsObj.put("pricingPhases", pricingPhasesArray);

                            subscriptionOffersArray.put(offerDetailsObj);
                        }

                        productObj.put("subscriptionOfferDetails", subscriptionOffersArray);
                    }

                    productsArray.put(productObj);
                }

                // Call native method with the JSON string
                nativeOnProductsQueried(requestId, productsArray.toString());

            } catch (Exception e) {
                // Any exception from the JSON building lands here and no partial array is sent.
                // Every path of this method makes exactly one native call per requestId.
                nativeOnProductsQueryFailed(requestId, BillingClient.BillingResponseCode.ERROR, "JSON serialization failed: " + e.getMessage());
            }
        });
    }

    /**
     * Reports the owned purchases of one type as a JSON array. Only purchases that are both
     * PURCHASED and acknowledged are included; pending and unacknowledged ones are left to
     * processPendingPurchases.
     */
    public void queryOwnedPurchases(String productType, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeOnOwnedPurchasesQueryFailed(requestId, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            return;
        }

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        nativeOnOwnedPurchasesQueryFailed(requestId, responseCode, "Query failed: " + billingResult.getDebugMessage());
                        return;
                    }

                    try {
                        JSONArray resultsArray = new JSONArray();

                        // A null purchase list is treated as owning nothing and reported as "[]",
                        // not as a failure.
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                // Only handle purchases that have been completed and acknowledged
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                                if (!purchase.isAcknowledged()) continue;

                                JSONObject purchaseObj = new JSONObject();
                                purchaseObj.put("purchaseState", purchase.getPurchaseState());
                                // quantity is always written as 1, whatever the purchase holds.
                                purchaseObj.put("quantity", 1);
                                purchaseObj.put("purchaseTime", purchase.getPurchaseTime());
                                purchaseObj.put("developerPayload", purchase.getDeveloperPayload());
                                purchaseObj.put("orderId", purchase.getOrderId());
                                purchaseObj.put("packageName", purchase.getPackageName());
                                purchaseObj.put("purchaseToken", purchase.getPurchaseToken());
                                purchaseObj.put("signature", purchase.getSignature());
                                purchaseObj.put("isAcknowledged", purchase.isAcknowledged());
                                purchaseObj.put("isAutoRenewing", purchase.isAutoRenewing());

                                JSONArray productsArray = new JSONArray();
                                // One purchase can cover several product IDs, so products is an
                                // array rather than a single ID.
                                for (String productId : purchase.getProducts()) {
                                    productsArray.put(productId);
                                }
                                purchaseObj.put("products", productsArray);

                                resultsArray.put(purchaseObj);
                            }
                        }

                        nativeOnOwnedPurchasesQueried(requestId, resultsArray.toString());

                    } catch (Exception e) {
                        nativeOnOwnedPurchasesQueryFailed(requestId, BillingClient.BillingResponseCode.ERROR, "JSON serialization failed: " + e.getMessage());
                    }
                }
        );
    }

    /**
     * Same query and JSON shape as queryProductDetails, but for one ID, reported as a single
     * object instead of an array. Only the first returned entry is used.
     */
    public void querySingleProductDetails(String productId, String productType, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeOnSingleProductQueryFailed(requestId, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            return;
        }

        // Create query parameters for a single product
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            if (responseCode != BillingClient.BillingResponseCode.OK) {
                nativeOnSingleProductQueryFailed(requestId, responseCode, "Query failed: " + debugMessage);
                return;
            }

            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            // Unlike the multi-product query, an empty list counts as a failure here and is
            // reported with ERROR as not found.
            if (productDetailsList == null || productDetailsList.isEmpty()) {
                nativeOnSingleProductQueryFailed(requestId, BillingClient.BillingResponseCode.ERROR, "Product not found");
                return;
            }

            try {
                ProductDetails details = productDetailsList.get(0);
                JSONObject productObj = new JSONObject();
                productObj.put("productId", details.getProductId());
                productObj.put("title", details.getTitle());
                productObj.put("description", details.getDescription());
                productObj.put("name", details.getName());
                productObj.put("productType", productType);

                // One-time purchase details
                ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = details.getOneTimePurchaseOfferDetails();
                if (oneTimeDetails != null) {
                    JSONObject oneTimePurchaseDetailsObj = new JSONObject();
                    oneTimePurchaseDetailsObj.put("priceAmountMicros", oneTimeDetails.getPriceAmountMicros());
                    oneTimePurchaseDetailsObj.put("formattedPrice", oneTimeDetails.getFormattedPrice());
                    oneTimePurchaseDetailsObj.put("priceCurrencyCode", oneTimeDetails.getPriceCurrencyCode());
                    productObj.put("oneTimePurchaseOfferDetails", oneTimePurchaseDetailsObj);
                }

                // Subscription offers
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = details.getSubscriptionOfferDetails();
                if (subscriptionOffers != null && !subscriptionOffers.isEmpty()) {
                    JSONArray subscriptionOffersArray = new JSONArray();

                    for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOffers) {
                        JSONObject offerDetailsObj = new JSONObject();
                        offerDetailsObj.put("basePlanId", offerDetails.getBasePlanId());
                        offerDetailsObj.put("offerId", offerDetails.getOfferId());
                        offerDetailsObj.put("offerToken", offerDetails.getOfferToken());

                        JSONArray tagsArray = new JSONArray();
                        for (String tag : offerDetails.getOfferTags()) {
                            tagsArray.put(tag);
                        }
                        offerDetailsObj.put("offerTags", tagsArray);

                        JSONArray pricingPhasesArray = new JSONArray();
                        for (ProductDetails.PricingPhase phase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                            JSONObject phaseObj = new JSONObject();
                            phaseObj.put("billingCycleCount", phase.getBillingCycleCount());
                            phaseObj.put("recurrenceMode", phase.getRecurrenceMode());
                            phaseObj.put("priceAmountMicros", phase.getPriceAmountMicros());
                            phaseObj.put("billingPeriod", phase.getBillingPeriod());
                            phaseObj.put("formattedPrice", phase.getFormattedPrice());
                            phaseObj.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                            pricingPhasesArray.put(phaseObj);
                        }
                        offerDetailsObj.put("pricingPhases", pricingPhasesArray);
                        subscriptionOffersArray.put(offerDetailsObj);
                    }

                    productObj.put("subscriptionOfferDetails", subscriptionOffersArray);
                }

                // Call native method with the JSON string
                nativeOnSingleProductQueried(requestId, productObj.toString());

            } catch (Exception e) {
                nativeOnSingleProductQueryFailed(requestId, BillingClient.BillingResponseCode.ERROR, "JSON serialization failed: " + e.getMessage());
            }
        });
    }

    /**
     * A yes/no ownership check that answers false on every failure path, so native code cannot
     * tell "not owned" from "not ready" or a failed query. The answer is true only when some INAPP
     * purchase lists the productId, is PURCHASED and is acknowledged; pending or unacknowledged
     * purchases count as not purchased.
     */
    public void isNonConsumableProductPurchased(String productId, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeOnIsNonConsumablePurchasedResult(requestId, false);
            return;
        }

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        nativeOnIsNonConsumablePurchasedResult(requestId, false);
                        return;
                    }

                    // The search stops at the first matching purchase; other purchases of the same
                    // product are not inspected.
                    boolean isPurchased = false;
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getProducts().contains(productId)
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                    && purchase.isAcknowledged()) {
                                isPurchased = true;
                                break;
                            }
                        }
                    }
                    nativeOnIsNonConsumablePurchasedResult(requestId, isPurchased);
                }
        );
    }

    /**
     * The same check as isNonConsumableProductPurchased, run against SUBS purchases. A
     * subscription counts as active only if Play returns it as PURCHASED and acknowledged.
     */
    public void isSubscriptionActive(String productId, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeOnIsSubscriptionActiveResult(requestId, false);
            return;
        }

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        nativeOnIsSubscriptionActiveResult(requestId, false);
                        return;
                    }

                    boolean isActive = false;
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getProducts().contains(productId)
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                    && purchase.isAcknowledged()) {
                                isActive = true;
                                break;
                            }
                        }
                    }
                    nativeOnIsSubscriptionActiveResult(requestId, isActive);
                }
        );
    }

    /**
     * Finds purchases of the given type that are PURCHASED but not yet acknowledged. It starts
     * acknowledging each one and reports it through nativeOnPendingPurchasesProcessingSuccessful,
     * then sends one nativeOnPendingPurchasesProcessingCompleted. Purchases in the PENDING state
     * are skipped. If nothing qualifies, only the completed callback fires.
     */
    public void processPendingPurchases(String productType, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeOnPendingPurchasesProcessingFailed(requestId, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            return;
        }

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        nativeOnPendingPurchasesProcessingFailed(requestId, responseCode,
                                "Pending purchases processing failed: " + billingResult.getDebugMessage());
                        return;
                    }

                    try {
                        // A null or empty list skips the loop and goes straight to the completed
                        // callback.
                        if (purchases != null && !purchases.isEmpty()) {
                            // Process each pending purchase
                            for (Purchase purchase : purchases) {
                                // Only handle purchases that have been completed but not acknowledged yet
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                        !purchase.isAcknowledged()) {

                                    // Acknowledge the purchase
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();

                                    // The acknowledgment runs asynchronously and nothing waits for
                                    // it. The JSON below is built and reported before it finishes
                                    // and carries isAcknowledged as read from the query, which is
                                    // false for every purchase reaching this point.
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResult -> {
                                        // The acknowledgment result is not reported
                                    });

                                    // Create JSON for this purchase to notify
                                    JSONObject purchaseObj = new JSONObject();
                                    purchaseObj.put("purchaseState", purchase.getPurchaseState());
                                    purchaseObj.put("quantity", 1);
                                    purchaseObj.put("purchaseTime", purchase.getPurchaseTime());
                                    purchaseObj.put("developerPayload", purchase.getDeveloperPayload());
                                    purchaseObj.put("orderId", purchase.getOrderId());
                                    purchaseObj.put("packageName", purchase.getPackageName());
                                    purchaseObj.put("purchaseToken", purchase.getPurchaseToken());
                                    purchaseObj.put("signature", purchase.getSignature());
                                    purchaseObj.put("isAcknowledged", purchase.isAcknowledged());
                                    purchaseObj.put("isAutoRenewing", purchase.isAutoRenewing());

                                    // Add products
                                    JSONArray productsArray = new JSONArray();
                                    for (String productId : purchase.getProducts()) {
                                        productsArray.put(productId);
                                    }
                                    purchaseObj.put("products", productsArray);

                                    // Notify about a successfully processed pending purchase
                                    nativeOnPendingPurchasesProcessingSuccessful(requestId, purchaseObj.toString());
                                }
                            }
                        }

                        // Notify that processing is complete
                        nativeOnPendingPurchasesProcessingCompleted(requestId);

                    } catch (Exception e) {
                        // If an exception is thrown partway through the loop, earlier purchases
                        // may already have been reported as successful before this failure is
                        // sent, and the completed callback is not sent.
                        nativeOnPendingPurchasesProcessingFailed(requestId, BillingClient.BillingResponseCode.ERROR,
                                "Failed to serialize pending purchases: " + e.getMessage());
                    }
                }
        );
    }

    /**
     * Registers the request, queries the product's details, picks an offer for subscriptions and
     * opens the Play purchase screen. Every early exit reports nativePurchaseFailure and removes
     * the request. After a successful launch the request stays registered, and its final result
     * arrives later through onPurchasesUpdated and handlePurchase.
     */
    public void launchBillingFlow(Activity activity, String productId, String productType, String offerToken, boolean isManual, String requestId) {
        // Register this request so handlePurchase can resolve it even with concurrent purchases in flight
        PurchaseRequest newRequest = new PurchaseRequest(requestId, productId, isManual);
        activePurchaseRequests.add(newRequest);

        if (billingClient == null || !billingClient.isReady()) {
            nativePurchaseFailure(requestId, BillingClient.BillingResponseCode.ERROR, "BillingClient not ready");
            // removeIf matches by requestId, so if the same requestId was registered twice, all
            // such entries are removed together.
            activePurchaseRequests.removeIf(req -> req.requestId.equals(requestId));
            return;
        }

        // Build the list of products to query
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build());

        // Query product details
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryParams, (billingResult, productDetailsResult) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                nativePurchaseFailure(requestId, responseCode, "Product details query failed: " + billingResult.getDebugMessage());
                activePurchaseRequests.removeIf(req -> req.requestId.equals(requestId));
                return;
            }

            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
            if (productDetailsList == null || productDetailsList.isEmpty()) {
                nativePurchaseFailure(requestId, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No product details found");
                activePurchaseRequests.removeIf(req -> req.requestId.equals(requestId));
                return;
            }

            // Only one product was queried, so the first entry is the one to buy.
            ProductDetails productDetails = productDetailsList.get(0);
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);

            // Handle subscription-specific logic
            if (productType.equals(BillingClient.ProductType.SUBS)) {
                // For SUBS, a caller-supplied offer token wins. With a null or empty token, the
                // first offer Play returned is used. One-time products never set an offer token.
                if (offerToken != null && !offerToken.isEmpty()) {
                    // Use the provided offer token
                    productDetailsParamsBuilder.setOfferToken(offerToken);
                } else {
                    // Default to first available offer if no token provided
                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                    if (offerDetails != null && !offerDetails.isEmpty()) {
                        String defaultOfferToken = offerDetails.get(0).getOfferToken();
                        productDetailsParamsBuilder.setOfferToken(defaultOfferToken);
                    } else {
                        nativePurchaseFailure(requestId, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No subscription offers found");
                        activePurchaseRequests.removeIf(req -> req.requestId.equals(requestId));
                        return;
                    }
                }
            }

            // The flow always carries exactly one product.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                    .build();

            // The launch result only says whether the purchase screen could be shown; the purchase
            // outcome arrives later in onPurchasesUpdated.
            BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);

            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                nativePurchaseFailure(requestId, launchResult.getResponseCode(), "Failed to launch billing flow: " + launchResult.getDebugMessage());
                activePurchaseRequests.removeIf(req -> req.requestId.equals(requestId));
            }
            // If successful, Google Play will handle the rest and call onPurchasesUpdated
            // The PurchaseRequest entry stays in activePurchaseRequests until handlePurchase resolves it
        });
    }

    /**
     * Receives the result of startConnection from initBilling. OK maps to nativeInitSuccess; any
     * other code goes to nativeInitFailure with Play's debug message.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            nativeInitSuccess();
        } else {
            nativeInitFailure(responseCode, debugMessage);
        }
    }

    /**
     * A lost connection is reported through the same callback as a failed setup, so native code
     * sees an init failure with SERVICE_DISCONNECTED. No client is rebuilt here.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Report the disconnect to native code
        nativeInitFailure(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected.");
    }

    /**
     * Play's single callback for every purchase outcome. On OK, each purchase goes to
     * handlePurchase separately. On USER_CANCELED or any other code, the result names no specific
     * request, so every registered request is failed with that code and the list is cleared. This
     * includes requests still waiting on a PENDING purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        // OK with a null list does not enter this branch; it falls to the last branch and fails
        // every request with response code OK.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancel all active purchase requests when user cancels
            for (PurchaseRequest request : new ArrayList<>(activePurchaseRequests)) {
                nativePurchaseFailure(request.requestId, responseCode, "User canceled purchase");
            }
            // The list is cleared only after the loop, which iterates a copy. A native callback
            // that adds or removes a request during the loop therefore cannot cause a
            // ConcurrentModificationException.
            activePurchaseRequests.clear();
        } else {
            // Other error - cancel all active purchase requests
            for (PurchaseRequest request : new ArrayList<>(activePurchaseRequests)) {
                nativePurchaseFailure(request.requestId, responseCode, "Purchase failed: " + billingResult.getDebugMessage());
            }
            activePurchaseRequests.clear();
        }
    }

    /**
     * Matches one purchase from onPurchasesUpdated to a registered request and reports it. PENDING
     * keeps the request and calls nativeOnPurchasePending. PURCHASED and unacknowledged is
     * acknowledged first and reported from the acknowledgment callback. PURCHASED and acknowledged
     * is reported at once. Any other state is a failure.
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase with no product IDs is dropped before matching, with no native callback.
        if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
            return;
        }

        String purchaseToken = purchase.getPurchaseToken();

        // Match this purchase to its originating request.
        // 1. Exact purchase token match, for a purchase that has already been seen.
        PurchaseRequest matchedRequest = null;
        // The token match comes first, so a purchase seen earlier as PENDING finds the same
        // request when it later arrives as PURCHASED. This holds even if another request for the
        // same product has been registered since.
        for (PurchaseRequest req : activePurchaseRequests) {
            if (req.purchaseToken != null && req.purchaseToken.equals(purchaseToken)) {
                matchedRequest = req;
                break;
            }
        }

        // 2. Product ID fallback: take the first request for this product that has no token yet,
        //    and store the token on it.
        if (matchedRequest == null) {
            // Example: requests r1 and r2 are both for "coins" and have no token. A purchase with
            // token T1 binds to r1. A purchase with token T2 skips r1, which now has a token, and
            // binds to r2. A later update for T1 then matches r1 in the token loop above.
            for (PurchaseRequest req : activePurchaseRequests) {
                if (req.purchaseToken == null && purchase.getProducts().contains(req.productId)) {
                    req.purchaseToken = purchaseToken;
                    matchedRequest = req;
                    break;
                }
            }
        }

        // A purchase whose token and products match no registered request is neither acknowledged
        // nor reported to native code.
        if (matchedRequest == null) {
            // No registered request matches this purchase
            return;
        }

        try {
            // Create JSON for this purchase
            JSONObject purchaseObj = new JSONObject();
            purchaseObj.put("purchaseState", purchase.getPurchaseState());
            purchaseObj.put("quantity", 1);
            purchaseObj.put("purchaseTime", purchase.getPurchaseTime());
            purchaseObj.put("developerPayload", purchase.getDeveloperPayload());
            purchaseObj.put("orderId", purchase.getOrderId());
            purchaseObj.put("packageName", purchase.getPackageName());
            // Uses the token read above, which is also the one now stored on the matched request.
            purchaseObj.put("purchaseToken", purchaseToken);
            purchaseObj.put("signature", purchase.getSignature());
            purchaseObj.put("isAcknowledged", purchase.isAcknowledged());
            purchaseObj.put("isAutoRenewing", purchase.isAutoRenewing());

            // Add products
            JSONArray productsArray = new JSONArray();
            for (String productId : purchase.getProducts()) {
                productsArray.put(productId);
            }
            purchaseObj.put("products", productsArray);

            // Three cases follow: PENDING, PURCHASED, and anything else. Any other state is
            // reported as a failure with the raw integer in the message.
            @Purchase.PurchaseState int purchaseState = purchase.getPurchaseState();

            // The request stays registered with its token bound, so the later PURCHASED update is
            // matched by token and ends in success or failure.
            if (purchaseState == Purchase.PurchaseState.PENDING) {
                // Pending purchase (deferred or awaiting payment); the request stays registered
                nativeOnPurchasePending(matchedRequest.requestId, purchaseObj.toString());
                return;
            } else if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                // A PURCHASED update that is already acknowledged goes straight to success with
                // the JSON built above.
                if (!purchase.isAcknowledged()) {
                    // Acknowledge the purchase
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build();

                    // The lambda needs an effectively final reference, and matchedRequest is
                    // reassigned above, so it is copied to a final local.
                    final PurchaseRequest doneRequest = matchedRequest;

                    // Acknowledge asynchronously, then notify native code
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        int responseCode = billingResult.getResponseCode();

                        // When the acknowledgment fails, the request is still removed below, so
                        // this path does not retry it. A PURCHASED, unacknowledged purchase is
                        // picked up by processPendingPurchases.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            nativePurchaseFailure(doneRequest.requestId, responseCode,
                                    "Acknowledge failed: " + billingResult.getDebugMessage());
                        } else {
                            // The JSON was built before the acknowledgment with isAcknowledged
                            // false. It is set to true so native code sees the state after
                            // acknowledgment.
                            try {
                                // Update the JSON to reflect acknowledged state
                                purchaseObj.put("isAcknowledged", true);
                                nativeOnPurchaseSuccess(doneRequest.requestId, purchaseObj.toString(), doneRequest.isManual);
                            } catch (Exception e) {
                                nativePurchaseFailure(doneRequest.requestId, responseCode,
                                        "JSON update failed after acknowledge: " + e.getMessage());
                            }
                        }

                        // Runs after either outcome, so the request leaves the list only once the
                        // acknowledgment result is known. Removal is by object identity. If a
                        // cancel or error update has already cleared the list, this removal does
                        // nothing.
                        activePurchaseRequests.remove(doneRequest);
                    });
                    // Request removal happens inside acknowledge callback above — do not remove here
                    return;

                } else {
                    // Already acknowledged - notify success
                    nativeOnPurchaseSuccess(matchedRequest.requestId, purchaseObj.toString(), matchedRequest.isManual);
                }
            } else {
                // Unknown purchase state
                nativePurchaseFailure(matchedRequest.requestId, BillingClient.BillingResponseCode.ERROR, "Unhandled purchase state: " + purchaseState);
            }

            // Remove from active requests
            activePurchaseRequests.remove(matchedRequest);

        } catch (Exception e) {
            // Reached when building the JSON throws, which happens before any acknowledgment
            // starts. The request is failed with ERROR and removed, so a later update for the same
            // token finds no match by token.
            nativePurchaseFailure(matchedRequest.requestId, BillingClient.BillingResponseCode.ERROR, "JSON serialization failed: " + e.getMessage());
            activePurchaseRequests.remove(matchedRequest);
        }
    }

    /**
     * Acknowledges a purchase by token without touching the request list, and reports success with
     * that same token or failure. Readiness is checked before the token, so a bad token with no
     * client reports SERVICE_DISCONNECTED rather than DEVELOPER_ERROR.
     */
    public void acknowledgePurchase(String purchaseToken, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeAcknowledgeFailure(requestId, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            return;
        }

        if (purchaseToken == null || purchaseToken.isEmpty()) {
            nativeAcknowledgeFailure(requestId, BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token");
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                nativeAcknowledgeSuccess(requestId, purchaseToken);
            } else {
                nativeAcknowledgeFailure(requestId, responseCode, "Acknowledge failed: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Checks only for a null client, not for readiness, and reduces the BillingResult to a
     * boolean. True means OK; every other response code reads as false.
     */
    public boolean isFeatureSupported(String feature) {
        if (billingClient == null) {
            return false;
        }

        BillingResult billingResult = billingClient.isFeatureSupported(feature);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Consumes a purchase so the product can be bought again. isManual picks the callbacks. Manual
     * calls report by requestId through nativeConsumeSuccess and nativeConsumeFailure. Automatic
     * calls report by purchase token through the Auto variants and leave requestId unused.
     * Readiness is checked before the token, as in acknowledgePurchase.
     */
    public void consumePurchase(String purchaseToken, boolean isManual, String requestId) {
        if (billingClient == null || !billingClient.isReady()) {
            if (isManual) {
                nativeConsumeFailure(requestId, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            } else {
                nativeConsumeFailureAuto(purchaseToken, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            }
            return;
        }

        if (purchaseToken == null || purchaseToken.isEmpty()) {
            if (isManual) {
                nativeConsumeFailure(requestId, BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token");
            } else {
                // In automatic mode the failure is keyed by the rejected token itself, so native
                // code receives null or an empty string here.
                nativeConsumeFailureAuto(purchaseToken, BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token");
            }
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.consumeAsync(consumeParams, (billingResult, token) -> {
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (isManual) {
                    nativeConsumeSuccess(requestId);
                } else {
                    // Reports the token that Play hands back in the consume callback, not the
                    // method argument.
                    nativeConsumeSuccessAuto(token);
                }
            } else {
                String debugMessage = billingResult.getDebugMessage();
                if (isManual) {
                    nativeConsumeFailure(requestId, responseCode, debugMessage);
                } else {
                    nativeConsumeFailureAuto(token, responseCode, debugMessage);
                }
            }
        });
    }

    /**
     * Asks Play to show any pending in-app messages from all categories. Failures come from two
     * paths: synchronously when showInAppMessages returns non-OK, and later from the listener for
     * an unexpected response code. Success is reported only when a subscription status was
     * updated.
     */
    public void showInAppMessages(Activity activity) {
        if (billingClient == null || !billingClient.isReady()) {
            nativeOnInAppMessagesFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            return;
        }

        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                .addAllInAppMessageCategoriesToShow()
            .build();

        BillingResult billingResult = billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                int responseCode = inAppMessageResult.getResponseCode();
                // Only SUBSCRIPTION_STATUS_UPDATED is reported as an action taken. Any code but it
                // and NO_ACTION_NEEDED goes to the failure callback.
                if (responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                    nativeOnInAppMessagesActionTaken();
                } else if (responseCode == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                    // No message or nothing more to show; treat as neutral/no-op
                } else {
                    nativeOnInAppMessagesFailed(BillingClient.BillingResponseCode.ERROR, "Unknown InAppMessage response: " + responseCode);
                }
            }
        });

        // The returned BillingResult only says whether the request could be made; the listener
        // above reports the outcome later.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            nativeOnInAppMessagesFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * These are callbacks into native code. They are static, so they identify the call by
     * requestId or purchase token. Failure calls take a BillingResponseCode value.
     */
    private static native void nativeInitSuccess();
    /**
     * Also called from onBillingServiceDisconnected, so it covers both a failed setup and a
     * connection lost later.
     */
    private static native void nativeInitFailure(int responseCode, String debugMessage);
    private static native void nativeOnProductsQueried(String requestId, String productsJson);
    private static native void nativeOnProductsQueryFailed(String requestId, int responseCode, String debugMessage);
    private static native void nativeOnSingleProductQueried(String requestId, String productDetailsJson);
    private static native void nativeOnSingleProductQueryFailed(String requestId, int responseCode, String debugMessage);
    private static native void nativeOnOwnedPurchasesQueried(String requestId, String purchasesJson);
    private static native void nativeOnOwnedPurchasesQueryFailed(String requestId, int responseCode, String debugMessage);
    private static native void nativeOnIsNonConsumablePurchasedResult(String requestId, boolean isPurchased);
    private static native void nativeOnIsSubscriptionActiveResult(String requestId, boolean isActive);
    /**
     * isManual is the value stored on the PurchaseRequest by launchBillingFlow, passed through
     * unchanged.
     */
    private static native void nativeOnPurchaseSuccess(String requestId, String purchaseDetailsJson, boolean isManual);
    /**
     * Shared by every purchase path: launch errors, cancellation, other update errors,
     * acknowledgment failures, JSON failures and unknown purchase states all report here by
     * requestId.
     */
    private static native void nativePurchaseFailure(String requestId, int responseCode, String debugMessage);
    private static native void nativeOnPurchasePending(String requestId, String purchaseDetailsJson);
    /**
     * Called once for each purchase whose acknowledgment was started, before the single completed
     * call for the same requestId.
     */
    private static native void nativeOnPendingPurchasesProcessingSuccessful(String requestId, String purchaseDetailsJson);
    private static native void nativeOnPendingPurchasesProcessingCompleted(String requestId);
    private static native void nativeOnPendingPurchasesProcessingFailed(String requestId, int responseCode, String debugMessage);
    private static native void nativeAcknowledgeSuccess(String requestId, String purchaseToken);
    private static native void nativeAcknowledgeFailure(String requestId, int responseCode, String debugMessage);
    private static native void nativeConsumeSuccess(String requestId);
    private static native void nativeConsumeFailure(String requestId, int responseCode, String debugMessage);
    /**
     * The Auto consume variants carry the purchase token in place of a requestId.
     */
    private static native void nativeConsumeSuccessAuto(String purchaseToken);
    private static native void nativeConsumeFailureAuto(String purchaseToken, int responseCode, String debugMessage);
    private static native void nativeOnInAppMessagesActionTaken();
    /**
     * Carries no requestId, since in-app message results are not tied to a specific call.
     */
    private static native void nativeOnInAppMessagesFailed(int responseCode, String debugMessage);
}
