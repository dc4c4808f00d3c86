package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.DeviceIdentity;

@RunWith(RobolectricTestRunner.class)
public class CranePanelTest {
    @Test
    public void loadsThePlayPageOfItsBooth() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CranePanel.class)
                .putExtra("ssid", "s1").putExtra("boothid", "b7").putExtra("usertype", "1")
                .putExtra("urlplay", "http://app.jalvidex.jp/crane/start.php");
        CranePanel panel = Robolectric.buildActivity(CranePanel.class, intent).setup().get();

        String uuid = new DeviceIdentity(panel).getUuid();
        assertEquals("http://app.jalvidex.jp/crane/start.php?m=ap&uuid=" + uuid + "&ssid=s1&boothid=b7",
                shadowOf(panel.webView).getLastLoadedUrl());
    }
}
