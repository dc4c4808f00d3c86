package com.appsflyer;

/** Part of the AppsFlyer stand-in (see AppsFlyerLib): event names. */
public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
