/*
 * Robolectric tests of buying coins through the billing client, from both screens' chargeCoin
 * bridges and from the pass each screen makes over stored rows when it starts. Each flow is
 * checked on three sides: the consumelog table read through DbHelper, the reports the test server
 * receives, and the messages, toasts and logged events on screen. An empty table together with a
 * consumed report is how a finished purchase shows.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.DbHelper;

public class PurchaseTest extends WithServer {
    /**
     * The revenue is the offered price in micros over a million: 120000000 / 1000000 = 120.0 JPY.
     */
    private static final String PAID_EVENT = "af_purchase {af_currency=JPY, af_revenue=120.0}";

    @Before
    public void storeSellsCoins() throws Exception {
        // clear() runs before every test so offers and payments from another test do not carry
        // over, then coin100 is the one product offered.
        BillingClient.clear();
        BillingClient.offer(new SkuDetails(new JSONObject().put("productId", "coin100")
                .put("price_amount_micros", 120000000L).put("price_currency_code", "JPY").toString()));
    }

    /**
     * Token and signature are built from the order id so a report can be matched to its purchase.
     */
    static Purchase purchase(String orderId, int state) throws Exception {
        return new Purchase(new JSONObject().put("orderId", orderId).put("packageName", "jalvidex.app")
                .put("productIds", new JSONArray().put("coin100")).put("purchaseState", state)
                .put("purchaseToken", "token-" + orderId).toString(), "signature-" + orderId);
    }

    private static SQLiteDatabase db() {
        return new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** The consumelog rows as orderid=rstate. */
    static List<String> rows() {
        // Rows are read in _id order, so the list follows insertion order.
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = db(); Cursor rows = db.query("consumelog", null, null, null, null, null, "_id")) {
            while (rows.moveToNext()) out.add(rows.getString(rows.getColumnIndex("orderid")) + "=" + rows.getInt(rows.getColumnIndex("rstate")));
        }
        return out;
    }

    /**
     * age in milliseconds backdates xtmills; each row starts with rstate 0 and a purchased pstate.
     */
    static void row(String orderId, String productId, long age) {
        ContentValues row = new ContentValues();
        row.put("orderid", orderId);
        row.put("productid", productId);
        row.put("ptoken", "token-" + orderId);
        row.put("itempurchase", "{\"orderId\":\"" + orderId + "\"}");
        row.put("rstate", 0);
        row.put("pstate", Purchase.PurchaseState.PURCHASED);
        row.put("xtmills", System.currentTimeMillis() - age);
        try (SQLiteDatabase db = db()) {
            db.insert("consumelog", null, row);
        }
    }

    /** The store's report of this order, as the server received it with status "0" (consumed). */
    private JSONObject report(String orderId) {
        // The order id is matched with its quotes so GPA.1 cannot also match GPA.10; only status 0
        // (consumed) counts.
        for (JSONObject report : server.purchases()) {
            if (report.optString("itempurchase").contains("\"" + orderId + "\"") && report.optString("googleappstatus").equals("0")) return report;
        }
        return null;
    }

    private static MainActivity ready() {
        MainActivity activity = registered();
        // chargeCoin needs a ready billing client, so tests wait for it first.
        Screen.waitFor(() -> activity.billingClient.isReady());
        return activity;
    }

    private static void charge(MainActivity activity, String productId) {
        ((MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("jsiX")).chargeCoin(productId);
    }

    @Test
    public void paidCoinsAreConsumedReportedAndLogged() throws Exception {
        MainActivity activity = ready();
        // With a payment queued by pay() the charge succeeds; without one, as in the next test, it
        // is cancelled.
        BillingClient.pay(purchase("GPA.1", Purchase.PurchaseState.PURCHASED));
        charge(activity, "coin100");

        // Success shows as the page being told to refreshPoints, an empty table and the paid
        // event, with no message shown.
        Screen.waitFor(() -> "javascript:refreshPoints();".equals(activity.webView.getUrl()) && rows().isEmpty() && Screen.logged(PAID_EVENT));
        assertEquals(List.of(), Screen.messages());
        JSONObject report = report("GPA.1");
        assertEquals(uuid, report.getString("serial"));
        // itemdetail keeps only the price and currency from the product details.
        assertEquals("{\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}", report.getString("itemdetail"));
        assertEquals(purchase("GPA.1", 1).getOriginalJson(), report.getString("itempurchase"));
        assertEquals("signature-GPA.1", report.getString("signature"));
    }

    @Test
    public void unpaidStoreCancelsAndAnUnknownOrUnavailableProductCannotBeBought() {
        MainActivity activity = ready();
        // Three failures: nothing paid gives the purchase_cancel toast, an unknown product
        // purchase_openerr with :1, an unavailable store purchase_openerr alone; none stores a row
        // or sends a report.
        charge(activity, "coin100");
        Screen.waitFor(() -> text(R.string.purchase_cancel).equals(ShadowToast.getTextOfLatestToast()));
        charge(activity, "coin999");
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.purchase_openerr) + ":1"));
        BillingClient.setUnavailable(true);
        charge(activity, "coin100");
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.purchase_openerr)));
        assertTrue(rows().isEmpty());
        assertTrue(server.purchases().isEmpty());
    }

    @Test
    public void reportThatCannotReachTheServerKeepsTheRow() throws Exception {
        MainActivity activity = ready();
        // With the server stopped, the report fails with purchase_network_err, the row is kept
        // with rstate 2 and no paid event is logged.
        server.stop();
        BillingClient.pay(purchase("GPA.2", Purchase.PurchaseState.PURCHASED));
        charge(activity, "coin100");
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.purchase_network_err)));
        Screen.settle();
        assertEquals("[GPA.2=2]", rows().toString());
        assertFalse(Screen.logged(PAID_EVENT));
    }

    @Test
    public void startResumesRowsAndSavesWhatTheStoreStillReports() throws Exception {
        // GPA.old is 4 days old (345600000 ms), the others one minute (60000 ms), and GPA.gone's
        // product is not offered.
        row("GPA.old", "coin100", 4L * 24 * 60 * 60 * 1000);
        row("GPA.3", "coin100", 60000);
        row("GPA.gone", "coin999", 60000);
        BillingClient.pay(purchase("GPA.3", Purchase.PurchaseState.PURCHASED));
        BillingClient.pay(purchase("GPA.4", Purchase.PurchaseState.PENDING));
        registered();

        // On start GPA.3, still purchased in the store, is reported as consumed and its row
        // removed; the old row and the unknown product's row go without a consumed report; pending
        // GPA.4 is saved with rstate 1.
        Screen.waitFor(() -> rows().equals(List.of("GPA.4=1")) && report("GPA.3") != null);
        assertTrue(Screen.messages().contains(text(R.string.purchase_alreadydone)));
        assertTrue(Screen.messages().contains(text(R.string.purchase_pendingmsg)));
        assertEquals(1, server.purchases().stream().filter(r -> r.optString("googleappstatus").equals("0")).count());
    }

    @Test
    public void rowTheStoreNoLongerOwnsIsRefusedByTheServer() {
        // GPA.5 is in the table but not in the store, so it is sent with googleappstatus 8;
        // purchase_badresult shows, the row is deleted and no purchase event is logged.
        row("GPA.5", "coin100", 60000);
        registered();
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.purchase_badresult)) && rows().isEmpty());
        assertEquals("8", server.purchases().get(0).optString("googleappstatus"));
        assertFalse(Screen.logged("af_purchase"));
    }

    @Test
    public void cranePanelSellsCoinsThroughTheSameChain() throws Exception {
        CranePanel panel = CranePanelTest.crane("b7");
        Screen.waitFor(() -> panel.billingClient.isReady());
        CranePanel.WebAppBridge jsiX = (CranePanel.WebAppBridge) shadowOf(panel.webView).getJavascriptInterface("jsiX");
        // The crane panel follows the same chain with its own texts: qpbill_action_fail for an
        // unknown product and act_canceled when nothing is paid.
        jsiX.chargeCoin("coin999");
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.qpbill_action_fail) + ":1"));
        jsiX.chargeCoin("coin100");
        Screen.waitFor(() -> text(R.string.act_canceled).equals(ShadowToast.getTextOfLatestToast()));

        BillingClient.pay(purchase("GPA.6", Purchase.PurchaseState.PURCHASED));
        jsiX.chargeCoin("coin100");
        Screen.waitFor(() -> "javascript:refreshPoints();".equals(panel.webView.getUrl()) && rows().isEmpty() && Screen.logged(PAID_EVENT));
        assertEquals(uuid, report("GPA.6").getString("serial"));
    }

    @Test
    public void cranePanelStartResumesRowsWithItsOwnMessages() throws Exception {
        row("GPA.7", "coin100", 60000);
        BillingClient.pay(purchase("GPA.7", Purchase.PurchaseState.PURCHASED));
        BillingClient.pay(purchase("GPA.8", Purchase.PurchaseState.PENDING));
        // The panel is built straight from an intent carrying ssid, boothid and urlplay, with no
        // main screen in between.
        Robolectric.buildActivity(CranePanel.class, new Intent(RuntimeEnvironment.getApplication(), CranePanel.class)
                .putExtra("ssid", "s1").putExtra("boothid", "b7").putExtra("urlplay", text(R.string.url_cranstart))).setup();
        Screen.waitFor(() -> rows().equals(List.of("GPA.8=1")) && report("GPA.7") != null);
        // Here the start messages are dup_purchase and notify_deferred instead of the main
        // screen's texts.
        assertTrue(Screen.messages().contains(text(R.string.dup_purchase)));
        assertTrue(Screen.messages().contains(text(R.string.notify_deferred)));
    }
}
