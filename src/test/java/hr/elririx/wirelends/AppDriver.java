package hr.elririx.wirelends;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Hive;

/** Drives the app as a person would, against the hive stand-in on a free port. */
class AppDriver {
    static Hive hive;
    static int hivePort;

    /** A new MainActivity; the first one starts the engine, pointed at the hive stand-in. */
    static MainActivity open() throws IOException {
        return build().get();
    }

    /** Like open, with the controller that can recreate or destroy it. */
    static ActivityController<MainActivity> build() throws IOException {
        if (hive == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                hivePort = free.getLocalPort();
            }
            hive = new Hive(hivePort);
            try (FileWriter settings = new FileWriter(RuntimeEnvironment.getApplication().getFilesDir() + "/settings")) {
                settings.write("hive=localhost:" + hivePort + "\n");
            }
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Selects a tab and returns its page once the pager has built it. */
    static View page(MainActivity activity, int tab) {
        activity.tabLayout.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return new View[]{activity.acceptConnectionsFragment.getView(), activity.makeConnectionFragment.getView(),
                activity.favoritesFragment.getView(), activity.settingsFragment.getView()}[tab];
    }

    /** Types a remote's ID and password into the Make Connection tab and clicks Connect Now. */
    static void connectNow(MainActivity activity, String id, String password) {
        View make = page(activity, 1);
        ((EditText) make.findViewById(R.id.text_remoteid)).setText(id);
        ((EditText) make.findViewById(R.id.text_remotepassword)).setText(password);
        make.findViewById(R.id.img_connectnow).performClick();
    }

    /** Runs the 200 ms poller in real time until the condition holds, for 15 s at most. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(150);
        }
        fail("timed out waiting for " + what);
    }

    static MainActivity registered() throws Exception {
        MainActivity activity = open();
        waitFor("registration", () -> shows(activity.statusImage, R.drawable.led_green) && activity.getHiveState() == 2);
        return activity;
    }

    static boolean shows(ImageView image, int drawable) {
        return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
    }

    static String status(MainActivity activity) {
        return activity.statusText.getText().toString();
    }

    /** Makes an account by a GET of the register URL that the hive handed to the app. */
    static void register(MainActivity activity, String email, String password) throws IOException {
        new URL(activity.favoritesFragment.getRegisterURL() + "?email=" + email + "&password=" + password).openStream().close();
    }

    /** Another device, played by the test over the hive protocol. */
    static class Device implements Closeable {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Device(int port) throws IOException {
            socket = new Socket("localhost", port);
            socket.setSoTimeout(15000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        String ask(String line) throws IOException {
            out.println(line);
            return in.readLine();
        }

        /** Registers with the hive and returns the ID it gave. */
        long hello(long id, int device) throws IOException {
            return Long.parseLong(ask("HELLO " + id + " " + device + " 1 1").split(" ")[1]);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
