/*
 * Builds the outgoing-connection screen: onCreateView inflates the layout, makes this fragment the
 * click listener of every control, pre-fills the remote ID and password from native getters, and
 * picks the connect or disconnect button from connectionState. onClick dispatches by view id.
 * Connect passes the parsed ID and the password to the hosting MainActivity's requestConnection,
 * and disconnect calls its closeConnection. Add-favorites asks for confirmation, then calls native
 * hiveAddFavorite and switches to tab 2. The checkbox forwards its state to native
 * setUseRemoteDNS. onClick casts getActivity() to MainActivity, so this fragment must be hosted by
 * one.
 */
package hr.elririx.wirelends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class MakeConnectionFragment extends Fragment implements View.OnClickListener {
    public Button btnConnectNow;
    public Button btnDisconnectNow;
    public Button btnAddFavorites;
    public CheckBox chkUseRemoteDNS;
    TextView textRemoteID;
    TextView textRemotePassword;

    /**
     * MainActivity's poller sets it and the buttons. This fragment reads it only in onCreateView.
     * Only the value 3 shows the disconnect button.
     */
    public int connectionState;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


            View v = inflater.inflate(R.layout.fragment_make_connection, container, false);
            btnConnectNow = (Button) v.findViewById(R.id.img_connectnow);
            btnConnectNow.setOnClickListener(this);

            btnDisconnectNow = (Button) v.findViewById(R.id.img_disconnectnow);
            btnDisconnectNow.setOnClickListener(this);


            btnAddFavorites = (Button) v.findViewById(R.id.img_AddFavorites);
            btnAddFavorites.setOnClickListener(this);

            chkUseRemoteDNS = (CheckBox) v.findViewById(R.id.chk_useRemoteDNS);
            chkUseRemoteDNS.setOnClickListener(this);

            textRemoteID = (TextView) v.findViewById(R.id.text_remoteid);
            // The field keeps its layout text unless the stored ID is positive, so a stored 0
            // shows nothing.
            long lastid = getLastID();
            if (lastid > 0)
                textRemoteID.setText(String.valueOf(lastid));


            textRemotePassword = (TextView) v.findViewById(R.id.text_remotepassword);
            String lastpassword = getLastPassword();
            // Unlike the ID, the password is written with no check on its value.
            textRemotePassword.setText(lastpassword);


            // INVISIBLE keeps the hidden button's space in the layout. The remote DNS checkbox is
            // locked only while the state is 3.
            if (connectionState != 3) {
                if (null != btnConnectNow) btnConnectNow.setVisibility(View.VISIBLE);
                if (null != btnDisconnectNow) btnDisconnectNow.setVisibility(View.INVISIBLE);
                chkUseRemoteDNS.setEnabled(true);
            } else {
                if (null != btnConnectNow) btnConnectNow.setVisibility(View.INVISIBLE);
                if (null != btnDisconnectNow) btnDisconnectNow.setVisibility(View.VISIBLE);
                chkUseRemoteDNS.setEnabled(false);
            }



        return v;
    }



    @Override public void onClick(View view) {
        MainActivity actvt = (MainActivity) getActivity();
        switch (view.getId()) {
            case R.id.img_connectnow:
                try {
                    // Long.parseLong throws NumberFormatException on empty or non-numeric text
                    // such as "" or "abc". The catch then shows the toast and requestConnection is
                    // never called. An exception from requestConnection itself lands in the same
                    // catch.
                    actvt.requestConnection(Long.parseLong(textRemoteID.getText().toString()), textRemotePassword.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(getContext(), "Please specify remote ID and password", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.img_disconnectnow:
                actvt.closeConnection();
                break;
            case R.id.img_AddFavorites:
                // remoteid stays 0 when parsing fails, so the check below handles bad text like a
                // non-positive ID and does nothing. For example, "-5" parses to -5 and is also
                // skipped.
                long remoteid=0;
                try {
                    remoteid = Long.parseLong(textRemoteID.getText().toString());
                } catch (Exception ex) {}

                if (remoteid>0) {
                    // The anonymous dialog listener needs a final copy to capture.
                    final long favoriteid = remoteid;

                    AlertDialog.Builder builder;
                    // Theme_Material_Dialog_Alert exists only from API 21, so older devices get
                    // the default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getContext());
                    }

                    String strmsg="Add remote ID "+String.valueOf(favoriteid);
                    strmsg=strmsg+" to the list of favorites?";
                    builder.setTitle("Favorites")
                            .setMessage(strmsg)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    hiveAddFavorite(favoriteid);
                                    // The activity is fetched again here because this runs later,
                                    // when the user taps yes. Tab index 2 is the favorites page in
                                    // MyFragmentPagerAdapter.
                                    MainActivity mainactvt = (MainActivity) getActivity();
                                    mainactvt.tabLayout.getTabAt(2).select();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
                break;
            case R.id.chk_useRemoteDNS:
                // isChecked already gives the toggled state when the click listener runs.
                setUseRemoteDNS(chkUseRemoteDNS.isChecked());
                break;

        }
    }

    public native long getLastID();
    public native String getLastPassword();
    public native void hiveAddFavorite(long remoteid);
    public native void setUseRemoteDNS(boolean use);

}
