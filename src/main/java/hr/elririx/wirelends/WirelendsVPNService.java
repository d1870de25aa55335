package hr.elririx.wirelends;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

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
            int pfd = startVPN(mInterface.detachFd());
            // Keeps the returned socket's own traffic outside the tunnel.
            protect(pfd);
        }
        catch (Exception e) {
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
