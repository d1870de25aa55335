/*
 * Loads and saves connection settings. onCreateView fills the TCP port, UDP port and
 * unattended-password fields from native getters. One shared focus listener writes all three back
 * through saveSettings whenever any of them loses focus. The logged-in label and logout button are
 * visible only when the hosting MainActivity's canShowFavorites is set. ShowHideLogoutButton uses
 * the views found in onCreateView, so it only works once that has run.
 */
package hr.elririx.wirelends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    TextView lblLoggedIn;
    Button btnLogout;

    public void ShowHideLogoutButton()
    {

        MainActivity actvt = (MainActivity) getActivity();
        // When the fragment is detached, getActivity is null and the views are left as they are.
        if (actvt!=null) {

            if (actvt.canShowFavorites) {
                // The account email is read from native code on each call, so calling again
                // refreshes the label.
                String strmessage = "Logged in as: " + getAccountEmail();
                lblLoggedIn.setText(strmessage);
                lblLoggedIn.setVisibility(View.VISIBLE);
                btnLogout.setVisibility(View.VISIBLE);
            } else {
                lblLoggedIn.setVisibility(View.INVISIBLE);
                btnLogout.setVisibility(View.INVISIBLE);
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_settings, container, false);

        final TextView tcp = (TextView) v.findViewById(R.id.textTCPPort);
        int intvalue=getSettingsTCPPort();
        // A port of 0 or less leaves the field with its layout text.
        if (intvalue>0)
            tcp.setText(String.valueOf(intvalue));

        final TextView udp = (TextView) v.findViewById(R.id.textUDPPort);
        intvalue=getSettingsUDPPort();
        if (intvalue>0)
            udp.setText(String.valueOf(intvalue));

        final TextView pass = (TextView) v.findViewById(R.id.textUnattendPass);
        pass.setText(getSettingsPassword());
        // Focus starts on the password field, so moving focus away from it triggers the first
        // save.
        pass.requestFocus();

        lblLoggedIn=(TextView) v.findViewById(R.id.labelLoggedInAs);
        btnLogout=(Button) v.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
        ShowHideLogoutButton();


        View.OnFocusChangeListener saveListener;
        saveListener=new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss saves, and it writes all three fields together whichever one
                // lost focus. For example, typing 8080 in TCP and then tapping UDP saves 8080 with
                // the current UDP and password values.
                if (hasFocus==false) {
                    String strTCPPort=tcp.getText().toString();
                    String strUDPPort=udp.getText().toString();

                    int tcpport=0;
                    // Empty or unparsable text, such as "80a" or a number above Integer.MAX_VALUE,
                    // is saved as port 0.
                    try { if (strTCPPort.length()>0) tcpport=Integer.parseInt(strTCPPort); else tcpport=0; } catch (Exception ex) {}
                    int udpport=0;
                    try { if (strUDPPort.length()>0) udpport=Integer.parseInt(strUDPPort); } catch (Exception ex) {}

                    saveSettings(tcpport, udpport, pass.getText().toString());
                }

            } };

        tcp.setOnFocusChangeListener(saveListener);
        udp.setOnFocusChangeListener(saveListener);
        pass.setOnFocusChangeListener(saveListener);

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogout:
                // The logout button's only action is the native sendAccountLogin call.
                sendAccountLogin();
                break;
        }
    }

    public native String getAccountEmail();
    public native void sendAccountLogin();
    public native int getSettingsTCPPort();
    public native int getSettingsUDPPort();
    public native String getSettingsPassword();
    public native void  saveSettings(int tcpPort, int udpPort, String strPassword);
}
