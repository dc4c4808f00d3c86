package com.appsflyer;

/** Part of the AppsFlyer stand-in (see AppsFlyerLib): event value keys. */
public class AFInAppEventParameterName {
    public static final String REVENUE = "af_revenue";
    public static final String CURRENCY = "af_currency";
}
