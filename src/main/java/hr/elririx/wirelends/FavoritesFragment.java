/*
 * Favourites tab: depending on flags held by MainActivity, it shows either a login form for an
 * account or the list of favourite remote IDs. Favorites is filled and pruned by MainActivity's
 * poller, which then notifies favoritesAdapter, and the adapter draws each entry with an on or off
 * icon and a device logo. Tapping an entry switches to the connection tab with that ID filled in.
 * A long press asks for confirmation before native code removes the entry. The login button stores
 * the typed email and password in native code before sending a login.
 */
package hr.elririx.wirelends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared with the adapter; MainActivity changes this list directly and must call
     * notifyDataSetChanged on favoritesAdapter afterwards.
     */
    public ArrayList<Favorite> Favorites = new ArrayList<Favorite>();
    public ListView favoritesList = null;
    /**
     * Null until onCreateView runs, which is why MainActivity checks it before notifying.
     */
    FavoritesAdapter favoritesAdapter = null;
    public TextView txtAccountPassword;
    public ImageView imgAccountPassword;
    public TextView txtAccountEmail;
    public ImageView imgAccountEmail;
    public Button btnAccountLogin;
    public TextView lblPeopleYouOftenConnectTo;
    public TextView lblPleaseLoginToAccessFavorites;
    public TextView lblNotRegistered;

    /**
     * Drawable per device code, indexed by Favorite.device. Index 0 is never read, because the
     * adapter only looks up codes above 0, and codes must stay within 1 to 8 to index this table.
     */
    int[] deviceTypes = new int[]{
            0,
            R.drawable.logo_windows,
            R.drawable.logo_windows,
            R.drawable.logo_linux,
            R.drawable.logo_linux,
            R.drawable.logo_mac,
            R.drawable.logo_mac,
            R.drawable.logo_android,
            R.drawable.logo_iphone
    };

    /**
     * The account form wins when both flags are set, and it forces canShowFavorites to false. If
     * neither flag is set, visibility stays as it was. A null btnAccountLogin means the view is
     * not inflated yet, so nothing is touched; onCreateView calls this again once the views exist.
     */
    public void ShowHideAccountFavorites() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (activity.canShowAccount) {
                activity.canShowFavorites = false;
                if (btnAccountLogin != null) {
                    btnAccountLogin.setVisibility(View.VISIBLE);
                    lblNotRegistered.setVisibility(View.VISIBLE);
                    imgAccountEmail.setVisibility(View.VISIBLE);
                    imgAccountPassword.setVisibility(View.VISIBLE);
                    txtAccountEmail.setVisibility(View.VISIBLE);
                    txtAccountPassword.setVisibility(View.VISIBLE);
                    lblPleaseLoginToAccessFavorites.setVisibility(View.VISIBLE);
                    favoritesList.setVisibility(View.INVISIBLE);
                    lblPeopleYouOftenConnectTo.setVisibility(View.INVISIBLE);

                    // The form is refilled from the email and password stored in native code each
                    // time it is shown.
                    txtAccountEmail.setText(getAccountEmail());
                    txtAccountPassword.setText(getAccountPassword());
                }
            } else
            if (activity.canShowFavorites) {
                if (btnAccountLogin != null) {
                    btnAccountLogin.setVisibility(View.INVISIBLE);
                    lblNotRegistered.setVisibility(View.INVISIBLE);
                    imgAccountEmail.setVisibility(View.INVISIBLE);
                    imgAccountPassword.setVisibility(View.INVISIBLE);
                    txtAccountEmail.setVisibility(View.INVISIBLE);
                    txtAccountPassword.setVisibility(View.INVISIBLE);
                    lblPleaseLoginToAccessFavorites.setVisibility(View.INVISIBLE);
                    favoritesList.setVisibility(View.VISIBLE);
                    lblPeopleYouOftenConnectTo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        favoritesList = (ListView) view.findViewById(R.id.favoritesList);
        // The adapter wraps the Favorites list itself, so changes made to that list appear after a
        // notify.
        favoritesAdapter = new FavoritesAdapter(getContext(), Favorites);
        favoritesList.setAdapter(favoritesAdapter);

        btnAccountLogin = (Button) view.findViewById(R.id.img_accountlogin);
        btnAccountLogin.setOnClickListener(this);

        imgAccountEmail = (ImageView) view.findViewById(R.id.img_accountemail);
        imgAccountPassword = (ImageView) view.findViewById(R.id.img_accountpassword);
        txtAccountEmail = (TextView) view.findViewById(R.id.text_accountemail);
        txtAccountPassword = (TextView) view.findViewById(R.id.text_accountpassword);

        lblPeopleYouOftenConnectTo = (TextView) view.findViewById(R.id.lbl_peopleyouconnect);
        lblPleaseLoginToAccessFavorites = (TextView) view.findViewById(R.id.lbl_pleaselogintoaccessfavorites);
        lblNotRegistered = (TextView) view.findViewById(R.id.lblNotRegistered);
        lblNotRegistered.setOnClickListener(this);

        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Open Make Connection tab and apply selected remote ID
                Favorite f = (Favorite) adapterView.getItemAtPosition(i);
                ((MainActivity) getActivity()).tabLayout.getTabAt(1).select();
                // The connection tab's views may not be created yet; then only the tab changes and
                // no ID is filled. The password is cleared so a previous one is not used for the
                // new ID.
                if (((MainActivity) getActivity()).makeConnectionFragment.textRemoteID != null) {
                    ((MainActivity) getActivity()).makeConnectionFragment.textRemoteID.setText(f.idstr);
                    ((MainActivity) getActivity()).makeConnectionFragment.textRemotePassword.setText("");
                }
            }
        });

        favoritesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Confirm before removing the remote ID from favorites
                final Favorite fav = (Favorite) adapterView.getItemAtPosition(i);
                AlertDialog.Builder builder;
                // The Material alert theme exists only from Lollipop on; older versions use the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                String msg = "Remove remote ID " + String.valueOf(fav.id);
                msg += " from the list of favorites?";
                builder.setTitle("Favorites").setMessage(msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing here removes the entry from Favorites; the list changes only
                        // when the poller next rebuilds it.
                        hiveRemoveFavorite(fav.id);
                        ((MainActivity) getActivity()).tabLayout.getTabAt(2).select();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_info).show();
                // Returning true consumes the long press, so the item click handler does not also
                // run.
                return true;
            }
        });

        // Called after every view is bound, since the method skips its work while btnAccountLogin
        // is null.
        ShowHideAccountFavorites();

        return view;
    }

    public void reloadFavorites() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.img_accountlogin: {
                String accountEmail = txtAccountEmail.getText().toString();
                String accountPassword = txtAccountPassword.getText().toString();
                // Email is checked first and saved even when the password is empty; login is sent
                // only when both are non-empty. For example, an empty password shows a toast and
                // sends nothing.
                if (accountEmail.length() > 0) {
                    setAccountEmail(accountEmail);
                    if (accountPassword.length() > 0) {
                        setAccountPassword(accountPassword);
                        sendAccountLogin();
                    } else {
                        Toast.makeText(getContext(), "Please specify account password", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Please specify account email", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.lblNotRegistered:
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The register address comes from native code and opens in whatever app handles
                // ACTION_VIEW for it.
                i.setData(Uri.parse(getRegisterURL()));
                startActivity(i);
                break;
        }
    }

    public native void hiveRemoveFavorite(long id);

    public native void setAccountEmail(String s);

    public native String getAccountEmail();

    public native void setAccountPassword(String s);

    public native String getAccountPassword();

    public native void sendAccountLogin();

    public native String getRegisterURL();

    public class FavoritesAdapter extends ArrayAdapter<Favorite> {
        public FavoritesAdapter(Context context, ArrayList<Favorite> favorites) {
            // Layout resource 0 is passed because getView inflates item_favorite itself and never
            // uses the base class's view.
            super(context, 0, favorites);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Favorite item = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Recycled rows are reused as they are; every field below is reset, so values from
                // an earlier item never linger.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_favorite, parent, false);
            }

            // Lookup view for data population
            TextView textFavoriteID = (TextView) convertView.findViewById(R.id.textFavoriteID);
            TextView textFavoriteName = (TextView) convertView.findViewById(R.id.textFavoriteName);
            ImageView imgOnlineStatus = (ImageView) convertView.findViewById(R.id.imgOnlineStatus);
            ImageView imgDeviceType = (ImageView) convertView.findViewById(R.id.imgDeviceType);

            // A device code above 0 shows the favuser_on icon and the matching logo; 0 or less
            // shows favuser_off and hides the logo. For example, device 7 shows deviceTypes[7].
            if (item.device > 0) {
                imgOnlineStatus.setImageResource(R.drawable.favuser_on);
                imgDeviceType.setImageResource(deviceTypes[item.device]);
                imgDeviceType.setVisibility(View.VISIBLE);
            } else {
                imgOnlineStatus.setImageResource(R.drawable.favuser_off);
                imgDeviceType.setVisibility(View.INVISIBLE);
            }

            // Populate the data into the template view using the data object
            textFavoriteName.setText(item.name);
            textFavoriteID.setText(item.idstr);

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
