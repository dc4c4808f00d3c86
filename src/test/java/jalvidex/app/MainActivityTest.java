/*
 * Robolectric tests of the main screen: its first panels and the error when the server is down,
 * link rewriting and where each kind of link goes, the back key on different pages, the jsiX
 * settings and events, and the photo picker with its permission flow. Most tests start from
 * registered(), a main screen already known to the test server, and back() drives the back logic
 * with a single key down.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class MainActivityTest extends WithServer {
    /**
     * Only the key down is sent, straight to onKeyDown; the tests ignore the returned value.
     */
    private static boolean back(MainActivity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsWithItsPanelsAndTellsWhenTheServerCannotBeReached() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes before the activity
        // starts, so the proxy points at a port where nothing listens and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            Screen.proxy(socket.getLocalPort());
        }
        MainActivity activity = start();

        // Before any page loads, header, preslide and mailregister show while the country list and
        // terms of use stay hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preslide).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mailregister).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.countrylist).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.termsofuse).getVisibility());
        String networkError = activity.getString(R.string.appnetworkerror);
        // The network error appears as a message and no page is loaded into the web view.
        Screen.waitFor(() -> Screen.messages().contains(networkError));
        assertNull(activity.webView.getUrl());
    }

    @Test
    public void linksAreRewrittenOpenTheCraneOrLeaveTheApp() {
        MainActivity activity = registered();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A plain link loads in the app with m, l, afid (appsFlyerUid) and uuid added; the URL had
        // no query, so ? starts them.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://app.jalvidex.jp/top.php"));
        assertEquals("http://app.jalvidex.jp/top.php?m=ap&l=" + Locale.getDefault().getLanguage() + "&afid="
                + activity.appsFlyerUid + "&uuid=" + uuid, activity.webView.getUrl());

        // A url_cranstart link starts CranePanel instead, passing ssid, the boothid from the
        // query, usertype, and the link's base URL as urlplay.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, activity.getString(R.string.url_cranstart) + "?boothid=b3"));
        Intent crane = shadowOf(activity).getNextStartedActivity();
        assertEquals(CranePanel.class.getName(), crane.getComponent().getClassName());
        assertEquals(activity.ssid, crane.getStringExtra("ssid"));
        assertEquals("b3", crane.getStringExtra("boothid"));
        assertEquals(activity.userType, crane.getStringExtra("usertype"));
        assertEquals(activity.getString(R.string.url_cranstart), crane.getStringExtra("urlplay"));

        // An outside address leaves the app with ACTION_VIEW, while a mailto link uses
        // ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/news"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:help@jalvidex.jp"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@jalvidex.jp", mail.getDataString());

        // The dialog is shown by hand so the test can see onPageFinished dismiss it.
        activity.progressDialog.show();
        client.onPageFinished(activity.webView, activity.webView.getUrl());
        // A finished page switches to the pagestart panel and hides the header and mail form.
        assertEquals(R.id.pagestart, (int) activity.currentPageId);
        assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mailregister).getVisibility());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void confirmLinkOpensTheCraneWithItsPlayPage() {
        MainActivity activity = registered();
        // The confirm link takes the same route as the play link, but urlplay becomes
        // url_cranconfirm, so the crane panel opens the confirm page.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView,
                activity.getString(R.string.url_cranconfirm) + "?boothid=b9");
        Intent crane = shadowOf(activity).getNextStartedActivity();
        assertEquals("b9", crane.getStringExtra("boothid"));
        assertEquals(activity.getString(R.string.url_cranconfirm), crane.getStringExtra("urlplay"));
    }

    @Test
    public void backKeyGoesBackReloadsOrAsksToQuit() {
        MainActivity activity = registered();
        // Two history entries are pushed so that the web view can go back.
        shadowOf(activity.webView).pushEntryToHistory(activity.webView.getUrl());
        activity.webView.loadUrl("http://app.jalvidex.jp/news.php");
        shadowOf(activity.webView).pushEntryToHistory("http://app.jalvidex.jp/news.php");
        // With history present, back calls goBack once.
        back(activity);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        activity.webView.loadUrl("http://app.jalvidex.jp/pay.php?crid=5");
        // On pay.php with a crid, back does nothing: the URL stays and no further goBack is made.
        back(activity);
        assertEquals("http://app.jalvidex.jp/pay.php?crid=5", activity.webView.getUrl());
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        activity.webView.loadUrl("http://app.jalvidex.jp/index.php");
        // On index.php back asks to quit even with history left; the negative button loads
        // localconf with uuid and ssid instead of staying put.
        back(activity);
        String quit = activity.getString(R.string.exit_win_title);
        Screen.click(quit, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.localconf) + "?m=ap&uuid=" + uuid + "&ssid=" + activity.ssid, activity.webView.getUrl());

        activity.webView.loadUrl("http://app.jalvidex.jp/index.php");
        back(activity);
        // The positive button stores userrecognition as true and finishes the activity.
        Screen.click(quit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("userrecognition", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyOfABarredUserReturnsToTheMainPageFirst() {
        // A barred device makes the start end on the app_error panel.
        server.bar(uuid);
        MainActivity activity = start();
        Screen.waitFor(() -> activity.currentPageId == R.id.app_error);
        String quit = activity.getString(R.string.exit_win_title);

        // From the error panel the first back returns to pagemain without the quit dialog; only a
        // second back asks.
        back(activity);
        assertEquals(R.id.pagemain, (int) activity.currentPageId);
        assertFalse(Screen.messages().contains(quit));
        back(activity);
        Screen.click(quit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageSettingsAreStoredAndEventsLogged() {
        MainActivity activity = registered();
        MainActivity.JsBridge jsiX = (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("jsiX");

        // Settings read 1 until set; 0 turns one off and 2 reads back as 1, so any nonzero value
        // means on.
        assertEquals(1, jsiX.getLight());
        assertEquals(1, jsiX.getVibe());
        assertEquals(1, jsiX.getSound());
        jsiX.setLight(0);
        jsiX.setVibe(0);
        jsiX.setSound(2);
        assertEquals(0, jsiX.getLight());
        assertEquals(0, jsiX.getVibe());
        assertEquals(1, jsiX.getSound());
        jsiX.setVibe(2);
        assertEquals(1, jsiX.getVibe());

        // The amount becomes af_revenue, with af_currency JPY.
        jsiX.trackEvent("gacha_open", 300);
        assertTrue(Screen.logged("gacha_open {af_currency=JPY, af_revenue=300}"));
    }

    @Test
    @Config(shadows = Screen.FileChooserParamsShadow.class)
    public void photoUploadAsksForThePermissionThenHandsThePickedPhotoOnce() {
        MainActivity activity = registered();
        List<Object> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        // With no rationale due, the request returns false and asks for the storage permission at
        // once; no picker starts.
        assertFalse(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once granted, the request returns true and starts ACTION_PICK on external images.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The same result twice gives one answer: the callback is released after the first, so a
        // repeat cannot call it again.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, answers.size());
        assertEquals(photo, ((Uri[]) answers.get(0))[0]);
    }

    @Test
    @Config(shadows = Screen.FileChooserParamsShadow.class)
    public void photoChooserRationaleCancelAndPendingCallbacksGetTheirAnswers() {
        MainActivity activity = registered();
        // With a rationale due, no permission is requested until the positive button of the
        // photo_execreason dialog, a different text from the crane panel's.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        List<Object> first = new ArrayList<>();
        assertFalse(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, first::add, null));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Screen.click(activity.getString(R.string.photo_execreason), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Object> second = new ArrayList<>();
        // The first list ends with exactly one null, so of the callbacks passed to it, each is
        // answered at most once, and a new request answers the one left waiting.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, first::add, null);
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        // A cancelled pick answers the waiting callback with null.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
    }
}
