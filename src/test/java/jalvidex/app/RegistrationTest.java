package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import jalvidex.server.AppServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class RegistrationTest extends WithServer {
    @Test
    public void newDeviceIsRegisteredAndLoadsTheStartPage() {
        // The held message must show as a dialog once registration ends, which the last check
        // confirms.
        server.holdMessage(uuid, "Welcome to the new season");
        MainActivity activity = start();
        // Registration runs off the main thread, and a non-null URL marks the start page as
        // loaded, so the checks below see the finished exchange.
        Screen.waitFor(() -> activity.webView.getUrl() != null);

        AppServer.Device device = server.device(uuid);
        assertEquals("2", device.sent.get("v"));
        assertEquals(activity.appsFlyerUid, device.sent.get("afid"));
        assertEquals("1:1.0", device.sent.get("version"));
        assertEquals(Locale.getDefault().getLanguage(), device.sent.get("language"));
        // The ssid and userType come from the server's reply, and the activity must keep both.
        assertEquals(device.ssid, activity.ssid);
        assertEquals(device.userType, activity.userType);
        // For uuid "abc" and ssid "s1", the expected URL is urlinit followed by
        // "?m=ap&uuid=abc&ssid=s1".
        assertEquals(text(R.string.urlinit) + "?m=ap&uuid=" + uuid + "&ssid=" + device.ssid, activity.webView.getUrl());
        assertTrue(Screen.messages().contains("Welcome to the new season"));
    }

    @Test
    public void barredDeviceGetsTheErrorPanelAndAnUnreadableReplyTheExitDialog() {
        server.bar(uuid);
        MainActivity barred = start();
        // A barred device gets the error panel, not a dialog: userType is "0", the preslide view
        // is hidden, and no page is loaded.
        Screen.waitFor(() -> barred.currentPageId == R.id.app_error);
        assertEquals("0", barred.userType);
        assertEquals(View.GONE, barred.findViewById(R.id.preslide).getVisibility());
        assertNull(barred.webView.getUrl());

        // During maintenance, the server error dialog's positive button must close the activity.
        server.setMaintenance(true);
        MainActivity down = start();
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.appservererror)));
        Screen.click(text(R.string.appservererror), DialogInterface.BUTTON_POSITIVE);
        assertTrue(down.isFinishing());

        server.setMaintenance(false);
        server.leaveOut("svrmsg");
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a background thread would not fail this test by itself, so uncaught
        // exceptions are collected here and the old handler is put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        MainActivity partial = start();
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.appservererror)));
        // This gives the app 1.5 s more, so a late crash from the reply without svrmsg is still
        // caught.
        Screen.settle();
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
        assertNull(partial.webView.getUrl());
    }

    @Test
    public void disapprovedDeviceIsRegisteredOnceApproved() {
        server.disapprove(uuid);
        MainActivity activity = start();
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.disapproval)));
        assertNull(activity.webView.getUrl());

        // Approval must come before the click, since the click is what makes the app ask the
        // server again.
        server.approve(uuid);
        Screen.click(text(R.string.disapproval), DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor(() -> activity.webView.getUrl() != null);
        assertTrue(server.paths().contains("/api/approval.php"));
        assertEquals(text(R.string.urlinit) + "?m=ap&uuid=" + uuid + "&ssid=" + server.device(uuid).ssid,
                activity.webView.getUrl());
    }

    @Test
    public void refusalsEndInTheirDialogs() {
        server.disapprove(uuid);
        MainActivity stillRefused = start();
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.disapproval)));
        // If the device is still disapproved when the button is clicked, the app ends on the
        // server error dialog and loads nothing.
        Screen.click(text(R.string.disapproval), DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.appservererror)));
        assertNull(stillRefused.webView.getUrl());
        // Approval is restored so the next start meets only the push-or-SIM refusal.
        server.approve(uuid);

        server.lackPushOrSim(uuid);
        MainActivity noPush = start();
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.appabort)));
        Screen.click(text(R.string.appabort), DialogInterface.BUTTON_POSITIVE);
        assertTrue(noPush.isFinishing());
    }

    @Test
    public void sentElsewhereIsOfferedTheOtherSiteOrWithoutAMessageTheServerError() {
        server.sendElsewhere(uuid, "Please use our new app", "http://new.jalvidex.jp/");
        MainActivity offered = start();
        Screen.waitFor(() -> Screen.messages().contains("Please use our new app"));
        // The positive button must open the other site's address in a viewing activity and close
        // this one.
        Screen.click("Please use our new app", DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(offered).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://new.jalvidex.jp/", opened.getDataString());
        assertTrue(offered.isFinishing());

        server.sendElsewhere(uuid, "", "http://new.jalvidex.jp/");
        MainActivity noMessage = start();
        // With an empty message, the app shows the server error text with "e002" appended and
        // leaves the activity open.
        Screen.waitFor(() -> Screen.messages().contains(text(R.string.appservererror) + "e002"));
        assertFalse(noMessage.isFinishing());
    }
}
