package billing;

import com.android.billingclient.api.BillingResult;

/** Part of the Play Billing stand-in (see BillingClient). Told the result of consuming a purchase. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
