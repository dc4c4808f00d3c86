/*
 * Runs a WebView game panel and the in-app purchase pipeline behind it. Purchases move through the
 * local SQLite table "consumelog" by its rstate column: savePurchases inserts rows at 0,
 * refreshSkuDetails adds price data and moves them to 1, consumePendingPurchases consumes them and
 * moves them to 2, and sendPurchaseResults posts each row to the server and deletes it when the
 * reply names it. The chain starts in onStart once billing connects, and again whenever the page
 * calls jsiX.chargeCoin and the purchase listener fires. The activity also rewrites page
 * navigations to carry mode, language and device uuid parameters, and answers file inputs with a
 * gallery pick.
 */
package jalvidex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.View;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.DbHelper;
import util.DeviceIdentity;
import util.HttpClients;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CranePanel extends Activity {
	/**
	 * Read from the launch intent in onCreate. Used with ssid to build the home URL in onKeyDown
	 * and onResume; a missing extra leaves it null.
	 */
	String boothId = null;
	public String ssid = "";
	public String memo = "";
	public String userType = "";
	public String note = "";
	public String appsFlyerUid;
	public String playUrl = "";
	int camVersion = 0;
	Locale locale = Locale.getDefault();

	/**
	 * Shown at the start of onCreate and dismissed once page load progress reaches 100; the upload
	 * callbacks also hide it.
	 */
	public ProgressDialog progressDialog = null;
	public Handler handler = new Handler();
	public WebView webView = null;
	/**
	 * When true, Back goes to the default handling. When false, Back reloads the home URL and sets
	 * this to true again. onResume also resets it to true.
	 */
	public Boolean homeShown = Boolean.TRUE;
	/**
	 * Supplies the uuid that is appended to page URLs and sent as "serial" in purchase reports.
	 */
	public DeviceIdentity deviceId = new DeviceIdentity(this);
	public BillingClient billingClient;
	/**
	 * Alias of this activity so the anonymous listeners below can reach it without an outer-class
	 * qualifier.
	 */
	final CranePanel activity = this;

	/**
	 * Holds the WebView's pending file-chooser callback from openFileChooser until
	 * onActivityResult. Each stored callback is answered once and then cleared.
	 */
	private ValueCallback fileCallback = null;
	private Integer retryCount = 0;
	/**
	 * Built in onCreate and attached to the BillingClient made in onStart. The lifecycle runs
	 * onCreate first, so it is set before use.
	 */
	private PurchasesUpdatedListener purchaseListener;

  /**
   * Exposed to page JavaScript as "jsiX" (see onCreate). Settings are stored as booleans but
   * exchanged with the page as 1 or 0, and an unset setting reads as 1 because the default is
   * true.
   */
  public static class WebAppBridge {
		CranePanel panel;
    WebAppBridge(CranePanel activityPanel) {
      this.panel = activityPanel;
    }

    @JavascriptInterface
		public void closeWindow() {
			panel.finish();
		}
		@JavascriptInterface
		public void chargeCoin( String productid ){
			panel.launchPurchase(productid);
			Log.i("cranecharge", productid);
		}
		@JavascriptInterface
		public int getVibe() {
			// Returns 1 both when vibration was saved as on and when it was never saved.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
			Boolean vibeOn = prefs.getBoolean(panel.getString(R.string.pref_vibe), true);
			if( vibeOn ){
				return 1;
			}else{
				return 0;
			}
		}
		@JavascriptInterface
		public void setVibe( int vibe ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
			// Any positive value stores true; 0 or a negative value stores false. commit writes
			// synchronously, so a following get returns the new value.
			prefs.edit().putBoolean( panel.getString(R.string.pref_vibe), vibe>0 ).commit();
		}

		@JavascriptInterface
		public int getLight() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
			Boolean lightOn = prefs.getBoolean(panel.getString(R.string.pref_cplight), true);
			if( lightOn ){
				return 1;
			}else{
				return 0;
			}
		}
		@JavascriptInterface
		public void setLight( int hasLight ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
			prefs.edit().putBoolean( panel.getString(R.string.pref_cplight), hasLight>0 ).commit();
		}

		@JavascriptInterface
		public int getSound() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
			Boolean sndOn = prefs.getBoolean(panel.getString(R.string.pref_sound), true);
			if( sndOn ){
				return 1;
			}else{
				return 0;
			}
		}
		@JavascriptInterface
		public void setSound( int hasSnd ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
			prefs.edit().putBoolean( panel.getString(R.string.pref_sound), hasSnd>0 ).commit();
		}

		@JavascriptInterface
		public void trackEvent(String eventName, int moneyAmount) {
			Log.i("jsix","trackevent:" + eventName + ", money:" + Integer.toString( moneyAmount ) );
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put(AFInAppEventParameterName.REVENUE, moneyAmount );
			eventValue.put(AFInAppEventParameterName.CURRENCY, "JPY");
			AppsFlyerLib.getInstance().logEvent(panel, eventName, eventValue );
  	}
  }

  /**
   * Explains why storage access is needed, then requests it with request code 1 when the user
   * accepts. It returns false so that onShowFileChooser reports that no chooser was opened.
   */
  private boolean showPermissionRationale() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
      .setMessage(R.string.permrationale)
      .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
			  }
      });
		dialog.show();
		return false;
		}
	/**
	 * Returns true only when the gallery picker was actually launched. Returning false through
	 * onShowFileChooser tells the WebView the request is over. If permission is missing,
	 * permission is requested instead, and the page's file input must be tapped again after it is
	 * granted.
	 */
	private Boolean openFileChooser(ValueCallback uploadMsg) {
		final int PERMISSION_REQUEST_CODE = 1;
		int status = ContextCompat.checkSelfPermission(
			this, Manifest.permission.READ_EXTERNAL_STORAGE);

		if (status != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				return showPermissionRationale();
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
					PERMISSION_REQUEST_CODE);
				return false;
			}
		}
		// Answers an earlier callback that is still waiting with null before replacing it, so that
		// older request completes.
		if( fileCallback != null ){
			fileCallback.onReceiveValue(null);
			this.fileCallback = null;
		}
		fileCallback = uploadMsg;
		// Request code 1 here is the code onActivityResult matches to deliver the picked image.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult( i, 1);
		}catch (ActivityNotFoundException e) {
			// Cleared so a later onActivityResult cannot deliver to a callback whose chooser never
			// opened.
			fileCallback = null;
			return false;
		}
		return true;
	}

	/**
	 * Called after billing setup succeeds. It runs two independent steps. The async query saves
	 * any purchases still owned and refreshes them. The synchronous part prunes old log rows and
	 * refreshes if any rows remain. Because the query is async, the synchronous refresh may run
	 * before the query's rows are saved, and both paths can call refreshSkuDetails.
	 */
	private void consumeRestItems(){
		Date start = new Date();
		Log.i("cmlogs","consumeRestItem started. date:" + Long.toString(start.getTime()));
		if( billingClient.isReady() ){
			Log.i("cmlogs","consumeRestItem BillingClient is ready.");
			billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener(){
				@Override
				public void onQueryPurchasesResponse( BillingResult responseCode, List qpRes ){
					int rescode = responseCode.getResponseCode();
					if( rescode == BillingClient.BillingResponseCode.OK ) {
						Log.i("cmlogs","consumeRestItem qpRes count:" + Long.toString(qpRes.size()));
						if( qpRes.size() > 0 ) {
							savePurchases(qpRes);
							refreshSkuDetails();
						}
					}
				}
			});
		}
		//少なくとも３日経過したものは削除
		SQLiteDatabase con = new DbHelper(this).getWritableDatabase();
		// 60*60*1000*72 = 259,200,000 ms, which is 72 hours and fits in an int. With start at
		// 1,000,000,000,000 the cutoff is 999,740,800,000, and rows with an older xtmills are
		// removed.
		con.delete("consumelog", "xtmills < ?", new String[]{ Long.toString(start.getTime() - ( 60*60*1000*72 )) });
		Cursor cur = con.query("consumelog", null, null, null,null, null, "_id" );

		if( cur.getCount() > 0 ){
			refreshSkuDetails();
		}
		cur.close();
		con.close();
	}

	/**
	 * Writes one log row per purchase belonging to this app's package; purchases with another
	 * package name are skipped. A PURCHASED purchase whose orderid is already logged is not
	 * inserted again. Its existing row is reset to rstate 0 so it goes through price lookup,
	 * consume and report once more. buyCount is only logged.
	 */
	private void savePurchases( List qpRes ){
		if(qpRes == null ) return;
		SQLiteDatabase con = (new DbHelper(activity)).getWritableDatabase();
		int buyCount = 0;
		for( Object aPurchase : qpRes ){
			Purchase curPurchase = (Purchase)aPurchase;
			Log.i("cmlogs", "purchase status:" + curPurchase.getPurchaseState() );
			if( curPurchase.getPackageName().equalsIgnoreCase( activity.getPackageName() )){
				Log.i("cmlogs", "purchasesUpdated orderid:" + curPurchase.getOrderId() + ", pstate:" + curPurchase.getPurchaseState() );
				//重複チェック
				//1:正常購入、2:保留
				Boolean chkDuplicate = true;
				if( curPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
					String chkOrderId = curPurchase.getOrderId();
					Cursor crsLog = con.query( "consumelog", null, "orderid = ?", new String[]{ chkOrderId }, null, null, "_id" );
					if( crsLog.getCount() > 0 ) {
						chkDuplicate = false;
					}
					crsLog.close();
					if( chkDuplicate == false ){
						ContentValues logItem = new ContentValues();
						logItem.put( "rstate", 0 );
						logItem.put( "pstate", Purchase.PurchaseState.PURCHASED );
						con.update("consumelog", logItem, "orderid = ?", new String[]{ chkOrderId });
						new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.dup_purchase)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
						buyCount++;
						continue;
					}
				}else if( curPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING ) {
					new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.notify_deferred)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					}).show();
				}
				// Only the first SKU of a purchase is recorded as productid, and refreshSkuDetails
				// looks up prices by that value.
				ArrayList<String> lsSkus = curPurchase.getSkus();
				Date start = new Date();
				ContentValues que = new ContentValues();
				que.put( "orderid", curPurchase.getOrderId() );
				que.put( "productid", lsSkus.get(0) );
				que.put( "itemdetail", "" );
				que.put( "itempurchase", curPurchase.getOriginalJson() );
				que.put( "ptoken", curPurchase.getPurchaseToken() );
				que.put( "signature", curPurchase.getSignature() );
				que.put( "rescode", 0 );
				que.put( "rstate", 0 );
				que.put( "pstate", curPurchase.getPurchaseState() );
				// xtmills is the insert time in milliseconds, which the 72-hour pruning in
				// consumeRestItems compares against.
				que.put( "xtmills", start.getTime() );
				con.insert("consumelog", null, que);
				buyCount++;
			}
		}
		Log.i("cmlogs", "1st buycount:" + Integer.toString(buyCount) );
		con.close();
	}

	/**
	 * Consumes every row that has price data (rstate 1) and is PURCHASED, one consumeAsync call
	 * per row. Each response marks the row with the matching token as rstate 2 with the billing
	 * response code, whether or not the consume succeeded. It then calls sendPurchaseResults,
	 * which reports all rstate 2 rows.
	 */
	public void consumePendingPurchases(){
		SQLiteDatabase con = (new DbHelper(this)).getWritableDatabase();
		Cursor crsLog = con.query("consumelog"
			, null
			, "rstate = ? and pstate = ?"
			, new String[]{ "1", Integer.toString( Purchase.PurchaseState.PURCHASED ) }
			,null, null, "_id" );
		Log.i("cmlogs","doPurchase.conlog[1].count:" + Integer.toString(crsLog.getCount() ));
		int idCol = crsLog.getColumnIndex( "_id" );
		int recPtokenCol = crsLog.getColumnIndex( "ptoken" );
		if( crsLog.getCount() > 0 ){
			final CranePanel panel = this;
			while( crsLog.moveToNext() ){
				ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
					.setPurchaseToken( crsLog.getString(recPtokenCol) )
					.build();

				final ConsumeResponseListener listener = new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse( BillingResult billingResult, String purchaseToken ) {
						int rescode = billingResult.getResponseCode();
						SQLiteDatabase con = (new DbHelper(panel)).getWritableDatabase();
						ContentValues logItem = new ContentValues();
						logItem.put( "rstate", 2 );
						// The stored code is later sent to the server as googleappstatus. Rows
						// whose rescode is 8 are deleted after any server reply.
						logItem.put( "rescode", rescode );
						con.update("consumelog", logItem, "ptoken = ?", new String[]{ purchaseToken });
						con.close();
						sendPurchaseResults();
					}
				};
				billingClient.consumeAsync(consumeParams, listener);
			}
		}
		crsLog.close();
		con.close();
	}

  /*
    purchaseやorderidの空文字チェックは未実装
   */
  public void refreshSkuDetails(){
  	// Collects productid from every rstate 0 row and asks billing for their details. On OK it
  	// copies the detail JSON, price micros and currency into all rows with each returned SKU and
  	// moves them to rstate 1. On any other result the rows stay at 0 and are tried again on the
  	// next call.
  	SQLiteDatabase con = new DbHelper(this).getWritableDatabase();
  	Cursor cur = con.query("consumelog", null, "rstate = ?", new String[]{ "0" }, null, null, "_id" );
  	if( cur.getCount() > 0 ){
			Log.i("cmlogs", "count:" + Integer.toString( cur.getCount() ) );
  		List lsSkuForSell = new ArrayList<String>();
  		int colNum = cur.getColumnIndex( "productid" );
  		while( cur.moveToNext() ){
  			lsSkuForSell.add( cur.getString(colNum) );
			}
			final CranePanel panel = this;
			SkuDetailsParams.Builder skuQuery = SkuDetailsParams.newBuilder();
			skuQuery.setSkusList(lsSkuForSell).setType(BillingClient.SkuType.INAPP);
			billingClient.querySkuDetailsAsync(skuQuery.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse( BillingResult billingResult, List skuDetailsList ) {
					SQLiteDatabase con = new DbHelper(panel).getWritableDatabase();
					if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
						for( Object ske : skuDetailsList ) {
							SkuDetails sd = (SkuDetails) ske;
							ContentValues que = new ContentValues();
							que.put("itemdetail", sd.getOriginalJson());
							que.put("pricemicro", sd.getPriceAmountMicros());
							que.put("currency", sd.getPriceCurrencyCode());
							que.put("rstate", 1);
							con.update("consumelog", que, "productid = ?", new String[]{sd.getSku()});
						}
						// Rows whose product was not in the response are still at 0 and are
						// dropped here, so they are never consumed or reported.
						con.delete("consumelog", "rstate = ?", new String[]{ "0" });
						con.close();
						consumePendingPurchases();
					}else{
						con.close();
					}
				}//onSkuDetailsResponse
			});//sku response method
		}
  	cur.close();
  	con.close();
	}

  public void sendPurchaseResults(){
		// Posts one request per rstate 2 row. The row's _id is sent as "payload", and the server's
		// reply echoes it back to choose the row to delete. A row stays in the table until a reply
		// naming it arrives, so it is sent again on every later call.
		SQLiteDatabase con = new DbHelper(this).getWritableDatabase();
		Cursor cur = con.query("consumelog", null, "rstate = ?", new String[]{ "2" }, null, null, "_id" );
		if( cur.getCount() > 0 ){
			while( cur.moveToNext() ){
				int recIdCol = cur.getColumnIndex("_id");
				int recItemoCol = cur.getColumnIndex("itemdetail" );
				int recPayCol = cur.getColumnIndex("itempurchase");
				int rescodeCol = cur.getColumnIndex("rescode");
				int priceMiroCol = cur.getColumnIndex("pricemicro");
				int priceCurrCol = cur.getColumnIndex("currency");
				int sigCol = cur.getColumnIndex("signature");
				//投稿データ作成
				final DeviceIdentity bid = new DeviceIdentity(this);
				StringBuilder markDetail = new StringBuilder();
				markDetail.append("{");
				// itemdetail is built by hand and then put as a string value, so the server
				// receives text such as
				// {"price_amount_micros":120000000,"price_currency_code":"JPY"} inside a JSON
				// string, not a nested object.
				markDetail.append("\"price_amount_micros\":" + Long.toString(cur.getLong(priceMiroCol)) + ",");
				markDetail.append("\"price_currency_code\":\"" + cur.getString(priceCurrCol) + "\"");
				markDetail.append("}");
				JSONObject jbody = new JSONObject();
				try {
					jbody.put("serial", bid.getUuid());
					jbody.put("itemdetail", markDetail.toString() );
					jbody.put("itempurchase", cur.getString(recPayCol) );
					jbody.put("googleappstatus", cur.getString(rescodeCol) );
					jbody.put("payload", cur.getString(recIdCol) );
					jbody.put("signature", cur.getString(sigCol) );
				} catch (JSONException ex) {
				}
				MediaType applicationJsonType = MediaType.parse("application/json; charset=utf-8");
				final CranePanel panel = this;
				HttpClients.getClient().newCall( new Request.Builder()
					.url(getString(R.string.payflow_url))
					.post(
						RequestBody.create(applicationJsonType, jbody.toString())
					)
					.build()
				)
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									panel.progressDialog.hide();
									new AlertDialog.Builder( activity )
										.setMessage(activity.getString( R.string.act_join_error ))
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {}
										})
									.show();
								}
							});
					};
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// This callback runs off the UI thread, which is why every dialog and
						// WebView call below is wrapped in runOnUiThread.
						String resString = response.body().string();
						String responseStatus = null;
						String payload = null;
						try {
							JSONObject resjson = new JSONObject( resString );
							// If the reply is not JSON or lacks a key, the value stays null.
							// Without a payload nothing is deleted, and without a status no dialog
							// appears and the progress dialog is not hidden here.
							responseStatus = resjson.getString("status");
							payload = resjson.getString("payload");
						} catch (JSONException ex) { }
						Float moneyAmount = 0.0f;
						String curType = "JPY";
						String itemName = "";
						SQLiteDatabase con = new DbHelper(panel).getWritableDatabase();
						if(payload!=null){
							Cursor cur = con.query("consumelog", null, "_id = ?", new String[]{ payload }, null, null, "_id" );
							if( cur.moveToNext() ){
								int priceMiroCol = cur.getColumnIndex("pricemicro");
								int priceCurrCol = cur.getColumnIndex("currency");
								int itemNameCol = cur.getColumnIndex("productid" );
								// Converts micros to currency units: 120,000,000 / 1,000,000 =
								// 120.0. If no row matches, the defaults 0.0 and JPY are reported.
								moneyAmount = ( cur.getFloat(priceMiroCol) / 1000000.0f );
								curType = cur.getString(priceCurrCol);
								itemName = cur.getString(itemNameCol);
							}
							cur.close();
							// Removes the reported row plus any row holding rescode 8, whichever
							// row the reply named.
							con.delete("consumelog", "_id = ? or rescode = 8", new String[]{ payload });
							Log.i("cmlogs", "delete _id:" + payload);
						}
						Log.i("mainbillres", "end of send result.");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The page refreshes its points after every parsed-or-not reply,
								// including non-success statuses.
								activity.webView.loadUrl("javascript:refreshPoints();");
							}
						});
						// Counts what is left after the delete; retryCount returns to 0 only when
						// the table is empty.
						Cursor cur = con.query("consumelog", null, null, null, null, null, "_id" );
						if( cur.getCount() > 0 ){
							Log.i("cmlogs","retry.dbcount:" + Integer.toString(cur.getCount()));
						}else{
							retryCount = 0;
						}
						cur.close();
						if( responseStatus != null ){
							final String resultStatus = responseStatus;
							final Float finalMoneyAmount = moneyAmount;
							final String finalCurType = curType;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									panel.progressDialog.hide();
									// Only a status equal to SUCCESS, in any letter case, logs a
									// purchase event. Any other status shows the purchase-failure
									// dialog.
									if( resultStatus.equalsIgnoreCase("SUCCESS")) {
										Map<String, Object> eventValue = new HashMap<String, Object>();
										eventValue.put(AFInAppEventParameterName.REVENUE, finalMoneyAmount);
										eventValue.put(AFInAppEventParameterName.CURRENCY, finalCurType );
										AppsFlyerLib.getInstance().logEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValue );
									}else{
										new AlertDialog.Builder( activity )
											.setMessage(activity.getString( R.string.qpbill_purchase_fail ))
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {}
											})
										.show();
									}
								}
							});
						}
					}
				});
			}
		}
		cur.close();
		con.close();
  }

	/**
	 * Looks up the single product id and opens the billing flow with the first detail returned.
	 * Empty or failed lookups show an error suffixed ":1", which tells them apart from the
	 * client-not-ready error below. The purchase result arrives in purchaseListener.
	 */
	public void launchPurchase( String productId ){
		SkuDetailsParams.Builder skuQuery = SkuDetailsParams.newBuilder();
		ArrayList<String> lsPid = new ArrayList<String>();
		lsPid.add( productId );
		skuQuery.setSkusList(lsPid).setType(BillingClient.SkuType.INAPP);
		if(billingClient.isReady()){
			final SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse( BillingResult billingResult, List skuDetailsList ) {
					Log.i("cmlogs", "querySku receipt response. code:" + Integer.toString(billingResult.getResponseCode()) + ", size:" + Integer.toString(skuDetailsList.size()) );
					if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0 ){
						BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails( (SkuDetails)skuDetailsList.get(0) ).build();
						billingClient.launchBillingFlow( activity, purchaseParams );
					}else{
						handler.post(new Runnable() { public void run() {
							new AlertDialog.Builder(activity)
								.setMessage(getString(R.string.qpbill_action_fail) + ":1")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {}
								})
								.show();
						} });
					}
				}
			};
			Log.d("cmlogs", "querySku started.");
			billingClient.querySkuDetailsAsync( skuQuery.build(), listener );
		}else{
			new AlertDialog.Builder(this)
				.setMessage(getString(R.string.qpbill_action_fail))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				})
				.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1) {
			Log.i("wvfile","resultcode:" + Integer.toString(resultCode) );
			// Nothing is waiting, for example after a launch failure cleared the callback, so the
			// result is dropped.
			if (fileCallback == null) return;
			if( resultCode == RESULT_OK ){
				Log.i("wvfile", "resultOK");
				if( intent != null ){
				fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				}else{
					fileCallback.onReceiveValue(null);
				}
			}else{
				fileCallback.onReceiveValue(null);
			}
			fileCallback = null;
		}
	}

	/** コンフィグレーションが変わったときの処理 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cranepanel);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.act_panelloading);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		Intent intended = getIntent();
		this.ssid = intended.getStringExtra("ssid");
		this.boothId = intended.getStringExtra("boothid");
		this.userType   = intended.getStringExtra("usertype");
		this.playUrl   = intended.getStringExtra("urlplay");

		// OK with a list saves the purchases and starts the price, consume and report chain.
		// Cancel, or OK with a null list, shows a toast. Billing unavailable shows the generic
		// failure. Any other code shows the purchase failure with the numeric code appended.
		purchaseListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(
				BillingResult billingResult,
				List purchases) {
				Context context = activity;
				int statusCode = billingResult.getResponseCode();
				progressDialog.cancel();
				if (statusCode == BillingClient.BillingResponseCode.OK && purchases != null) {
					savePurchases(purchases);
					refreshSkuDetails();
				} else if (statusCode == BillingClient.BillingResponseCode.USER_CANCELED || ( statusCode==BillingClient.BillingResponseCode.OK && purchases == null )) {
					Toast.makeText(context, context.getText(R.string.act_canceled), Toast.LENGTH_SHORT).show();
				} else if (statusCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
					new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.qpbill_action_fail)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
				} else {
					//手続き失敗
					new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.qpbill_purchase_fail) + Integer.toString(statusCode)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					}).show();
				}
			}
		};

		WebView.setWebContentsDebuggingEnabled(true);
		this.webView = findViewById(R.id.cranepanel);
		WebSettings wsett = webView.getSettings();

		wsett.setBuiltInZoomControls(false);
		wsett.setJavaScriptEnabled(true);
		wsett.setLoadWithOverviewMode(true);
		wsett.setUseWideViewPort(true);
		wsett.setDomStorageEnabled(true);
		wsett.setMediaPlaybackRequiresUserGesture(false);//autoplay
		webView.setInitialScale(1);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setNetworkAvailable(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// The activity progress scale runs 0–10000 while WebView reports 0–100, so 50
				// becomes 5000.
				setProgress(progress * 100);
				progressDialog.setProgress(progress);
				if (progress >= 100) progressDialog.dismiss();
			}
			@Override
			public void onPermissionRequest( PermissionRequest request) {
			}
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				return activity.openFileChooser(filePathCallback);
			}
		});

		//-------------------------------------------------------------
		//WebViewClientの処理を実装
		//-------------------------------------------------------------
		webView.setWebViewClient(new WebViewClient() {
			@Override
			// 新しくURLを読み込むときに呼び出される
			// ここでfalseを返すと、WebViewにURLを読み込ませる
			// trueを返すと、WebViewにURLを読み込ませず、かつアプリは終了しない、つまり何も起きない
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Boolean autoCont = false;
				// Compares the first seven characters with "mailto:".
				String chkProtocol = url.substring(0, 7);
				if (chkProtocol.equals("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						activity.startActivity(intent);
					}catch (ActivityNotFoundException e) {
					}
					return true;
				}
				// The resource strings are used as regex prefixes with ".*" appended, so any regex
				// characters in them act as patterns, not literals.
				if (url.matches(activity.getString(R.string.mypage_base)+ ".*") || url.matches(activity.getString(R.string.material_dlpage)+ ".*") ) {
					activity.finish();
					return true;
				}
				if (!url.matches(".*m=ap.*")) {
					if (url.matches(".*\\?.*"))
						url += "&m=ap&l=" + locale.getLanguage();
					else
						url += "?m=ap&l=" + locale.getLanguage();
					autoCont = true;
				}
				Log.i("urlrepl", url.toString() );
				if (!url.matches(".*uuid=.*")) {
					if (url.matches(".*\\?.*"))
						url += "&uuid=" + deviceId.getUuid();
					else
						url += "?uuid=" + deviceId.getUuid();
					autoCont = true;
				}
				// The rewritten URL is loaded again. On the next pass both parameters are present,
				// so autoCont stays false and default handling ends the cycle.
				if (autoCont) {
					view.loadUrl(url);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});

		//-------------------------------------------------------------
		// JavaScriptからネイティブJavaのクラスにアクセスするためのアドオン
		// PARAMS #2 => 'jsiX'でJavascript上に"jsiX"オブジェクトが作成され、WebAppBridgeクラスを関連付ける
		//-------------------------------------------------------------
		webView.addJavascriptInterface(new WebAppBridge(this),"jsiX");
		WebView.setWebContentsDebuggingEnabled(true);
		CookieManager manager = CookieManager.getInstance();
		// Lets pages in this WebView set and send third-party cookies.
		manager.setAcceptThirdPartyCookies(webView, true);

		this.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
		);
		camVersion = getIntent().getIntExtra("camver", 0);
		appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID( this );
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			unregisterForContextMenu(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int curKey, KeyEvent event) {
		if ( curKey == KeyEvent.KEYCODE_BACK ) {
			if ( this.homeShown ) {//ホーム->exit
				//webViewをオリジナル処理で表示させる
				super.onKeyDown( curKey, event );
			} else {               //パネル上->ホーム
				// Rebuilds the same home URL that onResume loads, carrying mode, uuid, ssid and
				// boothid.
				webView.loadUrl(this.playUrl + "?m=ap&uuid="+this.deviceId.getUuid()+"&ssid="+this.ssid+"&boothid="+this.boothId);
				this.homeShown=true;
			}
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(webView!=null){
			webView.onPause();
			webView.pauseTimers();
			webView.stopLoading();
		}
	}

	@Override  //再開
	public void onResume() {
		super.onResume();
		if(webView!=null){
			webView.onResume();
			webView.resumeTimers();
		}
		// 戻った時(画像選択・課金画面など)は表示中のページを残す
		if (this.webView.getUrl() == null)
			this.webView.loadUrl(this.playUrl + "?m=ap&uuid="+this.deviceId.getUuid()+"&ssid="+this.ssid+"&boothid="+this.boothId);
		this.homeShown=true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.billingClient = BillingClient.newBuilder(this)
			.setListener(purchaseListener)
			.enablePendingPurchases()
			.build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
			}
			@Override
			public void onBillingSetupFinished( BillingResult billingResult ) {
				if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ){
					consumeRestItems();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		// Ends the connection of the client made in the matching onStart.
		billingClient.endConnection();
		super.onStop();
	}
}
