package hr.elririx.wirelends;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this host (README): runs the real MainActivity under Robolectric for
 * -Dseconds=N seconds in real time, prints what the screen shows whenever it changes, then saves
 * the window as target/wirelends.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
        String shown = "";
        while (System.currentTimeMillis() < end) {
            String now = "status: " + ((TextView) activity.findViewById(R.id.text_status)).getText()
                    + " | state: " + activity.getHiveState()
                    + " | ID: " + ((TextView) activity.findViewById(R.id.text_yourid)).getText()
                    + " | password: " + ((TextView) activity.findViewById(R.id.text_yourpassword)).getText();
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/wirelends.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/wirelends.png");
    }
}
