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

/**
 * Handles incoming push messages and token refreshes. The handler is created along with the
 * service, so posted work runs on that thread's looper.
 */
public class FCMMessage extends FirebaseMessagingService {
    Handler handler = new Handler();

    /**
     * Uploads the new token as "devid" together with the stored uuid. If building the JSON fails,
     * nothing is sent.
     */
    private void sendDeviceId(String str) {
        DeviceIdentity deviceIdentity = new DeviceIdentity(getApplicationContext());
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("uuid", deviceIdentity.getUuid());
            jSONObject.put("devid", str);
            jSONObject.put("nossid", "1");
        } catch (JSONException unused) {
            return;
        }
        HttpClients.getClient().newCall(new Request.Builder().url(getString(R.string.urls)).post(RequestBody.create(jSONObject.toString(), MediaType.get("application/json; charset=utf-8"))).build()).enqueue(new Callback() {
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
        // Messages without data are ignored, as are ones lacking "action" below. Only "system"
        // produces a notification.
        if (remoteMessage.getData().size() <= 0) {
            return;
        }
        Map map = remoteMessage.getData();
        String str = (String) map.get("action");
        if (str == null) {
            return;
        }
        String string2 = getString(R.string.channelId);
        if (str.equalsIgnoreCase("system")) {
            String str2 = (String) map.get("title");
            String str3 = (String) map.get("message");
            Intent intent = new Intent();
            char requestCode = 1;
            String str4 = (String) map.get("uri");
            // A non-empty "uri" opens MainActivity with the uri, title and message as extras.
            // Otherwise a non-empty "url" opens a VIEW intent. With neither, the intent stays
            // empty.
            if (str4 != null && str4.length() > 0) {
                intent.setClass(getBaseContext(), MainActivity.class);
                intent.putExtra("URI", str4);
                intent.putExtra("title", str2);
                intent.putExtra("msg", str3);
                // Extras do not tell PendingIntents apart, so the uri's first character becomes
                // the request code; for "/x" it is 47. Uris sharing a first character share the
                // PendingIntent, whose extras each new message replaces.
                requestCode = str4.charAt(0);
            } else {
                String str5 = (String) map.get("url");
                if (str5 != null && str5.length() > 0) {
                    Uri parse = Uri.parse(str5);
                    intent = new Intent("android.intent.action.VIEW", parse);
                }
            }
            // 67108864 is PendingIntent.FLAG_IMMUTABLE, 134217728 FLAG_UPDATE_CURRENT.
            PendingIntent activity = PendingIntent.getActivity(applicationContext.getApplicationContext(), (int) requestCode, intent, 67108864 | 134217728);
            Notification notification = new NotificationCompat.Builder(applicationContext, string2).setTicker(applicationContext.getString(R.string.apptitle)).setContentTitle(str2).setContentText(str3).setWhen(System.currentTimeMillis()).setContentIntent(activity).setSmallIcon(R.drawable.onlinegallerynotification).setCategory("social").setStyle(new NotificationCompat.BigTextStyle().bigText(str3)).setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.mipmap.onlinegallerylargeicon)).build();
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService("notification");
            // 4 is IMPORTANCE_HIGH. Re-creating an existing channel does not change its
            // importance, so only the first creation sets it.
            NotificationChannel notificationChannel = new NotificationChannel(string2, getString(R.string.channelName), 4);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            // 16 is FLAG_AUTO_CANCEL, so tapping dismisses the notification.
            notification.flags = 16;
            // The id is always the same, so each message replaces the previous notification.
            notificationManager.notify(R.string.apptitle, notification);
        }
    }

    @Override
    public void onNewToken(String str) {
        // The token is uploaded 5 seconds after it arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FCMMessage.this.sendDeviceId(str);
            }
        }, 5000L);
    }
}
