package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing, a billing service that can't be had here. It is a store where
 * nothing is for sale and nothing is paid: no product has details, no purchase is reported, and
 * every billing flow ends USER_CANCELED. Only a test's own call of offer() and pay() puts a
 * product and a paid purchase in it; a paid purchase is then handed out by the billing flow for
 * its product and reported by queryPurchasesAsync until it is consumed, as the real store does.
 * setUnavailable(true), also a test's own call, makes billing flows end BILLING_UNAVAILABLE.
 * Every answer comes later on the main looper, as the real client's do.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> paid = new ArrayList<>();
    private static boolean unavailable = false;

    /** A test's call: the store sells this product. */
    public static synchronized void offer(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /** A test's call: this purchase is paid and not yet consumed. */
    public static synchronized void pay(Purchase purchase) {
        paid.add(purchase);
    }

    /** A test's call: billing flows end BILLING_UNAVAILABLE while this is set. */
    public static synchronized void setUnavailable(boolean value) {
        unavailable = value;
    }

    /** A test's call: back to a store with nothing in it. */
    public static synchronized void clear() {
        products.clear();
        paid.clear();
        unavailable = false;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        handler.post(() -> {
            List<Purchase> reported;
            synchronized (BillingClient.class) {
                reported = new ArrayList<>(paid);
            }
            responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), reported);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        handler.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (SkuDetails details : products.values()) {
                    if (params.skus.contains(details.getSku())) found.add(details);
                }
            }
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> {
            int code = BillingResponseCode.USER_CANCELED;
            List<Purchase> bought = null;
            synchronized (BillingClient.class) {
                if (unavailable) {
                    code = BillingResponseCode.BILLING_UNAVAILABLE;
                } else {
                    for (Purchase purchase : paid) {
                        if (purchase.getSkus().contains(params.skuDetails.getSku())) {
                            code = BillingResponseCode.OK;
                            bought = new ArrayList<>();
                            bought.add(purchase);
                            break;
                        }
                    }
                }
            }
            listener.onPurchasesUpdated(new BillingResult(code), bought);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> {
            int code = BillingResponseCode.ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                for (Purchase purchase : paid) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        paid.remove(purchase);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
            responseListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
        });
    }
}
