/*
 * Checks the screens that work without a remote: the four tabs, saving of settings, the stored
 * last remote, the empty-input toast and a recreated activity. Each call to open builds a fresh
 * MainActivity. Any value a second activity shows must therefore have been stored by the first
 * one, not held in its views.
 */
package hr.elririx.wirelends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static hr.elririx.wirelends.AppDriver.connectNow;
import static hr.elririx.wirelends.AppDriver.open;
import static hr.elririx.wirelends.AppDriver.page;
import static hr.elririx.wirelends.AppDriver.status;
import static hr.elririx.wirelends.AppDriver.waitFor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void opensFourTabsWithIconsAndEveryPage() throws Exception {
        MainActivity activity = open();
        assertEquals(4, activity.tabLayout.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(activity.tabLayout.getTabAt(i).getIcon());
        }
        // The Accept Connections page shows the session password the activity generated.
        assertEquals(activity.randomPassword, ((TextView) page(activity, 0).findViewById(R.id.text_yourpassword)).getText().toString());
        assertEquals("Connect Now", ((Button) page(activity, 1).findViewById(R.id.img_connectnow)).getText().toString());
        assertEquals("Login", ((Button) page(activity, 2).findViewById(R.id.img_accountlogin)).getText().toString());
        assertNotNull(page(activity, 3).findViewById(R.id.btnLogout));
    }

    @Test
    public void settingsSavedOnFocusLossComeBack() throws Exception {
        View settings = page(open(), 3);
        EditText tcp = settings.findViewById(R.id.textTCPPort);
        EditText udp = settings.findViewById(R.id.textUDPPort);
        EditText pass = settings.findViewById(R.id.textUnattendPass);
        tcp.setText("4321");
        // An empty UDP port must also come back empty, not replaced by some other value.
        udp.setText("");
        pass.setText("unattended secret");
        // Moving focus into the password field and then to the TCP field makes each edited field
        // lose focus. Losing focus is when the settings are written.
        pass.requestFocus();
        tcp.requestFocus();

        settings = page(open(), 3);
        assertEquals("4321", ((TextView) settings.findViewById(R.id.textTCPPort)).getText().toString());
        assertEquals("", ((TextView) settings.findViewById(R.id.textUDPPort)).getText().toString());
        assertEquals("unattended secret", ((TextView) settings.findViewById(R.id.textUnattendPass)).getText().toString());
    }

    @Test
    public void makeConnectionPrefillsLastRemote() throws Exception {
        // This connect attempt fails, with no registration awaited, yet the entered remote is
        // still stored and prefilled on the next screen.
        connectNow(open(), "987654", "abc234");

        View make = page(open(), 1);
        assertEquals("987654", ((TextView) make.findViewById(R.id.text_remoteid)).getText().toString());
        assertEquals("abc234", ((TextView) make.findViewById(R.id.text_remotepassword)).getText().toString());
    }

    @Test
    public void connectWithoutIdAsksForIt() throws Exception {
        connectNow(open(), "", "");
        // Empty fields stop the attempt with this toast before anything goes to the hive.
        assertEquals("Please specify remote ID and password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenShowsTheChanges() throws Exception {
        // The controller is kept so that the same activity can be recreated after registration.
        ActivityController<MainActivity> controller = AppDriver.build();
        waitFor("registration", () -> controller.get().getHiveState() == 2);
        MainActivity recreated = controller.recreate().get();
        TextView id = page(recreated, 0).findViewById(R.id.text_yourid);
        // The recreated screen has to show the hive ID the engine already holds, so the new
        // activity is attached to the running engine.
        waitFor("the ID", () -> id.getText().toString().equals(String.valueOf(recreated.getHiveID())));
        // The answer arrives later from the engine, and it must update the recreated screen's
        // status, not the destroyed one's.
        recreated.requestConnection(222, "");
        waitFor("offline", () -> status(recreated).equals("Remote ID 222 is offline"));
    }
}
