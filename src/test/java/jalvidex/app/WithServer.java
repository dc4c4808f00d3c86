package jalvidex.app;

import jalvidex.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.DeviceIdentity;
import util.HttpClients;

/** Tests that run the app against the server stand-in, as this device (uuid). */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    AppServer server;
    String uuid;

    @Before
    public void startServer() throws Exception {
        server = new AppServer();
        // The app reaches the server only through these proxy properties, so they must be set
        // before any activity starts.
        Screen.proxy(server.port());
        uuid = new DeviceIdentity(RuntimeEnvironment.getApplication()).getUuid();
    }

    @After
    public void stopServer() {
        // All HTTP calls must end before the server stops, and a last idle then runs whatever
        // callbacks they posted.
        Screen.waitFor(() -> HttpClients.getClient().dispatcher().runningCallsCount() == 0);
        Screen.waitFor(() -> true);
        server.stop();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** MainActivity once its registration has loaded the start page. */
    static MainActivity registered() {
        MainActivity activity = start();
        Screen.waitFor(() -> activity.webView.getUrl() != null);
        return activity;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
