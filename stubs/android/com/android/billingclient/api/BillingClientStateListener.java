package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient). Told when the connection to the store is made or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
