package hr.elririx.wirelends;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

public class WirelendsVPNService extends VpnService {
    private ParcelFileDescriptor mInterface;
    VpnService.Builder builder = new VpnService.Builder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            mInterface=builder.setSession("WirelendsVPNService")
                    .addAddress("198.18.18.18", 24)
                    .addRoute("0.0.0.0", 0)
                    .setBlocking(false)
                    .establish();
            // detachFd passes ownership of the descriptor to native code. Closing mInterface later
            // does not close it.
            int socket = startVPN(mInterface.detachFd());
            // Keeps the returned socket's own traffic outside the tunnel. A failed native start
            // returns no socket, and protect then fails.
            if (!protect(socket)) {
                throw new IllegalStateException("no socket to protect");
            }
        }
        catch (Exception e) {
            // No VPN (no consent yet, so establish gave null) or no socket from the native start:
            // say so and stop.
            Toast.makeText(this, "The VPN could not be started", Toast.LENGTH_LONG).show();
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    public native int  startVPN(int devicefd);
    public native void  stopVPN();


    @Override public void onDestroy()
    {
        stopVPN();
        try {if (mInterface!=null) mInterface.close();} catch (Exception e) {}
    }

}
