/*
 * Hosts the four tabs in a ViewPager, starts the native engine with the app's files directory, and
 * then polls it every 200 ms. Each poll reads a bit mask from checkHiveChanges. For each set bit
 * it pulls the matching value from native code and updates one area: the status text, the LED and
 * connection buttons, the local ID, the VPN service, the favourites list, or the account and
 * favourites view. canShowAccount and canShowFavorites are shared state, changed here and in
 * FavoritesFragment.ShowHideAccountFavorites.
 */
package hr.elririx.wirelends;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it outlives activity recreation. Only the first instance calls main with
     * firstInstance true and pushes randomPassword to native code. Weak, so it keeps no
     * destroyed activity alive.
     */
    private static WeakReference<MainActivity> instance = null;
    /**
     * Created on the main thread, so the polling runnable runs there and may touch views directly.
     */
    Handler handler = new Handler();
    TabLayout tabLayout;
    /**
     * New instances are used on first launch; onCreate swaps in the restored ones after
     * recreation.
     */
    AcceptConnectionsFragment acceptConnectionsFragment = new AcceptConnectionsFragment();
    MakeConnectionFragment makeConnectionFragment = new MakeConnectionFragment();
    FavoritesFragment favoritesFragment = new FavoritesFragment();
    SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * Six characters from a 31-character alphabet, giving 31^6 = 887,503,681 combinations; this
     * value is pushed to native code only on first launch.
     */
    public String randomPassword = "";

    public MainActivity() {
        SecureRandom r = new SecureRandom();
        // 31 characters. nextInt gives p from 0 to 30, and substring(p, p + 1) takes one
        // character; for example, p = 0 gives 'a'.
        String alphanum = "abcdefghjkmnprstquvwxyz23456789";
        int i = 0;
        // The loop runs exactly six times, with i going from 0 to 5.
        do {
            int p = r.nextInt(alphanum.length());
            randomPassword += alphanum.substring(p, p + 1);
            i++;
        } while (i < 6);
    }

    public native void main(String path, boolean firstInstance);

    public native int checkHiveChanges();

    public native void closeConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When recreated, the fragment manager has restored the pages: update those, not new ones.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof AcceptConnectionsFragment) {
                acceptConnectionsFragment = (AcceptConnectionsFragment) f;
            } else if (f instanceof MakeConnectionFragment) {
                makeConnectionFragment = (MakeConnectionFragment) f;
            } else if (f instanceof FavoritesFragment) {
                favoritesFragment = (FavoritesFragment) f;
            } else if (f instanceof SettingsFragment) {
                settingsFragment = (SettingsFragment) f;
            }
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(new MyFragmentPagerAdapter(this, getSupportFragmentManager(),
                                                        acceptConnectionsFragment, makeConnectionFragment,
                                                        favoritesFragment, settingsFragment));

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Icons are set by position, so the pager must present at least four pages in this order;
        // getTabAt returns null for a missing position.
        tabLayout.getTabAt(0).setIcon(R.drawable.tab_in);
        tabLayout.getTabAt(1).setIcon(R.drawable.tab_out);
        tabLayout.getTabAt(2).setIcon(R.drawable.tab_fav);
        tabLayout.getTabAt(3).setIcon(R.drawable.tab_set);

        statusText = (TextView) findViewById(R.id.text_status);
        statusImage = (ImageView) findViewById(R.id.img_status);

        if (instance == null) {
            instance = new WeakReference<>(this);
            // first instance
            main(getApplicationContext().getFilesDir().getPath(), true);
            // Runs after main, so native code is started before it receives the password.
            // Recreated activities skip this call, so their own new randomPassword is never sent.
            setPassword(randomPassword);
        } else {
            // recreated
            main(getApplicationContext().getFilesDir().getPath(), false);
        }

        // start runnable code
        handler.post(runnableCode);
    }

    // stop runnable code, so only the live activity polls
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnableCode);
        super.onDestroy();
    }

    ImageView statusImage;
    TextView statusText;

    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // Bit mask; each test below is independent, so one poll can handle several changes in
            // order. For example, 0x06 updates the connection state and then the local ID.
            int stat = checkHiveChanges();
            if ((stat & 0x01) == 0x01) {
                statusText.setText(getHiveLog());
            }
            if ((stat & 0x02) == 0x02) {
                makeConnectionFragment.connectionState = getHiveState();
                if (makeConnectionFragment.connectionState < 2) {   // made disconnection
                    // Clearing didTryAccountLogin lets the next state 2 try the login again.
                    canShowFavorites = false;
                    didTryAccountLogin = false;
                }
                if (makeConnectionFragment.connectionState == 2) {
                    // Limits the automatic login to once per stretch of state 2. With a stored
                    // email and password the login is sent; otherwise the account form is shown.
                    if (!didTryAccountLogin) {
                        if ((getAccountEmail().length() > 0) && (getAccountPassword().length() > 0)) {
                            didTryAccountLogin = true;
                            sendAccountLogin();
                        } else {
                            canShowAccount = true;
                            canShowFavorites = false;
                            favoritesFragment.ShowHideAccountFavorites();
                            settingsFragment.ShowHideLogoutButton();
                        }
                    }
                }
                // 0 is red and 1 is yellow; every other value, including 2 and 3, is green.
                switch (makeConnectionFragment.connectionState) {
                    case 0:
                        statusImage.setImageResource(R.drawable.led_red);
                        break;
                    case 1:
                        statusImage.setImageResource(R.drawable.led_yellow);
                        break;
                    default:
                        statusImage.setImageResource(R.drawable.led_green);
                        break;
                }
                // show/hide Connect Now / Disconnect Now buttons
                if (makeConnectionFragment.connectionState != 3) {
                    if (makeConnectionFragment.btnConnectNow != null) {
                        makeConnectionFragment.btnConnectNow.setVisibility(View.VISIBLE);
                    }
                    if (makeConnectionFragment.btnDisconnectNow != null) {
                        makeConnectionFragment.btnDisconnectNow.setVisibility(View.INVISIBLE);
                    }
                    if (makeConnectionFragment.chkUseRemoteDNS != null) {
                        makeConnectionFragment.chkUseRemoteDNS.setEnabled(true);
                    }
                } else {
                    if (makeConnectionFragment.btnConnectNow != null) {
                        makeConnectionFragment.btnConnectNow.setVisibility(View.INVISIBLE);
                    }
                    if (makeConnectionFragment.btnDisconnectNow != null) {
                        makeConnectionFragment.btnDisconnectNow.setVisibility(View.VISIBLE);
                    }
                    if (makeConnectionFragment.chkUseRemoteDNS != null) {
                        makeConnectionFragment.chkUseRemoteDNS.setEnabled(false);
                    }
                }
            }
            if ((stat & 0x04) == 0x04) {
                // Stored in the fragment even when its view is absent, so onCreateView can show it
                // later.
                acceptConnectionsFragment.ID = getHiveID();
                if (acceptConnectionsFragment.textYourID != null) {
                    acceptConnectionsFragment.textYourID.setText(String.valueOf(acceptConnectionsFragment.ID));
                }
            }
            if ((stat & 0x08) == 0x08) {
                statusText.setText("Registration with the hive has failed!");
            }
            if ((stat & 0x10) == 0x10) {
                // prepare returns an Intent when the user must still grant VPN permission. Null
                // means permission is already granted, so the RESULT_OK path of onActivityResult
                // runs directly.
                Intent intent = VpnService.prepare(MainActivity.this);
                if (intent != null) {
                    startActivityForResult(intent, 0);
                } else {
                    onActivityResult(0, RESULT_OK, null);
                }
            }
            if ((stat & 0x20) == 0x20) {
                stopVPN();
            }
            if ((stat & 0x40) == 0x40) {
                // Mark-and-sweep sync: every tag is cleared first, and each favorite element in
                // the XML tags an existing entry or adds a new one. Untagged entries are removed
                // afterwards.
                if (canShowFavorites) {
                    for (Favorite f: favoritesFragment.Favorites) {
                        f.tag = false;
                    }
                    String str = getFavoritesXML();
                    if (str.length() > 0) {
                        try {
                            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                            XmlPullParser parser = pullParserFactory.newPullParser();
                            parser.setInput(new ByteArrayInputStream(str.getBytes("UTF-8")), null);
                            int eventType = parser.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                String eltName = parser.getName();
                                switch (eventType) {
                                    case XmlPullParser.START_TAG:
                                        // The id attribute must parse as a long and device as an
                                        // int. A missing or malformed value throws and ends
                                        // parsing through the catch below.
                                        if (eltName.equals("favorite")) {
                                            long remoteID = Long.parseLong(parser.getAttributeValue(null, "id"));
                                            // IDs of 0 or less are skipped, so they are neither
                                            // updated nor added.
                                            if (remoteID > 0) {
                                                int remoteDeviceType = Integer.parseInt(parser.getAttributeValue(null, "device"));
                                                String remoteName = parser.getAttributeValue(null, "name");
                                                boolean found = false;
                                                // There is no break on a match, so every entry with
                                                // the same id is updated and kept.
                                                for (Favorite f: favoritesFragment.Favorites) {
                                                    if (f.id == remoteID) {
                                                        f.tag = true;
                                                        f.device = remoteDeviceType;
                                                        // A missing name attribute keeps the existing name;
                                                        // a new entry then has a null name.
                                                        if (remoteName != null) {
                                                            f.name = remoteName;
                                                        }
                                                        found = true;
                                                    }
                                                }
                                                if (! found) {
                                                    Favorite newFav = new Favorite();
                                                    newFav.tag = true;
                                                    newFav.id = remoteID;
                                                    newFav.idstr = Long.toString(remoteID);
                                                    newFav.device = remoteDeviceType;
                                                    if (remoteName != null) {
                                                        newFav.name = remoteName;
                                                    }
                                                    favoritesFragment.Favorites.add(newFav);
                                                }
                                                // This break leaves only the switch; parsing
                                                // continues with parser.next().
                                                break;
                                            }
                                        }
                                        break;
                                }
                                eventType = parser.next();
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (favoritesFragment != null) {
                        if (favoritesFragment.Favorites != null) {
                            // Removal goes through the iterator, because removing inside a
                            // for-each would throw ConcurrentModificationException. After a parse
                            // error, entries not yet reached still have tag false and are dropped
                            // here too.
                            Iterator<Favorite> iterator = favoritesFragment.Favorites.iterator();
                            while (iterator.hasNext()) {
                                if (!iterator.next().tag) {
                                    iterator.remove();
                                }
                            }
                            if (favoritesFragment.favoritesAdapter != null) {
                                favoritesFragment.favoritesAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // When favourites may not be shown, a change only empties the list.
                    favoritesFragment.Favorites.clear();
                    if (favoritesFragment.favoritesAdapter != null) {
                        favoritesFragment.favoritesAdapter.notifyDataSetChanged();
                    }
                }
            }
            if ((stat & 0x80) == 0x80) {
                // Switches to the favourites view and refreshes both fragments, each only if it is
                // present.
                canShowAccount = false;
                canShowFavorites = true;
                if (favoritesFragment != null) {
                    favoritesFragment.ShowHideAccountFavorites();
                }
                if (settingsFragment != null) {
                    settingsFragment.ShowHideLogoutButton();
                }
            }
            if ((stat & 0x100) == 0x100) {
                // Switches back to the account form, mirroring the 0x80 branch.
                canShowAccount = true;
                canShowFavorites = false;
                if (favoritesFragment != null) {
                    favoritesFragment.ShowHideAccountFavorites();
                }
                if (settingsFragment != null) {
                    settingsFragment.ShowHideLogoutButton();
                }
            }
            // run every 200 ms
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Read by FavoritesFragment.ShowHideAccountFavorites, where canShowAccount takes precedence.
     */
    boolean canShowAccount = false;
    boolean canShowFavorites = false;

    boolean didTryAccountLogin = false;

    // Start or stop the VPN service depending on the result
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Called by the system after the permission prompt, and directly by the poller with
        // RESULT_OK; the request code is not checked.
        if (result == RESULT_OK) {
            startService(new Intent(this, WirelendsVPNService.class));
        }
        // Declining the permission prompt stops the service.
        if (result == RESULT_CANCELED) {
            stopService(new Intent(this, WirelendsVPNService.class));
        }
    }

    public native void requestConnection(long id, String pwd);
    public native void stopVPN();
    public native long getHiveID();
    public native int getHiveState();
    public native String getHiveLog();

    public native void setPassword(String pwd);
    public native String getAccountEmail();
    public native String getAccountPassword();
    public native String getFavoritesXML();
    public native void sendAccountLogin();

    static {
        // Runs when the class is loaded, before any native method of this class can be called.
        System.loadLibrary("native-lib");
    }
}
