package jalvidex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import jalvidex.server.AppServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, the Android host's part: Robolectric stands in for the device. It starts the server
 * stand-in on a loopback port, launches MainActivity through the real manifest and resources,
 * lets registration finish, prints what the screen shows and writes target/screen.png. Run it
 * with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppServer server = new AppServer();
        Screen.proxy(server.port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(() -> activity.webView.getUrl() != null || !Screen.messages().isEmpty());

        StringBuilder panels = new StringBuilder();
        for (int id : new int[] {R.id.header, R.id.preslide, R.id.mailregister, R.id.countrylist, R.id.termsofuse, R.id.spinnerpane}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) panels.append(' ').append(activity.getResources().getResourceEntryName(id));
        }
        System.out.println("visible panels:" + panels);
        System.out.println("web view: " + activity.webView.getUrl());
        System.out.println("dialogs: " + Screen.messages());

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        server.stop();
    }
}
