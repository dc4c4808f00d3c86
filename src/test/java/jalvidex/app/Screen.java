package jalvidex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Test helpers: waiting on the app's threads, and reading the dialogs it shows. */
final class Screen {
    private Screen() {
    }

    /** Runs the main looper until the condition holds, while the HTTP and worker threads go on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; dialogs: " + messages());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads run for a while, for checks that something does not happen. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Whether the AppsFlyer stand-in logged an event whose line starts so ("name {values}"). */
    static boolean logged(String start) {
        return ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    /** The messages of the dialogs showing now, oldest first. */
    static List<String> messages() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null) out.add(message.getText().toString());
        }
        return out;
    }

    /** The newest showing dialog whose message is this one. */
    static Dialog dialog(String message) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView view = shown.get(i).findViewById(android.R.id.message);
            if (shown.get(i).isShowing() && view != null && view.getText().toString().equals(message)) return shown.get(i);
        }
        throw new AssertionError("no dialog " + message + " in " + messages());
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog with this message. */
    static void click(String message, int which) {
        Dialog dialog = dialog(message);
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's part of a file chooser's result, which Robolectric's WebView lacks: the picked Uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParamsShadow {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** Sends the app's http:// requests to a proxy on this machine's loopback port. */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }
}
