package hr.elririx.wirelends;

import static hr.elririx.wirelends.AppDriver.hive;
import static hr.elririx.wirelends.AppDriver.hivePort;
import static hr.elririx.wirelends.AppDriver.page;
import static hr.elririx.wirelends.AppDriver.register;
import static hr.elririx.wirelends.AppDriver.registered;
import static hr.elririx.wirelends.AppDriver.shows;
import static hr.elririx.wirelends.AppDriver.status;
import static hr.elririx.wirelends.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Hive;

@RunWith(RobolectricTestRunner.class)
public class HiveTest {
    MainActivity activity;

    /** Logs in through the Favorites tab's form. */
    void login(String email, String password) throws Exception {
        // Page 2 is the Favorites tab. The click only starts the login, so callers follow it with
        // waitFor on the outcome.
        View favorites = page(activity, 2);
        ((EditText) favorites.findViewById(R.id.text_accountemail)).setText(email);
        ((EditText) favorites.findViewById(R.id.text_accountpassword)).setText(password);
        favorites.findViewById(R.id.img_accountlogin).performClick();
    }

    boolean favoritesShown() {
        // favoritesList is checked for null first because it is not set until the Favorites page
        // view has been built.
        return activity.favoritesFragment.favoritesList != null && activity.favoritesFragment.favoritesList.getVisibility() == View.VISIBLE;
    }

    /** Leaves the engine logged out with no stored email, so the next screen shows the form. */
    @After
    public void logout() throws Exception {
        // A test that fails before it assigns activity leaves nothing to log out.
        if (activity == null) {
            return;
        }
        if (favoritesShown()) {
            // Page 3 is the Settings tab, which holds the logout button.
            page(activity, 3).findViewById(R.id.btnLogout).performClick();
            waitFor("logout", () -> !favoritesShown());
        }
        activity.favoritesFragment.setAccountEmail("");
    }

    void answer(String dialogMessage) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked before the click so that a different dialog is never confirmed by
        // mistake.
        assertEquals(dialogMessage, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registrationShowsTheIdAndAGreenLed() throws Exception {
        activity = registered();
        // The ID is read from the Accept Connections page, as a person would read it to pass on.
        String id = ((TextView) page(activity, 0).findViewById(R.id.text_yourid)).getText().toString();
        try (AppDriver.Device other = new AppDriver.Device(hivePort)) {
            other.hello(0, 3);
            // The hive answers CONNECT with a PEER line for a registered ID, so the ID shown on
            // screen must be the one the hive knows.
            assertTrue(other.ask("CONNECT " + id).startsWith("PEER " + id + " 127.0.0.1 "));
        }
    }

    @Test
    public void refusedIdShowsTheFailure() throws Exception {
        activity = registered();
        long id = activity.getHiveID();
        hive.close();
        hive = new Hive(hivePort);
        try (AppDriver.Device thief = new AppDriver.Device(hivePort)) {
            // The thief gets the app's own ID back, so the app's next HELLO with that ID is
            // refused, giving the red LED and the failure text.
            assertEquals(id, thief.hello(id, 3));
            waitFor("the failure", () -> status(activity).equals("Registration with the hive has failed!"));
            assertTrue(shows(activity.statusImage, R.drawable.led_red));
        }
        // Leaving the try block closes the thief's socket, which frees the ID. The app then
        // registers again and keeps the same ID.
        waitFor("registration again", () -> shows(activity.statusImage, R.drawable.led_green));
        assertEquals(id, activity.getHiveID());
    }

    @Test
    public void loginShowsFavoritesAndLogoutTheForm() throws Exception {
        activity = registered();
        register(activity, "ana@example.com", "good");
        // The account exists, but this password is wrong, so the login form has to stay up.
        login("ana@example.com", "wrong");
        waitFor("refusal", () -> status(activity).startsWith("Login refused"));
        assertEquals(View.VISIBLE, activity.favoritesFragment.btnAccountLogin.getVisibility());
        assertEquals(View.INVISIBLE, activity.favoritesFragment.favoritesList.getVisibility());

        login("ana@example.com", "good");
        waitFor("favorites", this::favoritesShown);
        assertEquals(View.INVISIBLE, activity.favoritesFragment.btnAccountLogin.getVisibility());
        // The Settings page shows which account is logged in.
        TextView loggedIn = page(activity, 3).findViewById(R.id.labelLoggedInAs);
        assertEquals("Logged in as: ana@example.com", loggedIn.getText().toString());

        page(activity, 3).findViewById(R.id.btnLogout).performClick();
        waitFor("the form", () -> activity.favoritesFragment.btnAccountLogin.getVisibility() == View.VISIBLE);
        // After logout the label hides again, and the login button comes back on the Favorites
        // page.
        assertEquals(View.INVISIBLE, loggedIn.getVisibility());
    }

    @Test
    public void registerLinkOpensTheHiveUrl() throws Exception {
        activity = registered();
        page(activity, 2).findViewById(R.id.lblNotRegistered).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:" + (hivePort + 1) + "/register", intent.getDataString());
    }

    @Test
    public void favoritesAddedAndRemovedThroughTheDialogs() throws Exception {
        activity = registered();
        register(activity, "bo@example.com", "pw");
        login("bo@example.com", "pw");
        waitFor("favorites", this::favoritesShown);

        View make = page(activity, 1);
        ((EditText) make.findViewById(R.id.text_remoteid)).setText("123456789");
        make.findViewById(R.id.img_AddFavorites).performClick();
        // Adding asks for confirmation first. Once it is confirmed, the app switches to the
        // Favorites tab, index 2.
        answer("Add remote ID 123456789 to the list of favorites?");
        waitFor("the new favorite", () -> activity.favoritesFragment.Favorites.size() == 1);
        assertEquals(2, activity.tabLayout.getSelectedTabPosition());

        // The listener is called directly for position 0 with a null view, standing in for a long
        // press on the first row.
        activity.favoritesFragment.favoritesList.getOnItemLongClickListener()
                .onItemLongClick(activity.favoritesFragment.favoritesList, null, 0, 0);
        answer("Remove remote ID 123456789 from the list of favorites?");
        waitFor("an empty list", () -> activity.favoritesFragment.Favorites.isEmpty());
    }

    @Test
    public void favoriteIconsFollowItsDevice() throws Exception {
        activity = registered();
        register(activity, "cy@example.com", "pw");
        try (AppDriver.Device other = new AppDriver.Device(hivePort)) {
            long otherId = other.hello(0, 3);
            login("cy@example.com", "pw");
            waitFor("favorites", this::favoritesShown);
            // The favorite is added by the online device's hive ID, so the row can show that
            // device's status.
            activity.makeConnectionFragment.hiveAddFavorite(otherId);
            waitFor("the favorite", () -> activity.favoritesFragment.Favorites.size() == 1);
            View item = activity.favoritesFragment.favoritesAdapter.getView(0, null, activity.favoritesFragment.favoritesList);
            assertEquals(String.valueOf(otherId), ((TextView) item.findViewById(R.id.textFavoriteID)).getText().toString());
            // A device registered with type 3 shows the online icon and the logo this assertion
            // names.
            assertTrue(shows((ImageView) item.findViewById(R.id.imgOnlineStatus), R.drawable.favuser_on));
            assertTrue(shows((ImageView) item.findViewById(R.id.imgDeviceType), R.drawable.logo_linux));
        }
        // Closing the other device's socket makes the hive report it gone, so its device value
        // drops to 0. The row then switches to the offline icon and hides the type image.
        waitFor("offline", () -> activity.favoritesFragment.Favorites.get(0).device == 0);
        View item = activity.favoritesFragment.favoritesAdapter.getView(0, null, activity.favoritesFragment.favoritesList);
        assertTrue(shows((ImageView) item.findViewById(R.id.imgOnlineStatus), R.drawable.favuser_off));
        assertEquals(View.INVISIBLE, item.findViewById(R.id.imgDeviceType).getVisibility());
    }

    @Test
    public void favoritesComeAfterTheLogin() throws Exception {
        activity = registered();
        register(activity, "di@example.com", "pw");
        try (AppDriver.Device sameAccount = new AppDriver.Device(hivePort)) {
            sameAccount.hello(0, 3);
            // After LOGIN OK the hive sends one more line. It is read and dropped so that the
            // reply to ADDFAV is not taken for it.
            assertEquals("LOGIN OK", sameAccount.ask("LOGIN di@example.com pw"));
            sameAccount.in.readLine();
            // ask waits for the ADDFAV reply, so the favorite is stored before the socket closes.
            // The app's later login must then fetch it from the hive.
            sameAccount.ask("ADDFAV 555");
        }
        login("di@example.com", "pw");
        waitFor("the stored favorite", () -> activity.favoritesFragment.Favorites.size() == 1);
        assertEquals("555", activity.favoritesFragment.Favorites.get(0).idstr);
    }
}
