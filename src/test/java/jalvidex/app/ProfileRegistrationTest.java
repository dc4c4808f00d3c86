/*
 * Robolectric tests of the sign-up panels on the main screen: the profile form from country list
 * through terms of use to registration, its input checks, a refused country list, sign-in by mail
 * and password, and which panels and fields show. The test server records profiles and requested
 * paths, so a test checks both what the screen shows and what was or was not sent.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;

public class ProfileRegistrationTest extends WithServer {
    /** MainActivity once registered and its country list is loaded. */
    private static MainActivity withCountries() {
        MainActivity activity = registered();
        // Entry 0 is the txt_select placeholder, so a count above 1 means the server's countries
        // have arrived.
        Screen.waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner1)).getCount() > 1);
        return activity;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        Screen.waitFor(() -> true);
    }

    /**
     * country is a spinner position with 0 as the placeholder, radio 0 leaves the gender buttons
     * untouched, and birthday is the digits as typed.
     */
    private static void fill(MainActivity activity, int country, String nickname, int radio, String birthday) {
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(country);
        Screen.waitFor(() -> true);
        ((EditText) activity.findViewById(R.id.EditText01)).setText(nickname);
        if (radio != 0) ((RadioButton) activity.findViewById(radio)).setChecked(true);
        ((EditText) activity.findViewById(R.id.EditText02)).setText(birthday);
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void profileSignUpRegistersTheUser() {
        MainActivity activity = withCountries();
        Spinner countries = activity.findViewById(R.id.spinner1);
        assertEquals(text(R.string.txt_select), countries.getItemAtPosition(0));
        // Position 2 is France in the test server's list; its country values are checked at the
        // end.
        assertEquals("France", countries.getItemAtPosition(2));

        click(activity, R.id.Button06);
        // Button06 opens the country list panel.
        assertTrue(visible(activity, R.id.countrylist));
        fill(activity, 2, "Mika", R.id.RadioButton02, "19900521");
        click(activity, R.id.next01);
        assertTrue(visible(activity, R.id.termsofuse));
        WebView terms = activity.findViewById(R.id.WebView02);
        assertEquals(text(R.string.url_tosbackgroundsrv) + "?m=ap", terms.getUrl());
        // next02 stays hidden until the terms page reports it has finished loading.
        assertFalse(visible(activity, R.id.next02));
        shadowOf(terms).getWebViewClient().onPageFinished(terms, terms.getUrl());
        assertTrue(visible(activity, R.id.next02));

        click(activity, R.id.next02);
        // Registration ends by loading url_ssid_login with uuid and ssid and setting userType to
        // 1.
        String login = text(R.string.url_ssid_login) + "?m=ap&uuid=" + uuid + "&ssid=" + activity.ssid;
        Screen.waitFor(() -> login.equals(activity.webView.getUrl()));
        assertEquals("1", activity.userType);
        assertTrue(Screen.logged("af_complete_registration "));
        // The server gets the nickname, the country's two-letter and numeric codes, and the eight
        // birthday digits split by slashes into year, month and day.
        assertEquals("Mika", server.device(uuid).profile.optString("nickname"));
        assertEquals("FR", server.device(uuid).profile.optString("country"));
        assertEquals("250", server.device(uuid).profile.optString("country_id"));
        assertEquals("1990/05/21", server.device(uuid).profile.optString("birthday"));
    }

    @Test
    public void profileWithoutBirthdaySendsTheDefaultOne() {
        MainActivity activity = withCountries();
        // Country 1 asks for no gender, so with an empty birthday the form passes and the default
        // birthday is sent in dashed year-month-day form.
        fill(activity, 1, "Ken", 0, "");
        click(activity, R.id.next01);
        click(activity, R.id.next02);
        Screen.waitFor(() -> "1".equals(activity.userType));
        assertEquals("1970-01-01", server.device(uuid).profile.optString("birthday"));
    }

    @Test
    public void profileChecksStopWithTheirAlertsAndSendNothing() {
        MainActivity activity = withCountries();
        // Cases run in order on one screen: country, nickname, gender button (0 for none),
        // birthday, and the alert each must raise; the nickname of spaces counts as empty, the
        // long one has 21 letters, and the last three birthdays have seven digits, a day the month
        // lacks, and a future date.
        Object[][] cases = {
            {0, "Mika", 0, "", R.string.msg_presalert_no_country_selected},
            {1, "   ", 0, "", R.string.msg_presalert_no_nickname},
            {1, "ABCDEFGHIJKLMNOPQRSTU", 0, "", R.string.msg_presalert_too_long_nickname},
            {2, "Mika", 0, "", R.string.msg_presalert_no_gender},
            {2, "Mika", R.id.RadioButton02, "1990521", R.string.msg_presalert_no_birthday},
            {2, "Mika", R.id.RadioButton02, "19900231", R.string.msg_presalert_no_birthday},
            {2, "Mika", R.id.RadioButton02, "20991231", R.string.msg_presalert_no_birthday},
        };
        for (Object[] c : cases) {
            fill(activity, (int) c[0], (String) c[1], (int) c[2], (String) c[3]);
            click(activity, R.id.next01);
            String alert = text((int) c[4]);
            // The alert text doubles as the assertion message, so a failing case names itself.
            assertTrue(alert, Screen.messages().contains(alert));
            Screen.click(alert, DialogInterface.BUTTON_POSITIVE);
            // Each rejected case keeps the user on the form, so the terms of use never show.
            assertFalse(visible(activity, R.id.termsofuse));
            ((RadioButton) activity.findViewById(R.id.RadioButton01)).setChecked(true);
            ((android.widget.RadioGroup) activity.findViewById(R.id.RadioGroup01)).clearCheck();
        }
        Screen.settle();
        // After all cases the profile endpoint was never called.
        assertFalse(server.paths().contains("/api/profile.php"));
    }

    @Test
    public void countryListRefusedOffersARetry() {
        // With no countries on the server an update-failure alert appears, and its positive button
        // leaves the country list as the current panel.
        server.clearCountries();
        MainActivity activity = start();
        String alert = text(R.string.msg_alert_update_fail);
        Screen.waitFor(() -> Screen.messages().contains(alert));
        Screen.click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.countrylist, (int) activity.currentPageId);
        assertTrue(visible(activity, R.id.countrylist));
    }

    @Test
    public void mailSignInLinksAMatchingAccount() {
        // The server knows this address and password, so sign-in links this device to that
        // account.
        server.addAccount("mika@example.org", "secret7");
        MainActivity activity = registered();
        ((EditText) activity.findViewById(R.id.mailText)).setText("mika@example.org");
        ((EditText) activity.findViewById(R.id.passText)).setText("secret7");
        click(activity, R.id.sendMailRegister);
        String login = text(R.string.url_ssid_login) + "?m=ap&uuid=" + uuid + "&ssid=" + activity.ssid;
        Screen.waitFor(() -> login.equals(activity.webView.getUrl()));
        assertEquals("1", activity.userType);
        // userType becomes 1 both on the screen and in the server's device record.
        assertEquals("1", server.device(uuid).userType);
        assertTrue(Screen.logged("af_complete_registration "));
    }

    @Test
    public void mailSignInChecksAndAWrongPasswordAllowARetry() {
        server.addAccount("mika@example.org", "secret7");
        MainActivity activity = registered();
        EditText mail = activity.findViewById(R.id.mailText);
        EditText password = activity.findViewById(R.id.passText);
        // Checks run before any request: empty mail and then a password of spaces each stop with
        // their own alert, and /api/mail.php is never called.
        click(activity, R.id.sendMailRegister);
        Screen.click(text(R.string.msg_presalert_no_mailaddress), DialogInterface.BUTTON_POSITIVE);
        mail.setText("mika@example.org");
        password.setText("  ");
        click(activity, R.id.sendMailRegister);
        Screen.click(text(R.string.msg_presalert_no_password), DialogInterface.BUTTON_POSITIVE);
        Screen.settle();
        assertFalse(server.paths().contains("/api/mail.php"));

        // A wrong password reaches the server and brings maildata_not_match; dismissing it leaves
        // the screen open, the dialog closed and the user unregistered, so another try is
        // possible.
        password.setText("secret8");
        click(activity, R.id.sendMailRegister);
        String notMatch = text(R.string.msg_alert_maildata_not_match);
        Screen.waitFor(() -> Screen.messages().contains(notMatch));
        Screen.click(notMatch, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.progressDialog.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse("1".equals(activity.userType));
    }

    @Test
    public void panelsSwitchAndTheFormShowsWhatTheCountryAsks() {
        MainActivity activity = withCountries();
        // showPanel hides the five other panels and records spinnerpane as currentPageId.
        new PageSwitcher(activity).showPanel(R.id.spinnerpane);
        assertEquals(R.id.spinnerpane, (int) activity.currentPageId);
        for (int id : new int[] {R.id.header, R.id.preslide, R.id.mailregister, R.id.countrylist, R.id.termsofuse}) {
            assertFalse(visible(activity, id));
        }
        assertTrue(visible(activity, R.id.spinnerpane));

        click(activity, R.id.Button06);
        // Button03 goes back from the country list to preslide.
        click(activity, R.id.Button03);
        assertTrue(visible(activity, R.id.preslide));
        assertFalse(visible(activity, R.id.countrylist));

        // Country 2 shows linearlay04 and, with RadioButton02 checked, Button01; checking
        // RadioButton01 hides Button01 again.
        fill(activity, 2, "", R.id.RadioButton02, "");
        assertTrue(visible(activity, R.id.linearlay04));
        assertTrue(visible(activity, R.id.Button01));
        ((RadioButton) activity.findViewById(R.id.RadioButton01)).setChecked(true);
        assertFalse(visible(activity, R.id.Button01));
        // Switching to country 1 hides linearlay04 and clears the gender choice, -1 meaning no
        // button is checked.
        fill(activity, 1, "", 0, "");
        assertFalse(visible(activity, R.id.linearlay04));
        assertEquals(-1, ((android.widget.RadioGroup) activity.findViewById(R.id.RadioGroup01)).getCheckedRadioButtonId());
    }
}
