package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient). Told the result of consuming a purchase. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
