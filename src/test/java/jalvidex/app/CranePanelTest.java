/*
 * Robolectric tests of the crane screen as a registered main screen opens it: the play page it
 * loads, how it routes links, what finishes it, the settings and events its script bridge exposes,
 * and the photo picker. Each test goes through crane(), which follows the main screen's crane link
 * and builds the activity from the intent that link started, so the panel gets the same extras as
 * in use.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class CranePanelTest extends WithServer {
    /** The crane panel as the main screen's crane link starts it. */
    static CranePanel crane(String boothId) {
        // registered() supplies a main screen set up against the test server; the boothid query is
        // what the crane link passes on as an extra.
        MainActivity main = registered();
        shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView,
                main.getString(R.string.url_cranstart) + "?boothid=" + boothId);
        // getNextStartedActivity pops the intent the link started, and setup() runs the activity
        // up to resume, so the play page is already requested when this returns.
        return Robolectric.buildActivity(CranePanel.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void loadsThePlayPageOfItsBoothAndKeepsLinksInTheApp() {
        CranePanel panel = crane("b7");
        // The play page is url_cranstart with m, uuid, the ssid the server holds for this device
        // and the booth id, in that order; any other order fails this exact string match.
        String playPage = text(R.string.url_cranstart) + "?m=ap&uuid=" + uuid + "&ssid=" + server.device(uuid).ssid + "&boothid=b7";
        assertEquals(playPage, panel.webView.getUrl());
        // The progress dialog stays up until the chrome client reports progress 100.
        assertTrue(panel.progressDialog.isShowing());
        shadowOf(panel.webView).getWebChromeClient().onProgressChanged(panel.webView, 100);
        assertFalse(panel.progressDialog.isShowing());

        WebViewClient client = shadowOf(panel.webView).getWebViewClient();
        // A link that already has a query gets m, l (the default locale's language) and uuid
        // appended with &, with no afid unlike the main screen, and loads inside the panel.
        assertTrue(client.shouldOverrideUrlLoading(panel.webView, "http://app.jalvidex.jp/crane/prize.php?id=4"));
        assertEquals("http://app.jalvidex.jp/crane/prize.php?id=4&m=ap&l=" + Locale.getDefault().getLanguage() + "&uuid=" + uuid,
                panel.webView.getUrl());
        // A mailto link is handled (true) but leaves the panel open, while a link under
        // mypage_base finishes it.
        assertTrue(client.shouldOverrideUrlLoading(panel.webView, "mailto:help@jalvidex.jp"));
        assertFalse(panel.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(panel.webView, text(R.string.mypage_base) + "/top.php"));
        assertTrue(panel.isFinishing());
    }

    @Test
    public void materialLinkBackKeyAndCloseWindowFinishIt() {
        // Each exit gets a fresh panel because each one finishes the panel it acts on: a material
        // download link, a full back press, and the page calling closeWindow on jsiX.
        CranePanel byLink = crane("b1");
        shadowOf(byLink.webView).getWebViewClient().shouldOverrideUrlLoading(byLink.webView, text(R.string.material_dlpage) + "/1");
        assertTrue(byLink.isFinishing());

        CranePanel byBack = crane("b2");
        // The key goes through dispatchKeyEvent as a down then an up, so the panel is tested on a
        // whole press.
        byBack.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        byBack.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(byBack.isFinishing());

        CranePanel byPage = crane("b3");
        ((CranePanel.WebAppBridge) shadowOf(byPage.webView).getJavascriptInterface("jsiX")).closeWindow();
        assertTrue(byPage.isFinishing());
    }

    @Test
    public void settingsAreTheMainScreensAndEventsAreLogged() {
        CranePanel panel = crane("b7");
        CranePanel.WebAppBridge jsiX = (CranePanel.WebAppBridge) shadowOf(panel.webView).getJavascriptInterface("jsiX");
        // All three settings read 1 before anything is set, and setting one to 0 turns it off.
        assertEquals(1, jsiX.getLight());
        assertEquals(1, jsiX.getVibe());
        assertEquals(1, jsiX.getSound());
        jsiX.setLight(0);
        jsiX.setVibe(0);
        jsiX.setSound(0);
        assertEquals(0, jsiX.getLight() + jsiX.getVibe() + jsiX.getSound());
        // A value other than 0, here 2, counts as on and reads back as 1.
        jsiX.setSound(2);
        assertEquals(1, jsiX.getSound());
        // The values are stored as booleans under the conf keys in the default shared preferences,
        // the same keys the main screen's bridge reads.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(panel).getBoolean(text(R.string.conf_light), true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(panel).getBoolean(text(R.string.conf_vibe), true));

        // trackEvent logs the event with the amount as af_revenue and JPY as af_currency.
        jsiX.trackEvent("crane_play", 100);
        assertTrue(Screen.logged("crane_play {af_currency=JPY, af_revenue=100}"));
    }

    @Test
    @Config(shadows = Screen.FileChooserParamsShadow.class)
    public void photoUploadAsksForThePermissionThenHandsThePickedPhotoOnce() {
        CranePanel panel = crane("b7");
        WebChromeClient chrome = shadowOf(panel.webView).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        // With the rationale flag set, the first request returns false and shows the permrationale
        // dialog; only its positive button asks for the storage permission, and no picker starts
        // before it is granted.
        shadowOf(panel.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertFalse(chrome.onShowFileChooser(panel.webView, answers::add, null));
        Screen.click(text(R.string.permrationale), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(panel).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_PICK, shadowOf(panel).getNextStartedActivityForResult().intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once granted, each request returns true and starts an ACTION_PICK on external images.
        assertTrue(chrome.onShowFileChooser(panel.webView, answers::add, null));
        assertTrue(chrome.onShowFileChooser(panel.webView, answers::add, null));
        Intent pick = shadowOf(panel).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        String page = "http://app.jalvidex.jp/crane/photo.php?m=ap&uuid=" + uuid;
        panel.webView.loadUrl(page);
        // Pausing and resuming while the picker is open must leave the loaded page in place, or
        // the page waiting for the photo would be replaced.
        panel.onPause();
        panel.onResume();
        assertEquals(page, panel.webView.getUrl());
        Uri photo = Uri.parse("content://media/external/images/media/8");
        // Three requests bring only two answers: one earlier callback gets null, the last gets the
        // picked photo, and the cancel that follows adds nothing because no callback is left
        // waiting.
        panel.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo));
        panel.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertEquals(null, answers.get(0));
        assertEquals(photo, ((Uri[]) answers.get(1))[0]);
    }
}
