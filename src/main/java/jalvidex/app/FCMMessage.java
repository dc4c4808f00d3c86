/*
 * Handles Firebase Cloud Messaging for the app. Data messages whose action is "system" become a
 * high-importance notification, and a refreshed token is uploaded with the device uuid five
 * seconds after it arrives. onMessageReceived picks the tap target: a non-empty uri opens
 * MainActivity with the uri, title and message as extras; otherwise a non-empty url opens in
 * whatever app views it. Messages with no data, no action, or another action produce nothing.
 */
package jalvidex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.DeviceIdentity;
import util.HttpClients;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FCMMessage extends FirebaseMessagingService {
    /**
     * Runs the delayed token upload; it binds to the looper of the thread that creates the
     * service.
     */
    Handler handler = new Handler();

    /**
     * Sends the device uuid, with the new token as devid, to the same registration URL
     * AppRegistration posts to, with the nossid field set. A JSONException drops the upload
     * without any message.
     */
    private void sendDeviceId(String token) {
        DeviceIdentity deviceIdentity = new DeviceIdentity(getApplicationContext());
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", deviceIdentity.getUuid());
            json.put("devid", token);
            json.put("nossid", "1");
        } catch (JSONException unused) {
            return;
        }
        HttpClients.getClient().newCall(new Request.Builder().url(getString(R.string.urls)).post(RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"))).build()).enqueue(new Callback() {
            // the outcome of the upload is not used
            @Override
            public void onFailure(Call call, IOException iOException) {
            }

            @Override
            public void onResponse(Call call, Response httpResponse) {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context applicationContext = getApplicationContext();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        defaultSharedPreferences.getString("uidtarget", "0");
        defaultSharedPreferences.getBoolean("online_activity", false);
        if (remoteMessage.getData().size() <= 0) {
            return;
        }
        Map<String, String> data = remoteMessage.getData();
        // A data message without an action key is ignored, as is any action other than "system",
        // which is compared ignoring case.
        String action = data.get("action");
        if (action == null) {
            return;
        }
        String channelId = getString(R.string.channelId);
        if (action.equalsIgnoreCase("system")) {
            String title = data.get("title");
            String message = data.get("message");
            Intent intent = new Intent();
            // Stays 1, and the Intent stays empty, when neither a non-empty uri nor a non-empty
            // url is present.
            int requestCode = 1;
            String uri = data.get("uri");
            if (uri != null && uri.length() > 0) {
                intent.setClass(getBaseContext(), MainActivity.class);
                intent.putExtra("URI", uri);
                intent.putExtra("title", title);
                intent.putExtra("msg", message);
                // Extras do not tell PendingIntents apart, so the uri's first character becomes
                // the request code; for "/x" it is 47. Uris sharing a first character share the
                // PendingIntent, whose extras each new message replaces.
                requestCode = uri.charAt(0);
            } else {
                String url = data.get("url");
                if (url != null && url.length() > 0) {
                    // A url replaces the blank Intent with a VIEW intent, so tapping opens the url
                    // outside the app and no extras are passed.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            }
            // FLAG_UPDATE_CURRENT overwrites the extras of a matching PendingIntent with this
            // message's values; FLAG_IMMUTABLE stops them from being changed afterwards.
            PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(applicationContext, channelId).setTicker(applicationContext.getString(R.string.apptitle)).setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).setSmallIcon(R.drawable.onlinegallerynotification).setCategory(NotificationCompat.CATEGORY_SOCIAL).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.mipmap.onlinegallerylargeicon)).build();
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Re-creating an existing channel does not change its importance, so only the first
            // creation sets it.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.channelName), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            // Tapping dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The id is the same constant for every message, so each new notification replaces the
            // previous one rather than stacking.
            notificationManager.notify(R.string.apptitle, notification);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Runs sendDeviceId five seconds later on the handler's thread; the token is captured from
        // the parameter, so each refresh schedules its own upload.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendDeviceId(token);
            }
        }, 5000L);
    }
}
