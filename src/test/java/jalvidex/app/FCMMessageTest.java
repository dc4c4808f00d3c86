/*
 * Robolectric tests of the push message service: which data messages become notifications, what a
 * notification shows and opens, how the main screen uses the page it carries, and the delay before
 * a new token reaches the test server. The service is created but never started, and its callbacks
 * are called directly.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPendingIntent;

public class FCMMessageTest extends WithServer {
    /**
     * Builds a message whose data holds the arguments as key, value pairs; an odd count reads past
     * the array on the last key.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(data);
    }

    private static NotificationManager notifications(FCMMessage service) {
        return service.getSystemService(NotificationManager.class);
    }

    @Test
    public void systemMessageIsNotifiedAndOpensItsPageAfterRegistration() {
        FCMMessage service = Robolectric.buildService(FCMMessage.class).create().get();
        String page = "http://app.jalvidex.jp/news.php?id=3";
        // A system action with title, message and uri is the kind that is shown.
        service.onMessageReceived(message("action", "system", "title", "New prizes", "message", "Ten new prizes today", "uri", page));

        assertEquals(1, shadowOf(notifications(service)).getAllNotifications().size());
        Notification shown = shadowOf(notifications(service)).getAllNotifications().get(0);
        assertEquals(text(R.string.channelId), shown.getChannelId());
        assertEquals("New prizes", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten new prizes today", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.onlinegallerynotification, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap PendingIntent uses the char 'h' as its request code and opens MainActivity with
        // the title and message as extras.
        ShadowPendingIntent tap = shadowOf(shown.contentIntent);
        assertEquals('h', tap.getRequestCode());
        Intent open = tap.getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("New prizes", open.getStringExtra("title"));
        assertEquals("Ten new prizes today", open.getStringExtra("msg"));

        // Starting the main screen with that intent loads the carried uri once the web view is
        // ready and leaves pendingUrl null afterwards.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Screen.waitFor(() -> activity.webView.getUrl() != null);
        assertEquals(page, activity.webView.getUrl());
        assertNull(activity.pendingUrl);

        String next = "http://app.jalvidex.jp/news.php?id=4";
        // A later system message's notification carries its own uri under the URI extra and its
        // own title.
        service.onMessageReceived(message("action", "system", "title", "Sale", "message", "Half price", "uri", next));
        Intent reopen = shadowOf(shadowOf(notifications(service)).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(next, reopen.getStringExtra("URI"));
        assertEquals("Sale", reopen.getStringExtra("title"));
    }

    @Test
    public void urlMessageOpensItAndOtherMessagesAreNotNotified() {
        FCMMessage service = Robolectric.buildService(FCMMessage.class).create().get();
        // No data, no action, and an action other than system all produce no notification.
        service.onMessageReceived(message());
        service.onMessageReceived(message("title", "No action"));
        service.onMessageReceived(message("action", "chat", "title", "Other action"));
        assertEquals(0, shadowOf(notifications(service)).getAllNotifications().size());

        // With url instead of uri the tap opens that address outside the app through ACTION_VIEW
        // rather than the main screen.
        service.onMessageReceived(message("action", "system", "title", "Sale", "message", "Half price", "url", "https://shop.example.org/"));
        Intent open = shadowOf(shadowOf(notifications(service)).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://shop.example.org/", open.getDataString());
    }

    @Test
    public void newTokenIsUploadedFiveSecondsLater() {
        FCMMessage service = Robolectric.buildService(FCMMessage.class).create().get();
        // The token is not sent at once: 4900 ms of main looper time is not enough, 100 more (5000
        // in all) is.
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Screen.settle();
        assertNull(server.device(uuid));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screen.waitFor(() -> server.device(uuid) != null);
        // The server records the token under devid.
        assertEquals("token-1", server.device(uuid).sent.get("devid"));
    }
}
