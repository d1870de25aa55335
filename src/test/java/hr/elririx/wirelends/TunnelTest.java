package hr.elririx.wirelends;

import static hr.elririx.wirelends.AppDriver.connectNow;
import static hr.elririx.wirelends.AppDriver.hivePort;
import static hr.elririx.wirelends.AppDriver.page;
import static hr.elririx.wirelends.AppDriver.registered;
import static hr.elririx.wirelends.AppDriver.status;
import static hr.elririx.wirelends.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The test plays the other device: B when the app accepts, A when the app connects. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /** VPN device sockets whose descriptors the engine owns and closes: never closed or collected here. */
    static final List<DatagramChannel> HANDED_TO_ENGINE = new ArrayList<>();

    MainActivity activity;
    /**
     * These resources are closed in the order they were opened after each test. That includes
     * links replaced during a test.
     */
    final List<Closeable> open = new ArrayList<>();
    DatagramSocket remoteUdp;
    Socket remoteLink;
    int appUdpPort;
    DatagramSocket apps;
    int tunFd;

    @After
    public void disconnect() throws Exception {
        for (Closeable c : open) {
            c.close();
        }
        if (activity != null) {
            // The wait keeps a following test from starting while the engine still holds this
            // connection.
            waitFor("the end of the connection", () -> activity.getHiveState() != 3);
        }
    }

    <T extends Closeable> T opened(T c) {
        open.add(c);
        return c;
    }

    /** Plays B: asks the hive for the app and authenticates; returns the app's answer. */
    String dial(String password) throws Exception {
        AppDriver.Device b = opened(new AppDriver.Device(hivePort));
        long bId = b.hello(0, 3);
        // The PEER reply carries the app's host, TCP port and UDP port at indexes 2 to 4.
        String[] peer = b.ask("CONNECT " + activity.getHiveID()).split(" ");
        remoteLink = opened(new Socket(peer[2], Integer.parseInt(peer[3])));
        appUdpPort = Integer.parseInt(peer[4]);
        remoteUdp = opened(new DatagramSocket(0, LOOPBACK));
        remoteUdp.setSoTimeout(5000);
        // The AUTH line carries B's hive ID, the password and the UDP port where B expects tunnel
        // packets. The app answers with a single line, OK or NO.
        new PrintWriter(remoteLink.getOutputStream(), true).println("AUTH " + bId + " " + password + " " + remoteUdp.getLocalPort());
        return new BufferedReader(new InputStreamReader(remoteLink.getInputStream())).readLine();
    }

    /** Plays A: the app connects to it through Make Connection; returns the app's AUTH line. */
    String connectOut(String password) throws Exception {
        remoteUdp = opened(new DatagramSocket(0, LOOPBACK));
        remoteUdp.setSoTimeout(5000);
        ServerSocket tcp = opened(new ServerSocket(0));
        tcp.setSoTimeout(15000);
        AppDriver.Device a = opened(new AppDriver.Device(hivePort));
        // Unlike hello, this HELLO registers A's real TCP and UDP ports, so the app's CONNECT gets
        // a PEER line pointing at these sockets.
        String aId = a.ask("HELLO 0 3 " + tcp.getLocalPort() + " " + remoteUdp.getLocalPort()).split(" ")[1];
        connectNow(activity, aId, password);
        remoteLink = opened(tcp.accept());
        // The app's AUTH line ends with its own UDP port, which is parsed off after the last
        // space.
        String auth = new BufferedReader(new InputStreamReader(remoteLink.getInputStream())).readLine();
        remoteLink.getOutputStream().write("OK\n".getBytes());
        appUdpPort = Integer.parseInt(auth.substring(auth.lastIndexOf(' ') + 1));
        waitFor("the connection", () -> activity.getHiveState() == 3);
        return auth;
    }

    /** Grants the VPN and runs the engine's tunnel as the service does, on a socket for the VPN device. */
    void startTunnel() throws Exception {
        // The app asks for VPN consent with an activity started for result. Answering it with
        // RESULT_OK must start WirelendsVPNService.
        waitFor("the VPN request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(WirelendsVPNService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        DatagramChannel device = DatagramChannel.open().bind(new java.net.InetSocketAddress(LOOPBACK, 0));
        HANDED_TO_ENGINE.add(device);
        apps = opened(new DatagramSocket(0, LOOPBACK));
        apps.setSoTimeout(5000);
        // The two sockets are connected to each other, so each only exchanges datagrams with the
        // other.
        device.connect(apps.getLocalSocketAddress());
        apps.connect(device.getLocalAddress());
        // The raw descriptor number is read from the channel's private fdVal field, because
        // startVPN takes a descriptor where a tun device's would go.
        Field fd = device.getClass().getDeclaredField("fdVal");
        fd.setAccessible(true);
        tunFd = fd.getInt(device);
        assertTrue(Robolectric.buildService(WirelendsVPNService.class).get().startVPN(tunFd) >= 0);
    }

    boolean vpnStopped() {
        // The engine closes the descriptor when the tunnel stops, and then its entry under
        // /proc/self/fd is gone. This check relies on Linux.
        return !new File("/proc/self/fd/" + tunFd).exists();
    }

    /** Types the session password into the Accept Connections tab. */
    void setSessionPassword(String password) {
        EditText field = page(activity, 0).findViewById(R.id.text_yourpassword);
        // Focus is taken first so that typing behaves as it does when a person edits the field.
        field.requestFocus();
        field.setText(password);
    }

    /** An IPv4 packet from the VPN's address: an ICMP echo request (protocol 1) or UDP to port. */
    static byte[] packet(String destination, int protocol, int port) throws Exception {
        byte[] p = new byte[28];
        // 0x45 is IPv4 with a 20-byte header. Byte 3 is the total length of 28, and byte 8 is a
        // TTL of 64.
        p[0] = 0x45;
        p[3] = 28;
        p[8] = 64;
        p[9] = (byte) protocol;
        System.arraycopy(new byte[]{(byte) 198, 18, 18, 18}, 0, p, 12, 4);
        System.arraycopy(InetAddress.getByName(destination).getAddress(), 0, p, 16, 4);
        if (protocol == 1) {
            // ICMP type 8 is an echo request, and byte 27 sets the sequence number to 1. The
            // checksum over bytes 20 to 27 goes at 22.
            p[20] = 8;
            p[27] = 1;
            putChecksum(p, 20, 28, 22);
        } else {
            // For UDP, bytes 22 and 23 hold the destination port big-endian, and byte 25 sets the
            // UDP length to 8, a header with no payload. The UDP checksum is left at zero.
            p[22] = (byte) (port >> 8);
            p[23] = (byte) port;
            p[25] = 8;
        }
        // The IP header checksum goes in last, after all header bytes are set.
        putChecksum(p, 0, 20, 10);
        return p;
    }

    static int sum(byte[] p, int from, int to) {
        int sum = 0;
        // Adds big-endian 16-bit words. to must be even from from, or the read at i + 1 runs past
        // the range.
        for (int i = from; i < to; i += 2) {
            sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        }
        // Carries are folded back in, as in the ones' complement sum. For example, 0x1fffe becomes
        // 0xfffe + 1 = 0xffff.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return sum;
    }

    static void putChecksum(byte[] p, int from, int to, int at) {
        // Storing the complement makes the sum over the same range, checksum included, come to
        // 0xffff. The tests check replies that way.
        int c = ~sum(p, from, to);
        p[at] = (byte) (c >> 8);
        p[at + 1] = (byte) c;
    }

    static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket d = new DatagramPacket(new byte[2048], 2048);
        socket.receive(d);
        // The copy is cut to the received length, so callers compare only the real packet.
        return Arrays.copyOf(d.getData(), d.getLength());
    }

    /** An address in the subnet of one of this machine's interfaces, not its own. */
    static String subnetNeighbour() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                // Only IPv4 subnets with a prefix below 31 are used, so the last bit is a host bit
                // and flipping it stays inside the subnet.
                if (a.getAddress() instanceof Inet4Address && !a.getAddress().isLoopbackAddress() && a.getNetworkPrefixLength() < 31) {
                    byte[] b = a.getAddress().getAddress();
                    // For example, an interface address ending in 5 gives a neighbour ending in 4.
                    b[3] ^= 1;
                    return InetAddress.getByAddress(b).getHostAddress();
                }
            }
        }
        throw new AssertionError("no network interface with a subnet");
    }

    @Test
    public void acceptsTheSessionPasswordAndOneRemoteAtATime() throws Exception {
        activity = registered();
        setSessionPassword("pc4net");
        assertEquals("OK", dial("pc4net"));
        waitFor("Disconnect Now", () -> activity.makeConnectionFragment.btnDisconnectNow.getVisibility() == View.VISIBLE);
        assertTrue(status(activity).matches("Remote \\d+ connected"));
        // Accepting a connection must not ask for VPN consent; only the connecting side runs the
        // tunnel.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        Socket first = remoteLink;
        // A second remote is refused while one is connected. remoteLink is then pointed back at
        // the first link.
        assertEquals("NO", dial("pc4net"));
        remoteLink = first;
    }

    @Test
    public void acceptsTheUnattendedPassword() throws Exception {
        activity = registered();
        View settings = page(activity, 3);
        EditText unattended = settings.findViewById(R.id.textUnattendPass);
        unattended.requestFocus();
        unattended.setText("let me in");
        // Moving focus to the TCP port field makes the unattended password field lose focus, which
        // saves it before B dials.
        settings.findViewById(R.id.textTCPPort).requestFocus();
        assertEquals("OK", dial("let me in"));
        waitFor("the connection", () -> activity.getHiveState() == 3);
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        activity = registered();
        assertEquals("NO", dial("wrong"));
        waitFor("the refusal", () -> status(activity).endsWith("wrong password"));
        // The state stays at the registered value that registered() waited for.
        assertEquals(2, activity.getHiveState());
    }

    @Test
    public void logsAnOfflineId() throws Exception {
        activity = registered();
        connectNow(activity, "111", "");
        waitFor("offline", () -> status(activity).equals("Remote ID 111 is offline"));
    }

    @Test
    public void disconnectNowAndARemoteCloseEndTheConnection() throws Exception {
        activity = registered();
        assertTrue(connectOut("pw").matches("AUTH " + activity.getHiveID() + " pw \\d+"));
        startTunnel();
        page(activity, 1).findViewById(R.id.img_disconnectnow).performClick();
        // Disconnect Now closes the app's side of the link, so the remote reads end of stream.
        assertEquals(-1, remoteLink.getInputStream().read());
        waitFor("the VPN to stop", this::vpnStopped);

        connectOut("pw");
        startTunnel();
        // Here the remote ends the connection. The VPN must stop and Connect Now must return.
        remoteLink.close();
        waitFor("the VPN to stop", this::vpnStopped);
        assertEquals(View.VISIBLE, activity.makeConnectionFragment.btnConnectNow.getVisibility());
    }

    @Test
    public void echoAnsweredOnlyWhenItsBoxIsTicked() throws Exception {
        activity = registered();
        setSessionPassword("pc4net");
        assertEquals("OK", dial("pc4net"));
        waitFor("the connection", () -> activity.getHiveState() == 3);
        // The destinations match the boxes by index: this machine, a neighbour on its network, and
        // an address on neither.
        String[] destinations = {"127.0.0.1", subnetNeighbour(), "203.0.113.9"};
        int[] boxes = {R.id.chk_AllowMyPC, R.id.chk_AllowMyNetwork, R.id.chk_AllowInternet};
        View accept = page(activity, 0);
        remoteUdp.setSoTimeout(500);
        // Each round leaves exactly one box ticked by ticking box ticked and unticking the one
        // before it. For example, at ticked = 1 the network box is ticked and the my-PC box
        // unticked. Round -1 has none ticked.
        for (int ticked = -1; ticked < 3; ticked++) {
            if (ticked >= 0) {
                accept.findViewById(boxes[ticked]).performClick();
            }
            if (ticked > 0) {
                accept.findViewById(boxes[ticked - 1]).performClick();
            }
            for (String destination : destinations) {
                remoteUdp.send(new DatagramPacket(packet(destination, 1, 0), 28, LOOPBACK, appUdpPort));
            }
            Set<String> answered = new HashSet<>();
            try {
                // Replies are collected until the 500 ms timeout ends the loop.
                while (true) {
                    byte[] reply = receive(remoteUdp);
                    // Type 0 is an echo reply. Both checksums must verify, and the reply must be
                    // addressed back to the VPN source that packet() uses.
                    assertEquals(0, reply[20]);
                    assertEquals(0xffff, sum(reply, 0, 20));
                    assertEquals(0xffff, sum(reply, 20, reply.length));
                    assertEquals("198.18.18.18", InetAddress.getByAddress(Arrays.copyOfRange(reply, 16, 20)).getHostAddress());
                    answered.add(InetAddress.getByAddress(Arrays.copyOfRange(reply, 12, 16)).getHostAddress());
                }
            } catch (SocketTimeoutException end) {
            }
            // Only the destination whose box is ticked may answer. With no box ticked, no
            // destination answers.
            assertEquals(ticked < 0 ? Set.of() : Set.of(destinations[ticked]), answered);
        }
        // The last box is unticked again.
        accept.findViewById(boxes[2]).performClick();
    }

    @Test
    public void dnsGoesThroughOnlyWithRemoteDns() throws Exception {
        activity = registered();
        for (boolean remoteDns : new boolean[]{true, false}) {
            CheckBox box = page(activity, 1).findViewById(R.id.chk_useRemoteDNS);
            // The box is clicked only when its state differs, so each round runs with the wanted
            // setting whatever the previous test left.
            if (box.isChecked() != remoteDns) {
                box.performClick();
            }
            connectOut("pw");
            startTunnel();
            apps.send(new DatagramPacket(packet("198.51.100.53", 17, 53), 28));
            apps.send(new DatagramPacket(packet("198.51.100.53", 17, 123), 28));
            // The port-53 packet is sent first. With remote DNS it must arrive first; without it,
            // it is kept out of the tunnel and the port-123 packet arrives first. Both ports fit
            // in the low byte that is compared.
            byte[] first = receive(remoteUdp);
            assertEquals(remoteDns ? 53 : 123, first[23]);
            page(activity, 1).findViewById(R.id.img_disconnectnow).performClick();
            waitFor("the VPN to stop", this::vpnStopped);
        }
    }

    @Test
    public void serviceWithoutAVpnStopsAndSaysSo() {
        WirelendsVPNService service = Robolectric.buildService(WirelendsVPNService.class).create().get();
        // As before the user's consent: establish gives no interface.
        service.builder = service.new Builder() {
            @Override
            public VpnService.Builder addAddress(String address, int prefixLength) {
                return this;
            }

            @Override
            public VpnService.Builder addRoute(String address, int prefixLength) {
                return this;
            }

            @Override
            public ParcelFileDescriptor establish() {
                return null;
            }
        };
        // On failure, the service asks not to be restarted, stops itself and shows the toast.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("The VPN could not be started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packetsCrossTheTunnelBothWays() throws Exception {
        activity = registered();
        connectOut("pw");
        startTunnel();
        byte[] ping = packet("203.0.113.9", 1, 0);
        apps.send(new DatagramPacket(ping, ping.length));
        // Traffic from the device reaches the remote byte for byte, and the reply from the remote
        // reaches the device unchanged.
        assertArrayEquals(ping, receive(remoteUdp));
        byte[] reply = packet("198.18.18.18", 1, 0);
        remoteUdp.send(new DatagramPacket(reply, reply.length, LOOPBACK, appUdpPort));
        assertArrayEquals(reply, receive(apps));
    }
}
