package util;

import okhttp3.OkHttpClient;

/**
 * The one HTTP client that the app shares, so that its connections and threads are reused.
 */
public class HttpClients {
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }
}
