/*
 * Shows the local ID and password for incoming connections, and sends the three checkbox states
 * and the user's password edits onward. The password field starts with MainActivity's random
 * password, and typed changes go to MainActivity.setPassword. ID is written by MainActivity's
 * polling loop and shown here when the view is built, unless it is still 0.
 */
package hr.elririx.wirelends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class AcceptConnectionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in onCreateView, so these stay null until the view exists and outside callers must
     * check them first.
     */
    public CheckBox chkAllowMyPC;
    public CheckBox chkAllowMyNetwork;
    public CheckBox chkAllowInternet;
    public TextView textYourID;
    public TextView textYourPassword;

    /**
     * 0 means no ID has arrived yet; MainActivity's poller stores the value here, so a view built
     * later can still show it.
     */
    public long ID = 0;

    private TextWatcher passwordWatcher = null;

    // Inflate the view for the fragment based on xml
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_accept_connections, container, false);

        chkAllowMyPC = (CheckBox) view.findViewById(R.id.chk_AllowMyPC);
        chkAllowMyPC.setOnClickListener(this);

        chkAllowMyNetwork = (CheckBox) view.findViewById(R.id.chk_AllowMyNetwork);
        chkAllowMyNetwork.setOnClickListener(this);

        chkAllowInternet = (CheckBox) view.findViewById(R.id.chk_AllowInternet);
        chkAllowInternet.setOnClickListener(this);

        textYourID = (TextView) view.findViewById(R.id.text_yourid);

        textYourPassword = (TextView) view.findViewById(R.id.text_yourpassword);
        // The cast needs the host to be MainActivity; the watcher below keeps this reference.
        final MainActivity activity = (MainActivity) getActivity();
        textYourPassword.setText(activity.randomPassword);
        // Built once per fragment instance and reused, so every new view gets the same watcher.
        if(passwordWatcher == null) {
            passwordWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only edits made while the field has focus are passed on, so text set in
                    // code, such as the random password above, is not sent back.
                    if (textYourPassword.hasFocus()) {
                        activity.setPassword(textYourPassword.getText().toString());
                    }
                }
            };
        }
        textYourPassword.addTextChangedListener(passwordWatcher);

        if (ID != 0) {
            textYourID.setText(String.valueOf(ID));
        }

        return view;
    }

    public native void setAllowedFilters(boolean allowLAN, boolean allowROUTER, boolean allowWORLD);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chk_AllowMyPC:
            case R.id.chk_AllowMyNetwork:
            case R.id.chk_AllowInternet:
                // Any of the three boxes sends all three current states together; for example,
                // checking only chkAllowMyPC sends true, false, false.
                setAllowedFilters(chkAllowMyPC.isChecked(), chkAllowMyNetwork.isChecked(), chkAllowInternet.isChecked());
                break;
        }
    }

}
