package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's id: a random UUID made on first use and kept in shared preferences. It is
 * created in field initialisers before the activity has a context, so the context is touched
 * only when the id is asked for.
 */
public class DeviceIdentity {
    private final Context context;

    public DeviceIdentity(Context context) {
        this.context = context;
    }

    public String getUuid() {
        SharedPreferences prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
