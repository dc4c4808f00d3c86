package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsPanelsAndTellsWhenTheServerCannotBeReached() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Screen.proxy(closed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(2131296466, R.id.pagemain);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preslide).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mailregister).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.countrylist).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.termsofuse).getVisibility());
        String networkError = activity.getString(R.string.appnetworkerror);
        Screen.waitFor(() -> Screen.messages().contains(networkError));
        assertTrue(activity.webView.getUrl() == null);
    }
}
