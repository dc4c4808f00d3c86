/*
 * Runs the app's main screen as a WebView whose pages reach native code through a JavaScript
 * bridge, and drives in-app coin purchases through a local SQLite table, consumelog, that acts as
 * a persistent queue. A row moves through rstate values: savePurchases inserts it at 0,
 * refreshSkuDetails fills in price and currency and sets 1, doPurchase consumes the purchase and
 * sets 2, and sendPurchaseResults posts it to the server and deletes the row the server echoes
 * back. Because rows survive restarts, onStart connects a new BillingClient and, once setup
 * succeeds, consumeRestItems resumes unfinished work; onStop ends that connection, so the charge
 * and recovery paths that check isReady only query Play between the two. Navigation inside the
 * WebView is filtered so that in-app URLs gain tracking and device parameters, crane URLs open
 * CranePanel, and other web links leave for an external app.
 */
package jalvidex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import util.DbHelper;
import util.DeviceIdentity;
import util.HttpClients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed, so it posts to the main thread; startChargeFlow
     * uses it to show its error dialog from the billing callback.
     */
    public Handler h = new Handler();
    Locale locale = Locale.getDefault();
    /**
     * In this class ssid and userType are only read: both go to CranePanel as extras, ssid also
     * goes into the exit-cancel query, and userType picks the Back-key branch.
     */
    public String ssid = "", lastUrl = "", userType = "", extraText = "";
    public WebView backgroundWebView = null;
    /**
     * Compared with R.id.pagemain in onKeyDown to decide whether Back returns to the main panel or
     * asks to exit.
     */
    public Integer currentPageId = R.id.pagemain;
    public WebView webView = null;
    /**
     * pendingUrl comes from the launching intent's "URI" extra in onCreate; appsFlyerUid is filled
     * at the end of onCreate and appended as afid whenever an in-app URL is rewritten.
     */
    public String pendingUrl = null, appsFlyerUid, serverMessage, userId;
    public BillingClient billingClient;
    /**
     * Cleared to null on the UI thread after each server reply that carries a status.
     */
    String pendingOrderId = null;
    /**
     * Built in onCreate; the WebView client hides it when a page finishes, the purchase listener
     * cancels it, and the upload callbacks hide it on network failure and on a reply with a
     * status.
     */
    public ProgressDialog progressDialog = null;
    public String[] countryIds, countries;
    /**
     * Constructed with this activity during field initialisation, before onCreate; its getUuid
     * value is appended as uuid to in-app URLs and to the exit-cancel query.
     */
    public DeviceIdentity uuidStore = new DeviceIdentity(this);
    final MainActivity myself = this;
    /**
     * Holds at most one pending WebView file-chooser callback: openFilePicker answers an older one
     * with null before replacing it, and onActivityResult delivers the result and clears it.
     */
    private ValueCallback fileUploadCallback = null;
    /**
     * Reset to 0 when an upload reply leaves consumelog empty.
     */
    private Integer retryCount = 0;

    /**
     * Static, so it holds the bundle from the latest onCreate across activity instances.
     */
    private static Bundle savedInstanceBundle;
    /**
     * Built in onCreate and handed to each new BillingClient in onStart, which relies on onCreate
     * having run first; it receives the outcome of every launchBillingFlow.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;



    @Override
    protected void onStop() {
        // Pairs with onStart, which builds a fresh client each time; after this, startChargeFlow
        // and consumeRestItems see isReady as false.
        billingClient.endConnection();
        super.onStop();
    }


    /**
     * Recovers unfinished purchases after billing setup: owned purchases reported by Play are
     * saved and pushed into the pipeline, then stale queue rows are pruned and any rows left start
     * a pass through refreshSkuDetails. The owned-purchase result arrives asynchronously while the
     * local check runs at once, so two passes can start.
     */
    private void consumeRestItems() {
        Date dt = new Date();
        Log.i("cmlogs", "consumeRestItem started. date:" + Long.toString(dt.getTime()));
        // Without a ready client the owned-purchase query is skipped, but the local queue is still
        // pruned and re-processed below.
        if (billingClient.isReady()) {
            Log.i("cmlogs","consumeRestItem BillingClient is ready.");
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.i("cmlogs", "consumeRestItem qpRes count:" + Integer.toString(list.size()));
                        // savePurchases resets an order already in the table to rstate 0 and
                        // inserts the others, so the following refreshSkuDetails picks them all
                        // up.
                        if (list.size() > 0){
                            savePurchases(list);
                            refreshSkuDetails();
                        }
                    }
                }
            });
            }
        DbHelper newDbHelper = new DbHelper(this);
        SQLiteDatabase db = newDbHelper.getWritableDatabase();
        // 3日以上経過した履歴を削除
        String wherePattern = "xtmills < ?";
        // 1000*60*60*24*3 = 259,200,000 ms, three days; the product stays within int range, so the
        // int arithmetic does not overflow before widening to long.
        long difftime = 1000 * 60 * 60 * 24 * 3;
        // Removes rows whose insert time xtmills is more than three days before now, whatever
        // their rstate, so a row that never finishes the pipeline leaves the queue after that
        // window.
        db.delete("consumelog", wherePattern, new String[] { Long.toString(dt.getTime() - difftime) });

        Cursor conlog = db.query("consumelog",null,null,null,null,null,"_id");
        // Any surviving row triggers refreshSkuDetails, which itself only selects rows still at
        // rstate 0.
        if (conlog.getCount() > 0){
            refreshSkuDetails();
        }
        conlog.close();
        db.close();
    }

    /**
     * The custom scheme always counts as in-app. http and https count only for jalvidex.jp or one
     * of its subdomains. The leading dot keeps a host such as xpuracolle.jp out, and ROOT
     * lowercasing keeps the check the same on every device locale.
     */
    private boolean isAppUrl(String url){
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A string without a scheme gives null here; equalsIgnoreCase(null) is false, so such a
        // string also fails the http check below and returns false.
        if ("jalvidex".equalsIgnoreCase(scheme)) { return true; }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) { return false; }
        String host = uri.getHost();
        // A URL that parses without a host is treated as not in-app.
        if (host == null) { return false; }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("jalvidex.jp") || host.endsWith(".jalvidex.jp");
    }

    /**
     * Explains why storage access is needed and requests READ_EXTERNAL_STORAGE with request code 1
     * once the user taps OK; it returns false in every case.
     */
    private boolean showStoragePermissionRationale(){
        new AlertDialog.Builder(this).setMessage(R.string.photo_execreason).setPositiveButton(R.string.exit_closeok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(myself, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }).show();
        return false;
    }

    /**
     * Answers WebChromeClient.onShowFileChooser: true means an image picker was started and the
     * callback is kept for onActivityResult; false means the callback is not kept and nothing will
     * be delivered to it. Without the storage permission it only asks for it, so the page has to
     * open the chooser again after access is granted.
     */
    private Boolean openFilePicker(ValueCallback filePathCallback){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                showStoragePermissionRationale();
                return false;
            }
            // Request code 1 equals the picker's, but permission results arrive in
            // onRequestPermissionsResult, not onActivityResult, so the two do not collide.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return false;
        }else{
            // A chooser left open must be answered before a new one replaces it, so the previous
            // callback gets null.
            if(fileUploadCallback != null){fileUploadCallback.onReceiveValue(null);fileUploadCallback = null;}
            fileUploadCallback = filePathCallback;

            // ACTION_PICK on the external image collection limits the choice to gallery images;
            // the result comes back to onActivityResult under request code 1.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try{
                startActivityForResult(intent, 1);
                return true;
            }catch(ActivityNotFoundException ex){
                // No app can handle the pick, so the callback is dropped and false tells the
                // WebView the chooser was not shown.
                fileUploadCallback = null;
                return false;
            }
        }
    }
    /**
     * Writes purchases from Play into consumelog, one row per purchase of this package. A
     * PURCHASED order already present is reset to rstate 0 and pstate PURCHASED instead of
     * duplicated; every other purchase, PENDING ones included, becomes a new row at rstate 0 with
     * its token, signature, original JSON and insert time. Two new PURCHASED orders yield two
     * rows, while a repeated order adds none and shows the already-done message.
     */
    private void savePurchases(List list){
        // A null list returns before the database is opened.
        if(list == null){return;}
        MainActivity self = this;
        DbHelper newDbHelper = new DbHelper(self);
        SQLiteDatabase db = newDbHelper.getWritableDatabase();

        int buyCount = 0;
        for(Object p : list){
            Purchase purchase = (Purchase)p;
            Log.i("cmlogs", "purchase status:" + purchase.getPurchaseState());
            // Purchases whose package name differs from this app are skipped without a row.
            if (purchase.getPackageName().equalsIgnoreCase(getPackageName())){
                Log.i("cmlogs", "purchasesUpdated orderid:" + purchase.getOrderId() + ", pstate:" + purchase.getPurchaseState());
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    Cursor conlog = db.query("consumelog",null,"orderid = ?",new String[] {purchase.getOrderId()},null,null,"_id");
                    // novalue is true when no row carries this order id.
                    boolean novalue = !(conlog.getCount() > 0);
                    conlog.close();

                    // 同じ情報があれば情報更新する（通常はあり得ない）
                    if (!novalue){
                        String wherePattern = "orderid = ?";
                        ContentValues values = new ContentValues();
                        values.put("rstate", 0);
                        values.put("pstate", Purchase.PurchaseState.PURCHASED);
                        db.update("consumelog", values, wherePattern, new String[] {purchase.getOrderId()});
                        new androidx.appcompat.app.AlertDialog.Builder(self).setMessage(self.getString(R.string.purchase_alreadydone)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                        buyCount = buyCount + 1;
                        continue;
                    }
                }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                    new androidx.appcompat.app.AlertDialog.Builder(self).setMessage(self.getString(R.string.purchase_pendingmsg)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }

                // Only the first SKU is stored as productid, which refreshSkuDetails uses to query
                // and match price details.
                ArrayList<String> skus = purchase.getSkus();
                Date dt = new Date();
                ContentValues newValues = new ContentValues();
                newValues.put("orderid", purchase.getOrderId());
                newValues.put("productid", skus.get(0));
                newValues.put("itemdetail","");
                newValues.put("itempurchase",purchase.getOriginalJson());
                newValues.put("ptoken",purchase.getPurchaseToken());
                newValues.put("signature",purchase.getSignature());
                newValues.put("rescode", 0);
                newValues.put("rstate", 0);
                newValues.put("pstate", purchase.getPurchaseState());
                // Insert time in epoch milliseconds, read by the three-day pruning in
                // consumeRestItems.
                newValues.put("xtmills", dt.getTime());
                db.insert("consumelog", null, newValues);

                        buyCount = buyCount + 1;
            }

        }
        // buyCount is used only for this log line.
        Log.i("cmlogs", "1st buycount:" + Integer.toString(buyCount));
        db.close();
    }
    /**
     * Consumes each queued purchase whose price is known (rstate 1) and whose state is PURCHASED.
     * Each consume callback marks the rows carrying its token as rstate 2 with the consume
     * response code, whatever that code is, and then calls sendPurchaseResults, so with three such
     * rows the upload runs three times, each time over every rstate 2 row present at that moment.
     */
    public void doPurchase(){
        MainActivity self = this;
        DbHelper newDbHelper = new DbHelper(self);
        // This connection is closed at the end of the method, before the asynchronous callbacks
        // arrive, so each callback opens its own.
        final SQLiteDatabase db = newDbHelper.getWritableDatabase();
        Cursor conlog = db.query("consumelog",null,"rstate = ? and pstate = ?",
                new String[] {"1",Integer.toString(Purchase.PurchaseState.PURCHASED)}, null, null, "_id");
        Log.i("cmlogs", "doPurchase.conlog[1].count:" + Integer.toString(conlog.getCount()));
        int idIndex = conlog.getColumnIndex("_id");
        int tokenIndex = conlog.getColumnIndex("ptoken");
        if (conlog.getCount() > 0){
            while (conlog.moveToNext()) {
                // The stored purchase token identifies the purchase to consume.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(conlog.getString(tokenIndex)).build();
                billingClient.consumeAsync(consumeParams,new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        int responseCode = billingResult.getResponseCode();
                        DbHelper newDbHelper2 = new DbHelper(self);
                        SQLiteDatabase db2 = newDbHelper2.getWritableDatabase();
                        ContentValues newValues = new ContentValues();
                        String wherePattern = "ptoken = ?";

                        newValues.put("rstate", 2);
                        // rescode keeps the consume response code; sendPurchaseResults sends it as
                        // googleappstatus and its reply handler deletes rows whose rescode is 8.
                        newValues.put("rescode", responseCode);
                        db2.update("consumelog", newValues,wherePattern,new String[] {s});
                        db2.close();
                        sendPurchaseResults();
                    }
                });
            }
        }
        conlog.close();
        db.close();
    }

    /**
     * Fills in product details for every rstate 0 row by querying Play for their product ids. On
     * success each returned SKU's JSON, price in micros and currency code are written to the rows
     * with that product id, which move to rstate 1; rows still at 0 afterwards, whose product
     * returned no details, are deleted, and doPurchase runs next. On a failed query nothing
     * changes, so the rows wait for the next consumeRestItems pass.
     */
    public void refreshSkuDetails(){
        MainActivity self = this;
        DbHelper newDbHelper = new DbHelper(self);
        SQLiteDatabase db = newDbHelper.getWritableDatabase();
        Cursor conlog = db.query("consumelog",null,"rstate = ?", new String[] {"0"}, null, null, "_id");
        if (conlog.getCount() > 0){
            Log.i("cmlogs", "count:" + Integer.toString(conlog.getCount()));
            // 概要取得
            List<String> skuList = new ArrayList<>();
            // Ids are collected as stored, so two orders for the same product add the same id
            // twice to the query list.
            int s2Index = conlog.getColumnIndex("productid");
            while (conlog.moveToNext()) {
                String sIn = conlog.getString(s2Index);

                skuList.add(sIn);
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    DbHelper newDbHelper2 = new DbHelper(self);
                    SQLiteDatabase db2 = newDbHelper2.getWritableDatabase();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        //itemdetail, pricemicro, currency, rstate
                        Iterator<SkuDetails> iteratorSku = skuDetailsList.iterator();
                        while (iteratorSku.hasNext()) {
                            SkuDetails skuDetails = iteratorSku.next();
                            ContentValues newValues = new ContentValues();
                            String wherePattern = "productid = ?";
                            newValues.put("itemdetail", skuDetails.getOriginalJson());
                            newValues.put("pricemicro", skuDetails.getPriceAmountMicros());
                            newValues.put("currency", skuDetails.getPriceCurrencyCode());
                            newValues.put("rstate", 1);
                            // The update matches on productid alone, so every row of that product,
                            // whatever its current rstate, is set to 1 here.
                            db2.update("consumelog", newValues,wherePattern,new String[] {skuDetails.getSku()});
                        }
                        // Rows still at rstate 0 got no details back and leave the queue here.
                        db2.delete("consumelog", "rstate = ?", new String[] {"0"});
                        db2.close();
                        doPurchase();
                    } else {
                        db2.close();
                    }
                }
            });
        }
        conlog.close();

        // The response callback uses its own connection, so closing this one now does not affect
        // it.
        db.close();
    }


    /**
     * Uploads every consumed row (rstate 2) to the purchase URL as JSON, one request per row. The
     * row's _id goes as payload; the server echoes it, and the reply handler deletes that row,
     * refreshes the page's points and reports revenue to AppsFlyer on SUCCESS. A failed request
     * leaves the row at rstate 2, so it is sent again the next time this method runs.
     */
    public void sendPurchaseResults(){
        MainActivity self = this;
        DbHelper newDbHelper = new DbHelper(self);
        SQLiteDatabase db = newDbHelper.getWritableDatabase();
        Cursor cursor = db.query("consumelog",null,"rstate = ?",
                new String[] {"2"}, null, null, "_id");
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("_id");
                int orderIndex = cursor.getColumnIndex("itemdetail");
                int ppurchaseIndex = cursor.getColumnIndex("itempurchase");
                int resIndex = cursor.getColumnIndex("rescode");
                int pmicroIndex = cursor.getColumnIndex("pricemicro");
                int cIndex = cursor.getColumnIndex("currency");
                int sIndex = cursor.getColumnIndex("signature");
                // DeviceIdentity supplies the serial sent with each request.
                DeviceIdentity uuidstore = new DeviceIdentity(this);
                // post json with result
                String detailStr = "{\"price_amount_micros\":" + Long.toString(cursor.getLong(pmicroIndex)) +
                        ",\"price_currency_code\":\"" + cursor.getString(cIndex) + "\"}";
                JSONObject params = new JSONObject();
                try {
                    params.put("serial", uuidstore.getUuid());
                    params.put("itemdetail", detailStr);
                    params.put("itempurchase", cursor.getString(ppurchaseIndex));
                    params.put("googleappstatus", cursor.getString(resIndex));
                    // The row _id as text; it is the key the server must return for the row to be
                    // deleted.
                    params.put("payload", cursor.getString(idIndex));
                    params.put("signature", cursor.getString(sIndex));
                }catch(JSONException ex){

                }
                // enqueue runs the callbacks on an OkHttp worker thread, which is why every UI
                // change below goes through runOnUiThread.
                OkHttpClient http = HttpClients.getClient();
                MediaType mt = MediaType.parse("application/json; charset=utf-8");
                http.newCall(
                        new Request.Builder()
                                .url(getString(R.string.url_sendpurchase))
                                .post(RequestBody.create(mt, params.toString()))
                                .build()
                ).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The row keeps rstate 2; only the spinner and an error dialog react here.
                        myself.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.hide();
                                // エラー情報渡し、表示
                                new AlertDialog.Builder(self).setMessage(self.getString(R.string.purchase_network_err)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reads the whole body as a string; a response body can be consumed only
                        // once.
                        String ans = response.body().string();
                        String resultStatus = null;
                        String orderId = null;
                        // status is read before payload, so a reply with status but no payload
                        // still shows its result yet deletes nothing; a body that is not JSON
                        // leaves both null, so neither a delete nor a dialog follows.
                        try {
                            JSONObject res = new JSONObject(ans);
                            resultStatus = res.getString("status");
                            orderId = res.getString("payload");
                        } catch (JSONException ex) {
                        }
                        // AppsFlyerトラック用情報（商品代金、通貨情報）
                        Float price = 0f;
                        String currency = "JPY";
                        String id = "";
                        SQLiteDatabase finalDb = new DbHelper(self).getWritableDatabase();
                        if (orderId != null){
                            Cursor conlog = finalDb.query("consumelog",null,"_id" + " = ?", new String[] {orderId}, null, null, "_id");
                            if (conlog.moveToNext()) {
                                int pmicroIndex = conlog.getColumnIndex("pricemicro");
                                int cIndex = conlog.getColumnIndex("currency");
                                int idIndex = conlog.getColumnIndex("productid");
                                // Micros to currency units: 120000000 / 1000000f = 120.0.
                                price = conlog.getFloat(pmicroIndex) / 1000000f;
                                currency = conlog.getString(cIndex);
                                id = conlog.getString(idIndex);
                            }
                            conlog.close();
                            // delete queue
                            finalDb.delete("consumelog", "_id = ? or rescode = 8", new String[] {orderId});
                            Log.i("cmlogs", "delete _id:" + orderId);
                            // Switches to the UI thread because WebView calls must come from it.
                            self.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Webview更新
                                    webView.loadUrl("javascript:refreshPoints();");
                                }
                            });
                        }
                        Log.i("mainbillres", "end of send result.");
                        // Counts whatever is still queued; retryCount returns to 0 once the table
                        // is empty.
                        Cursor conlog = finalDb.query("consumelog", null, null,null, null, null, "_id");
                        if (conlog.getCount() > 0){
                            Log.i("cmlogs", "retry.dbcount:" + Integer.toString(conlog.getCount()));
                        }else{
                            retryCount = 0;
                        }
                        conlog.close();
                        if (resultStatus != null) {
                            // Copies into effectively final locals so the Runnable can capture
                            // them.
                            String finalResultStatus = resultStatus;
                            Float finalPrice = price;
                            String finalCurrency = currency;
                            myself.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.hide();
                                // Any status other than SUCCESS, compared ignoring case, shows the
                                // bad-result dialog and logs nothing to AppsFlyer.
                                if (!finalResultStatus.equalsIgnoreCase("SUCCESS")) {
                                    new androidx.appcompat.app.AlertDialog.Builder(self).setMessage(self.getString(R.string.purchase_badresult)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                                } else {
                                    // トランザクション情報送信
                                    Map<String,Object> eventValue = new HashMap<String, Object>();
                                    eventValue.put(AFInAppEventParameterName.REVENUE,  finalPrice);
                                    eventValue.put(AFInAppEventParameterName.CURRENCY, finalCurrency);
                                    // Logs an AppsFlyer PURCHASE with revenue in currency units
                                    // and the row's currency.
                                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), AFInAppEventType.PURCHASE,eventValue);
                                }
                                pendingOrderId = null;
                            }
                        });
                        }
                    }
                });
            }
        }
         cursor.close();


        db.close();
    }

    /**
     * Starts a purchase of one product for the page: it queries that product's details and, if
     * Play returns at least one entry, launches the billing flow with the first; the outcome
     * arrives in purchasesUpdatedListener, not here. An error code, a null list or an empty list
     * shows the open-error message followed by ":1".
     */
    public void startChargeFlow(String productId) {
        List<String> skuList = new ArrayList<String> ();
        skuList.add(productId);
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        if (this.billingClient.isReady()){
            Log.d("cmlogs", "querySku started.");
            this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List list) {
                    Log.i("cmlogs", "querySku receipt response. code:" + Integer.toString(billingResult.getResponseCode()) + ", size:" + Integer.toString(list == null ? 0 : list.size()));
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0){
                        SkuDetails skuDetails = (SkuDetails) list.get(0);
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingClient.launchBillingFlow(myself, flowParams);
                    }else{
                        // Posted through h so the dialog is built on the main thread instead of
                        // inside the billing callback.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                new androidx.appcompat.app.AlertDialog.Builder(myself).setMessage(getString(R.string.purchase_openerr) + ":" + Integer.toString(1)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                            }
                        });
                    }
                }
            });
        }else{
            // A client that is not ready, for example before setup has finished after onStart,
            // gets the error message without a suffix.
            new androidx.appcompat.app.AlertDialog.Builder(myself).setMessage(getString(R.string.purchase_openerr)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }


    // get photo file selection result
    //
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);

            // Only request code 1, used by openFilePicker, is handled; other results stop after
            // the superclass call.
            if(requestCode != 1){
                return;
            }
            Log.i("wvfile","resultcode:" + Integer.toString(resultCode));
            // With no pending chooser, for example after the picker failed to start, there is
            // nothing to answer.
            if(fileUploadCallback == null) {return;}
            if(resultCode == Activity.RESULT_OK) {
                Log.i("wvfile","resultOK");
                if(intent != null){
                    // parseResult turns the returned data into the Uri array the WebView expects.
                    fileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                } else {
                    fileUploadCallback.onReceiveValue(null);
                }

            } else {
                // Cancelled or failed picks answer null so the page's file input is released.
                fileUploadCallback.onReceiveValue(null);
            }
            // Cleared so the next chooser starts fresh and a callback is never answered twice.
            fileUploadCallback = null;
        }


        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

    //
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // Only stored here; nothing in this method loads it.
            pendingUrl = getIntent().getStringExtra("URI");


            // Channel作成
            String channelId = getString(R.string.notification_channel_id);
            String channelName = getString(R.string.notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelName);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);

            // Created before the WebView and billing listeners that hide or cancel it can run.
            progressDialog = new ProgressDialog(myself);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);


            // Outcome of every billing flow: OK with purchases starts the queue pipeline,
            // USER_CANCELED or OK without purchases shows a cancel toast, BILLING_UNAVAILABLE
            // shows the open-error dialog, and any other code shows the bad-result message with
            // the numeric code appended.
            purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                    int responseCode = billingResult.getResponseCode();
                    // The spinner is dismissed whatever the outcome.
                    progressDialog.cancel();
                    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        savePurchases(purchases);
                        refreshSkuDetails();
                    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED || responseCode == BillingClient.BillingResponseCode.OK){
                        Toast.makeText(myself, myself.getText(R.string.purchase_cancel), Toast.LENGTH_SHORT).show();
                    }else if(responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
                        new androidx.appcompat.app.AlertDialog.Builder(myself).setMessage(myself.getString(R.string.purchase_openerr)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    } else {
                        new androidx.appcompat.app.AlertDialog.Builder(myself).setMessage(myself.getString(R.string.purchase_badresult) + Integer.toString(responseCode)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    }
                }
            };
            WebView.setWebContentsDebuggingEnabled(true);
            webView = findViewById(R.id.wv);
            WebSettings webSettings = webView.getSettings();

            webSettings.setBuiltInZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webView.setInitialScale(1);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setNetworkAvailable(true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress){
                    super.onProgressChanged(view,progress);
                }
                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, FileChooserParams fileChooserParams){
                    // The boolean from openFilePicker tells the WebView whether its callback will
                    // be answered.
                    return openFilePicker(filePathCallback);
                }
                // 権限の許可要求は処理しない
                @Override
                public void onPermissionRequest(PermissionRequest request){ return; }
            });
            WebViewClient client = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url){
                    // ページャーを表示に切り替え
                    new PageSwitcher(myself).showPanel(R.id.pagestart);
                    progressDialog.hide();

                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView wv, String urlIn){
                    // Decides, in this order, how a navigation is handled: mailto links go to a
                    // mail app; in-app URLs get m=ap, language and afid appended when m=ap is
                    // absent, and uuid when missing; crane URLs open CranePanel; other http and
                    // https links open externally; a rewritten URL is loaded in place of the
                    // original.
                    String urlRes = "";
                    Uri intentUri = Uri.parse(urlIn);
                    Intent intent = null;
                    String urlValue = "";


                    Boolean urlMod = false;
                    // Computed once from the original URL; the later rewriting only appends query
                    // text, so the host it judged stays the same.
                    boolean appUrl = isAppUrl(urlIn);
                    // メールアドレスのチェック
                    if(urlIn.substring(0,7).equals("mailto:")){
                        // if prefix is mailto:,its not http
                        intent = new Intent(Intent.ACTION_SENDTO,intentUri);
                        try{
                            startActivity(intent);
                        }catch(ActivityNotFoundException ex){
                        }
                        // Returned even when no mail app exists, so the WebView does not try to
                        // load a mailto URL.
                        return true;
                    }else if(appUrl) {

                        // The m=ap marker prevents stacking: an in-app path such as /top with no
                        // query gains ?m=ap&l=ja&afid= followed by appsFlyerUid on a Japanese
                        // locale, a URL that already has a ? gets & as separator, and a URL
                        // already containing m=ap is left as is.
                        if (!urlIn.matches(".*m=ap.*")) {
                            urlValue = "&";
                            if (!urlIn.matches(".*\\?.*")) {
                                urlValue = "?";
                            }
                            urlValue += "m=ap&l=";
                            // locale is the default captured when the activity was created, so a
                            // locale change while it runs is not reflected here.
                            urlValue += locale.getLanguage() + "&afid=" + appsFlyerUid;

                            urlIn += urlValue;
                            urlMod = true;
                        }
                    }
                    urlValue = urlIn;
                    Log.i("urlrepl",urlValue.toString());
                    // Continuing the example, the rewritten URL already has a ?, so &uuid= and the
                    // device UUID follow; a URL already carrying uuid= is not touched.
                    if(appUrl && !urlValue.matches(".*uuid=.*")){
                        if(urlValue.matches(".*\\?.*")){ urlValue += "&uuid=" + uuidStore.getUuid();}
                        else{ urlValue += "?uuid=" + uuidStore.getUuid();}
                        urlMod = true;
                    }
                    urlRes = urlValue;
                    // The resource string is used as a regular-expression prefix, so any URL
                    // starting with it matches even after parameters were appended; the WebView
                    // does not load it, and CranePanel receives ssid, usertype, the boothid query
                    // parameter and the matched crane URL as urlplay.
                    if(urlRes.matches(getString(R.string.url_cranconfirm) + ".*")){
                        Uri qUri = Uri.parse(urlRes);

                            Intent openQCapture = new Intent();
                            openQCapture.putExtra("ssid", ssid);
                            openQCapture.putExtra("boothid", qUri.getQueryParameter("boothid"));
                            openQCapture.putExtra("usertype", userType);
                            openQCapture.putExtra("urlplay", getString(R.string.url_cranconfirm));
                            openQCapture.setClass(getBaseContext(), CranePanel.class);
                            startActivity(openQCapture);

                        return true;
                    } else if(urlRes.matches(getString(R.string.url_cranstart) + ".*")){

                        // Same hand-off as the branch above, with url_cranstart passed as urlplay.
                        Uri qUri = Uri.parse(urlRes);

                        Intent openQCapture = new Intent();
                        openQCapture.putExtra("ssid", ssid);
                        openQCapture.putExtra("boothid", qUri.getQueryParameter("boothid"));
                        openQCapture.putExtra("usertype", userType);
                        openQCapture.putExtra("urlplay", getString(R.string.url_cranstart));
                        openQCapture.setClass(getBaseContext(), CranePanel.class);
                        startActivity(openQCapture);

                        return true;

                    }
                    // Non-app http and https links leave the WebView for whichever app handles
                    // ACTION_VIEW; other schemes fall through to the default loading below.
                    if(!appUrl){
                        String scheme = intentUri.getScheme();
                        if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)){
                            try{
                                startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
                            }catch(ActivityNotFoundException ex){
                            }
                            return true;
                        }
                    }
                    // 値の修正を行った場合はリロードします
                    if(urlMod){
                        // Loading the rewritten URL and returning true cancels the original
                        // navigation, so the page is requested once, with the added parameters.
                        wv.loadUrl(urlRes);
                        return true;
                    }
                    // Reaching here means nothing was appended, so urlRes equals urlIn and the
                    // default handling lets the WebView load it.
                    return super.shouldOverrideUrlLoading(wv,urlRes);
                }
            };
            webView.setWebViewClient(client);
            // Each @JavascriptInterface method of JsBridge becomes callable from page scripts
            // through the jsiX object.
            webView.addJavascriptInterface(new JsBridge(this),"jsiX");
            webView.setWebContentsDebuggingEnabled(true);
            CookieManager cookieMgr = CookieManager.getInstance();
            // Lets pages in this WebView set and send third-party cookies.
            cookieMgr.setAcceptThirdPartyCookies(webView, true);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            MainActivity.savedInstanceBundle = savedInstanceState;


            ProfileRegistration pfReg = new ProfileRegistration(this);
            pfReg.setupListeners();
            appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(this);


        }


    //
    	@Override
    	protected void onDestroy() {
    		// Clients are detached before destroy() so no callback reaches this activity
    		// afterwards, and the fields are nulled so later null checks skip them.
    		if (webView != null){
    			webView.setWebChromeClient(null);
    			webView.setWebViewClient(null);
    			unregisterForContextMenu(webView);
    			webView.destroy();
    			webView = null;
    		}
    		if(backgroundWebView != null){
                backgroundWebView.setWebChromeClient(null);
    			backgroundWebView.setWebViewClient(null);
    			unregisterForContextMenu(backgroundWebView);
    			backgroundWebView.destroy();
    			backgroundWebView = null;
    		}
            super.onDestroy();
    	}


    //
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るが使用可能で再読込みではない場合
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back walks WebView history unless there is none or the current URL contains "index";
            // a URL matching pay followed by crid is reloaded in place instead of going back.
            if (webView.canGoBack() && !webView.getUrl().matches(".*index.*")){
                // 再読込みとする
                if (webView.getUrl().matches(".*pay.*crid.*")){
                        webView.loadUrl(webView.getUrl());
                }else {
                    webView.goBack();
                }
                return true;
            }else{
                // ユーザータイプ確認
                if (!userType.equalsIgnoreCase("0")){
                    // 終了確認
                    final String query = "?m=ap&uuid=" + uuidStore.getUuid() + "&ssid=" + ssid;
                    // Confirming stores userrecognition as true and finishes; cancelling loads the
                    // localconf page with m=ap, the device UUID and ssid as its query.
                    new AlertDialog.Builder(this).setMessage(R.string.exit_win_title).setPositiveButton(R.string.exit_closeok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor e = sp.edit();
                            e.putBoolean("userrecognition", true);
                            // commit writes synchronously, so the flag is saved before finish
                            // runs.
                            e.commit();
                            finish();
                        }
                    }).setNegativeButton(R.string.exit_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webView.loadUrl(getString(R.string.localconf)+query);
                        }
                    }).show();
                    // The dialog handles the exit, and the key event is reported as not handled.
                    return false;
                }else {
                    // メイン画面ではない場合
                    if (currentPageId != R.id.pagemain){
                        // メイン画面に遷移する
                        new PageSwitcher(this).showPanel(R.id.pagemain);
                    }else{
                        // メイン画面の場合では、終了確認とする
                        new AlertDialog.Builder(this).setMessage(R.string.exit_win_title).setPositiveButton(R.string.exit_closeok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                SharedPreferences.Editor e = sp.edit();
                                e.putBoolean("userrecognition", true);
                                e.commit();
                                finish();
                            }
                        }).setNegativeButton(R.string.exit_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                        return false;

                    }
                }
            }
            // Keys other than Back also return false without calling the superclass.
            return false;
        }
        return false;
    }
        @Override
        public void onPause(){
            // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
            // one; stopLoading halts any load in progress.
            super.onPause();
            if(webView != null){
                webView.onPause();
                webView.pauseTimers();
                webView.stopLoading();
            }

        }
        @Override
        public void onResume(){
            super.onResume();
            if(webView != null){
                // Undoes onPause; resumeTimers is likewise process-wide.
                webView.onResume();
                webView.resumeTimers();
            }

            // A new AppRegistration is created and started on every resume.
            AppRegistration rgst = new AppRegistration(this);
            rgst.start();

        }
        @Override
        public void onStart(){
            super.onStart();
            // A fresh client is built on each start to pair with endConnection in onStop; the
            // billing library requires enablePendingPurchases before build, and
            // purchasesUpdatedListener receives every purchase result.
            billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Recovery of queued purchases runs only after a successful setup.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        consumeRestItems();
                    }
                }

                // Nothing reconnects here; the client stays not ready until the next onStart
                // builds a new one.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }






        // Javascript通信
        public static class JsBridge{
            /**
             * The activity is used for preference access and for starting purchases.
             */
            MainActivity activity;
            JsBridge(MainActivity activity){
                this.activity = activity;

            }
            @JavascriptInterface
            public int getLight(){
                // Flags are read from the default shared preferences under keys taken from string
                // resources, default to true and are returned to JavaScript as 1 or 0.
                return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.conf_light), true)?1:0;
            }
            @JavascriptInterface
            public void setLight(int value){
                // Any positive value stores true, zero or negative stores false; commit writes
                // synchronously.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.conf_light), value > 0).commit();
            }
            @JavascriptInterface
            public int getVibe(){
                // Same scheme as getLight, under the conf_vibe key.
                return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.conf_vibe), true)?1:0;
            }
            @JavascriptInterface
            public void setVibe(int value){
                // Same scheme as setLight, under the conf_vibe key.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.conf_vibe), value > 0).commit();
            }

            @JavascriptInterface
            public int getSound(){
                // Same scheme as getLight, under the conf_sound key.
                return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.conf_sound), true)?1:0;
            }
            @JavascriptInterface
            public void setSound(int value){
                // Same scheme as setLight, under the conf_sound key.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.conf_sound), value > 0).commit();
            }
            @JavascriptInterface
            public void chargeCoin(String coinCode){
                // Only starts the flow; the page learns the result through the queue, which ends
                // in the refreshPoints call after the server reply.
                activity.startChargeFlow(coinCode);
                Log.i("maincharge", coinCode);
            }
            @JavascriptInterface
            public void trackEvent(String eventName, int value){
                    Log.i("jsix", "trackevent:" + eventName + ", money:" + Integer.toString(value));
                    Map<String,Object> eventValue = new HashMap<String, Object>();
                    // Revenue is logged as the raw integer in JPY under whatever event name the
                    // page supplies.
                    eventValue.put(AFInAppEventParameterName.REVENUE,  value);
                    eventValue.put(AFInAppEventParameterName.CURRENCY, "JPY");
                    AppsFlyerLib.getInstance().logEvent(activity, eventName,eventValue);

            }

        }

}
