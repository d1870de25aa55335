// Stand-in for the Wirelends hive, the server that gives each device its ID and puts devices in
// touch (the real one can't be had). Devices and accounts live in memory only.
// Run alone: java stubs/Hive.java [port]   (default 7500; accounts are made on port + 1)
// or start it in-process: new Hive(port).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Hive {
    /** One device's link to the hive. */
    class Device {
        final Socket socket;
        final PrintWriter out;
        long id;
        int type, tcp, udp;
        Account account;

        Device(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream(), true);
        }
    }

    static class Account {
        String email, password;
        final Set<Long> favorites = new LinkedHashSet<>();
    }

    final int port;
    final ServerSocket server;
    final HttpServer http;
    final Map<Long, Device> online = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final Set<Long> issued = new HashSet<>();
    final Random random = new Random();
    final Thread accepter;

    public Hive(int port) throws IOException {
        this.port = port;
        server = new ServerSocket(port);
        http = HttpServer.create(new InetSocketAddress("localhost", port + 1), 0);
        http.createContext("/register", exchange -> {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] page = register(q.getOrDefault("email", ""), q.getOrDefault("password", "")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        http.start();
        accepter = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accepter.start();
    }

    /** Stops serving and drops every device's link. */
    public synchronized void close() throws IOException, InterruptedException {
        http.stop(0);
        server.close();
        accepter.join();
        for (Device d : online.values()) {
            d.socket.close();
        }
    }

    synchronized String register(String email, String password) {
        String form = "<form action=\"/register\">Email <input name=\"email\"> Password <input name=\"password\" type=\"password\"> <input type=\"submit\" value=\"Register\"></form>";
        if (email.isEmpty() || password.isEmpty() || email.contains(" ") || password.contains(" ")) {
            return "<html><body><p>Register a Wirelends account (no spaces).</p>" + form + "</body></html>";
        }
        if (accounts.containsKey(email)) {
            return "<html><body><p>" + escape(email) + " is already registered.</p></body></html>";
        }
        Account account = new Account();
        account.email = email;
        account.password = password;
        accounts.put(email, account);
        return "<html><body><p>Registered " + escape(email) + ". Log in from the app.</p></body></html>";
    }

    void serve(Socket socket) {
        Device device = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            device = new Device(socket);
            String line;
            while ((line = in.readLine()) != null) {
                if (!handle(device, line.split(" "))) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // a broken line or link ends this device's session
        } finally {
            goOffline(device);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Answers one line; false closes the link. */
    synchronized boolean handle(Device d, String[] f) {
        switch (f[0]) {
            case "HELLO": {
                long id = Long.parseLong(f[1]);
                if (online.containsKey(id)) {
                    d.out.println("FAIL ID " + id + " is in use by another device");
                    return false;
                }
                while (id == 0 || (f[1].equals("0") && issued.contains(id))) {
                    id = 100000000L + random.nextInt(900000000);
                }
                d.type = Integer.parseInt(f[2]);
                d.tcp = Integer.parseInt(f[3]);
                d.udp = Integer.parseInt(f[4]);
                d.id = id;
                issued.add(id);
                online.put(id, d);
                d.out.println("ID " + id + " http://localhost:" + (port + 1) + "/register");
                favoritesChanged(id);
                break;
            }
            case "LOGIN": {
                Account account = accounts.get(f[1]);
                if (account != null && f.length > 2 && account.password.equals(f[2])) {
                    d.account = account;
                    d.out.println("LOGIN OK");
                    d.out.println(favorites(account));
                } else {
                    d.account = null;
                    d.out.println("LOGIN FAIL");
                }
                favoritesChanged(d.id);
                break;
            }
            case "LOGOUT":
                d.account = null;
                d.out.println("LOGOUT OK");
                favoritesChanged(d.id);
                break;
            case "ADDFAV":
            case "DELFAV":
                if (d.account != null) {
                    if (f[0].equals("ADDFAV")) {
                        d.account.favorites.add(Long.parseLong(f[1]));
                    } else {
                        d.account.favorites.remove(Long.parseLong(f[1]));
                    }
                    d.out.println(favorites(d.account));
                }
                break;
            case "CONNECT": {
                Device peer = online.get(Long.parseLong(f[1]));
                if (peer == null || d.id == 0) {
                    d.out.println("OFFLINE " + f[1]);
                } else {
                    d.out.println("PEER " + peer.id + " " + peer.socket.getInetAddress().getHostAddress() + " " + peer.tcp + " " + peer.udp);
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    synchronized void goOffline(Device d) {
        if (d != null && d.id != 0 && online.get(d.id) == d) {
            online.remove(d.id);
            favoritesChanged(d.id);
        }
    }

    /** Sends the list again to every logged-in device whose favorites hold this ID. */
    void favoritesChanged(long id) {
        for (Device other : online.values()) {
            if (other.account != null && other.account.favorites.contains(id)) {
                other.out.println(favorites(other.account));
            }
        }
    }

    String favorites(Account account) {
        StringBuilder xml = new StringBuilder("FAVORITES <favorites>");
        for (long id : account.favorites) {
            Device d = online.get(id);
            xml.append("<favorite id=\"").append(id).append("\" device=\"").append(d == null ? 0 : d.type).append('"');
            if (d != null && d.account != null) {
                xml.append(" name=\"").append(escape(d.account.email)).append('"');
            }
            xml.append("/>");
        }
        return xml.append("</favorites>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7500;
        new Hive(port);
        System.out.println("Hive on port " + port + ", accounts at http://localhost:" + (port + 1) + "/register");
    }
}
