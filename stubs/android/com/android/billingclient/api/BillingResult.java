package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient): a response code from the store. */
public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
