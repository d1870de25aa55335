// The Wirelends engine: one per process (static state). MainActivity, the fragments and
// WirelendsVPNService all call into it through the JNI exports at the bottom of this file.
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <chrono>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <map>
#include <mutex>
#include <string>
#include <thread>

// The network stand-in (stubs/network.cpp): the reply to a packet, or 0.
int networkStandIn(const uint8_t* packet, int length, uint8_t* reply);

namespace {

std::mutex mtx;                          // guards everything below
std::string dir;                         // the app's files folder
std::map<std::string, std::string> conf; // <dir>/settings, key=value lines
bool started = false;
std::string sessionPassword;
bool allowLAN = false, allowROUTER = false, allowWORLD = false, useRemoteDNS = false;
int hiveState = 0;                       // 0 offline, 1 connecting, 2 registered (3: peerFd open)
std::string logLine;
int flags = 0;                           // pending bits for checkHiveChanges
std::string registerURL, favoritesXML;
int hiveFd = -1;                         // link to the hive while it is open
bool loggedIn = false;
int tcpListener = -1, udpSocket = -1;
int tcpPort = 0, udpPort = 0;            // the ports actually bound
int peerFd = -1;                         // TCP link with the connected remote device
bool outgoing = false;                   // this device connected to the remote
sockaddr_in peerUdp = {};                // where the remote's tunnel datagrams come from and go to
int tunFd = -1, tunGeneration = 0;       // the VPN's descriptor while startVPN runs

int state() { return peerFd >= 0 ? 3 : hiveState; }

std::string get(const std::string& key) {
    auto it = conf.find(key);
    return it == conf.end() ? "" : it->second;
}

long long getNum(const std::string& key) { return atoll(get(key).c_str()); }

// Rewrites the whole file.
void save() {
    std::ofstream out(dir + "/settings", std::ios::trunc);
    for (auto& e : conf) out << e.first << '=' << e.second << '\n';
}

void set(const std::string& key, const std::string& value) {
    conf[key] = value;
    save();
}

void load() {
    conf = {{"hive", "localhost:7500"}, {"id", "0"}, {"tcp", "0"}, {"udp", "0"}};
    std::ifstream in(dir + "/settings");
    std::string line;
    while (std::getline(in, line)) {
        size_t eq = line.find('=');
        if (eq != std::string::npos) conf[line.substr(0, eq)] = line.substr(eq + 1);
    }
}

void log(const char* fmt, ...) {
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    logLine = buf;
    flags |= 0x01;
}

std::string str(JNIEnv* env, jstring s) {
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

jstring jstr(JNIEnv* env, const std::string& s) { return env->NewStringUTF(s.c_str()); }

void setHiveState(int state) {
    if (hiveState != state && peerFd < 0) flags |= 0x02;
    hiveState = state;
}

void hiveSend(const std::string& line) {
    std::string l = line + "\n";
    send(hiveFd, l.data(), l.size(), MSG_NOSIGNAL);
}

void setTimeout(int fd, int option, int seconds) {
    timeval tv = {seconds, 0};
    setsockopt(fd, SOL_SOCKET, option, &tv, sizeof tv);
}

// A TCP connection to host:port, or -1.
int connectTo(const std::string& host, const std::string& port) {
    addrinfo hints = {}, *res = nullptr;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host.c_str(), port.c_str(), &hints, &res) != 0) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    setTimeout(fd, SO_SNDTIMEO, 5);
    if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

// Reads one line (without '\n') from fd; false at the end of the link or on a time-out.
bool readLine(int fd, std::string& buf, std::string& line) {
    size_t nl;
    while ((nl = buf.find('\n')) == std::string::npos) {
        char chunk[4096];
        ssize_t n = recv(fd, chunk, sizeof chunk, 0);
        if (n <= 0) return false;
        buf.append(chunk, n);
    }
    line = buf.substr(0, nl);
    buf.erase(0, nl + 1);
    return true;
}

// Binds to port, or to any free port when that fails; returns the socket and sets port.
int bindSocket(int type, int& port) {
    int fd = socket(AF_INET, type, 0);
    int one = 1;
    if (type == SOCK_STREAM) setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    sockaddr_in addr = {};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    if (bind(fd, (sockaddr*) &addr, sizeof addr) != 0) {
        addr.sin_port = 0;
        bind(fd, (sockaddr*) &addr, sizeof addr);
    }
    socklen_t len = sizeof addr;
    getsockname(fd, (sockaddr*) &addr, &len);
    port = ntohs(addr.sin_port);
    return fd;
}

// Under mtx: fd is now the link with the remote at ip, whose tunnel is on udp.
void startPeer(int fd, in_addr ip, int udp, bool out) {
    peerFd = fd;
    outgoing = out;
    peerUdp = {};
    peerUdp.sin_family = AF_INET;
    peerUdp.sin_addr = ip;
    peerUdp.sin_port = htons(udp);
    flags |= 0x02 | (out ? 0x10 : 0);
}

// Waits for the link to close, from either side, and ends the connection.
void watchPeer(int fd) {
    setTimeout(fd, SO_RCVTIMEO, 0);
    char c;
    while (recv(fd, &c, 1, 0) > 0) {
    }
    std::lock_guard<std::mutex> lock(mtx);
    if (peerFd == fd) {
        peerFd = -1;
        flags |= 0x02 | (outgoing ? 0x20 : 0);
        log("Disconnected");
    }
    close(fd);
}

// B: on PEER <id> <ip> <tcp> <udp>, authenticates with the remote.
void dialPeer(std::string peer) {
    char id[32], ip[64], tcp[16];
    int udp;
    if (sscanf(peer.c_str(), "%31s %63s %15s %d", id, ip, tcp, &udp) != 4) return;
    int fd = connectTo(ip, tcp);
    std::string answer, buf;
    if (fd >= 0) {
        {
            std::lock_guard<std::mutex> lock(mtx);
            std::string auth = "AUTH " + get("id") + " " + get("lastpassword") + " " + std::to_string(udpPort) + "\n";
            send(fd, auth.data(), auth.size(), MSG_NOSIGNAL);
        }
        setTimeout(fd, SO_RCVTIMEO, 10);
        readLine(fd, buf, answer);
    }
    {
        std::lock_guard<std::mutex> lock(mtx);
        if (answer == "OK" && peerFd < 0) {
            in_addr addr;
            inet_pton(AF_INET, ip, &addr);
            startPeer(fd, addr, udp, true);
            log("Connected to %s", id);
        } else {
            log(fd < 0 ? "Remote %s is not reachable" : "Remote %s refused: wrong password, or it is already connected", id);
            if (fd >= 0) close(fd);
            return;
        }
    }
    watchPeer(fd);
}

// A: admits a remote that sends AUTH <id> <password> <udp> with the right password.
void admitPeer(int fd, sockaddr_in from) {
    setTimeout(fd, SO_RCVTIMEO, 10);
    std::string buf, line;
    bool ok = false;
    if (readLine(fd, buf, line) && line.compare(0, 5, "AUTH ") == 0) {
        size_t idEnd = line.find(' ', 5), pwdEnd = line.rfind(' ');
        std::string id = line.substr(5, idEnd - 5);
        std::string pwd = pwdEnd > idEnd ? line.substr(idEnd + 1, pwdEnd - idEnd - 1) : "";
        std::lock_guard<std::mutex> lock(mtx);
        std::string unattended = get("unattended");
        ok = peerFd < 0 && (pwd == sessionPassword || (!unattended.empty() && pwd == unattended));
        send(fd, ok ? "OK\n" : "NO\n", 3, MSG_NOSIGNAL);
        if (ok) {
            startPeer(fd, from.sin_addr, atoi(line.c_str() + pwdEnd + 1), false);
            log("Remote %s connected", id.c_str());
        } else {
            log("Refused remote %s: %s", id.c_str(), peerFd >= 0 ? "already connected" : "wrong password");
        }
    }
    if (ok) {
        watchPeer(fd);
    } else {
        close(fd);
    }
}

void acceptLoop() {
    for (;;) {
        sockaddr_in from = {};
        socklen_t len = sizeof from;
        int fd = accept(tcpListener, (sockaddr*) &from, &len);
        if (fd >= 0) std::thread(admitPeer, fd, from).detach();
    }
}

bool isDnsQuery(const uint8_t* p, ssize_t n) {
    int ihl = (p[0] & 15) * 4;
    return n >= ihl + 4 && (p[0] >> 4) == 4 && p[9] == 17 && ((p[ihl + 2] << 8) | p[ihl + 3]) == 53;
}

// A, under mtx: My PC for this device's addresses and loopback, My Network for the subnets of its
// interfaces, Internet for the rest.
bool allowed(const uint8_t* p, ssize_t n) {
    if (n < 20 || (p[0] >> 4) != 4) return false;
    in_addr_t dst;
    memcpy(&dst, p + 16, 4);
    if ((ntohl(dst) >> 24) == 127) return allowLAN;
    bool own = false, subnet = false;
    ifaddrs* list;
    if (getifaddrs(&list) == 0) {
        for (ifaddrs* i = list; i; i = i->ifa_next) {
            if (!i->ifa_addr || !i->ifa_netmask || i->ifa_addr->sa_family != AF_INET) continue;
            in_addr_t addr = ((sockaddr_in*) i->ifa_addr)->sin_addr.s_addr;
            in_addr_t mask = ((sockaddr_in*) i->ifa_netmask)->sin_addr.s_addr;
            own |= addr == dst;
            subnet |= ((addr ^ dst) & mask) == 0;
        }
        freeifaddrs(list);
    }
    return own ? allowLAN : subnet ? allowROUTER : allowWORLD;
}

// Datagrams from the connected remote: into the VPN on B, through the allow boxes on A.
void udpLoop() {
    static uint8_t packet[65536], reply[65536];
    for (;;) {
        sockaddr_in from = {};
        socklen_t len = sizeof from;
        ssize_t n = recvfrom(udpSocket, packet, sizeof packet, 0, (sockaddr*) &from, &len);
        std::lock_guard<std::mutex> lock(mtx);
        if (n <= 0 || peerFd < 0 || from.sin_addr.s_addr != peerUdp.sin_addr.s_addr || from.sin_port != peerUdp.sin_port) continue;
        if (outgoing) {
            if (tunFd >= 0 && write(tunFd, packet, n) < 0) log("Cannot write to the VPN");
        } else if (allowed(packet, n)) {
            int m = networkStandIn(packet, n, reply);
            if (m > 0) sendto(udpSocket, reply, m, 0, (sockaddr*) &peerUdp, sizeof peerUdp);
        }
    }
}

// B: packets from the VPN to the remote, until stopVPN.
void tunLoop(int fd, int generation) {
    static uint8_t packet[65536];
    for (;;) {
        pollfd p = {fd, POLLIN, 0};
        poll(&p, 1, 200);
        std::lock_guard<std::mutex> lock(mtx);
        if (tunGeneration != generation) return;
        if (!(p.revents & POLLIN)) continue;
        ssize_t n = read(fd, packet, sizeof packet);
        if (n >= 20 && peerFd >= 0 && (useRemoteDNS || !isDnsQuery(packet, n))) {
            sendto(udpSocket, packet, n, 0, (sockaddr*) &peerUdp, sizeof peerUdp);
        }
    }
}

int startVPN(int fd) {
    std::lock_guard<std::mutex> lock(mtx);
    tunFd = fd;
    std::thread(tunLoop, fd, ++tunGeneration).detach();
    return udpSocket;
}

void stopVPN() {
    std::lock_guard<std::mutex> lock(mtx);
    tunGeneration++;
    if (tunFd >= 0) close(tunFd);
    tunFd = -1;
}

// One line from the hive, under mtx; false ends the link.
bool onHiveLine(const std::string& line) {
    size_t sp = line.find(' ');
    std::string word = line.substr(0, sp), rest = sp == std::string::npos ? "" : line.substr(sp + 1);
    if (word == "ID") {
        sp = rest.find(' ');
        set("id", rest.substr(0, sp));
        registerURL = sp == std::string::npos ? "" : rest.substr(sp + 1);
        flags |= 0x04;
        setHiveState(2);
        log("Registered with the hive as %s", get("id").c_str());
    } else if (word == "FAIL") {
        flags |= 0x08;
        log("Registration refused: %s", rest.c_str());
        return false;
    } else if (line == "LOGIN OK") {
        loggedIn = true;
        flags |= 0x80;
        log("Logged in as %s", get("email").c_str());
    } else if (line == "LOGIN FAIL" || line == "LOGOUT OK") {
        loggedIn = false;
        favoritesXML.clear();
        flags |= 0x100;
        log(word == "LOGIN" ? "Login refused: wrong email or password" : "Logged out");
    } else if (word == "FAVORITES") {
        favoritesXML = rest;
        flags |= 0x40;
    } else if (word == "PEER") {
        std::thread(dialPeer, rest).detach();
    } else if (word == "OFFLINE") {
        log("Remote ID %s is offline", rest.c_str());
    }
    return true;
}

// Keeps this device registered with the hive, trying again every 2 s.
void hiveLoop() {
    for (;;) {
        std::string hive;
        {
            std::lock_guard<std::mutex> lock(mtx);
            hive = get("hive");
            setHiveState(1);
            log("Connecting to the hive at %s", hive.c_str());
        }
        size_t colon = hive.rfind(':');
        int fd = connectTo(hive.substr(0, colon), colon == std::string::npos ? "7500" : hive.substr(colon + 1));
        if (fd < 0) {
            std::lock_guard<std::mutex> lock(mtx);
            setHiveState(0);
            log("The hive at %s is not reachable", hive.c_str());
        } else {
            {
                std::lock_guard<std::mutex> lock(mtx);
                hiveFd = fd;
                hiveSend("HELLO " + get("id") + " 7 " + std::to_string(tcpPort) + " " + std::to_string(udpPort));
            }
            setTimeout(fd, SO_RCVTIMEO, 5);
            std::string buf, line;
            bool open = true;
            while (open && readLine(fd, buf, line)) {
                setTimeout(fd, SO_RCVTIMEO, 0);
                std::lock_guard<std::mutex> lock(mtx);
                open = onHiveLine(line);
            }
            std::lock_guard<std::mutex> lock(mtx);
            hiveFd = -1;
            close(fd);
            if (open) log(hiveState == 2 ? "Lost the link to the hive" : "No answer from the hive");
            setHiveState(0);
            loggedIn = false;
            favoritesXML.clear();
            flags |= 0x40;
        }
        std::this_thread::sleep_for(std::chrono::seconds(2));
    }
}

void engineMain(const std::string& path, bool firstInstance) {
    std::lock_guard<std::mutex> lock(mtx);
    if (firstInstance && !started) {
        started = true;
        dir = path;
        load();
        tcpPort = getNum("tcp");
        udpPort = getNum("udp");
        tcpListener = bindSocket(SOCK_STREAM, tcpPort);
        listen(tcpListener, 4);
        udpSocket = bindSocket(SOCK_DGRAM, udpPort);
        std::thread(hiveLoop).detach();
        std::thread(acceptLoop).detach();
        std::thread(udpLoop).detach();
    }
    flags |= 0x01 | 0x02 | (getNum("id") != 0 ? 0x04 : 0);
}

int checkHiveChanges() {
    std::lock_guard<std::mutex> lock(mtx);
    int r = flags;
    if (r & 0x80) r &= ~0x40;            // 0x40 waits for the next call
    flags &= ~r;
    return r;
}

void requestConnection(long long id, const std::string& pwd) {
    std::lock_guard<std::mutex> lock(mtx);
    conf["lastid"] = std::to_string(id);
    conf["lastpassword"] = pwd;
    save();
    if (state() == 2) {
        hiveSend("CONNECT " + std::to_string(id));
        log("Connecting to %lld", id);
    } else {
        log("Cannot connect to %lld: %s", id, state() == 3 ? "already connected" : "not registered with the hive");
    }
}

void sendAccountLogin() {
    std::lock_guard<std::mutex> lock(mtx);
    if (hiveState < 2) {
        log("Cannot log in: not registered with the hive");
    } else if (loggedIn) {
        hiveSend("LOGOUT");
    } else {
        hiveSend("LOGIN " + get("email") + " " + get("password"));
        log("Logging in as %s", get("email").c_str());
    }
}

void changeFavorite(const char* command, long long id) {
    std::lock_guard<std::mutex> lock(mtx);
    if (loggedIn) {
        hiveSend(command + std::to_string(id));
    } else {
        log("Please log in first to change favorites");
    }
}

std::string getLocked(const std::string& key) {
    std::lock_guard<std::mutex> lock(mtx);
    return get(key);
}

void setLocked(const std::string& key, const std::string& value) {
    std::lock_guard<std::mutex> lock(mtx);
    set(key, value);
}

}  // namespace

#define JNI(ret, cls, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_hr_elririx_wirelends_##cls##_##name(JNIEnv* env, jobject, ##__VA_ARGS__)

JNI(void, MainActivity, main, jstring path, jboolean firstInstance) { engineMain(str(env, path), firstInstance); }
JNI(jint, MainActivity, checkHiveChanges) { return checkHiveChanges(); }
JNI(void, MainActivity, closeConnection) {
    std::lock_guard<std::mutex> lock(mtx);
    if (peerFd >= 0) shutdown(peerFd, SHUT_RDWR);
}
JNI(void, MainActivity, requestConnection, jlong id, jstring pwd) { requestConnection(id, str(env, pwd)); }
JNI(void, MainActivity, stopVPN) { stopVPN(); }
JNI(jlong, MainActivity, getHiveID) { std::lock_guard<std::mutex> lock(mtx); return getNum("id"); }
JNI(jint, MainActivity, getHiveState) { std::lock_guard<std::mutex> lock(mtx); return state(); }
JNI(jstring, MainActivity, getHiveLog) { std::lock_guard<std::mutex> lock(mtx); return jstr(env, logLine); }
JNI(void, MainActivity, setPassword, jstring pwd) {
    std::string p = str(env, pwd);
    std::lock_guard<std::mutex> lock(mtx);
    sessionPassword = p;
}
JNI(jstring, MainActivity, getAccountEmail) { return jstr(env, getLocked("email")); }
JNI(jstring, MainActivity, getAccountPassword) { return jstr(env, getLocked("password")); }
JNI(jstring, MainActivity, getFavoritesXML) { std::lock_guard<std::mutex> lock(mtx); return jstr(env, favoritesXML); }
JNI(void, MainActivity, sendAccountLogin) { sendAccountLogin(); }

JNI(void, AcceptConnectionsFragment, setAllowedFilters, jboolean lan, jboolean router, jboolean world) {
    std::lock_guard<std::mutex> lock(mtx);
    allowLAN = lan;
    allowROUTER = router;
    allowWORLD = world;
}

JNI(jlong, MakeConnectionFragment, getLastID) { std::lock_guard<std::mutex> lock(mtx); return getNum("lastid"); }
JNI(jstring, MakeConnectionFragment, getLastPassword) { return jstr(env, getLocked("lastpassword")); }
JNI(void, MakeConnectionFragment, hiveAddFavorite, jlong id) { changeFavorite("ADDFAV ", id); }
JNI(void, MakeConnectionFragment, setUseRemoteDNS, jboolean use) {
    std::lock_guard<std::mutex> lock(mtx);
    useRemoteDNS = use;
}

JNI(void, FavoritesFragment, hiveRemoveFavorite, jlong id) { changeFavorite("DELFAV ", id); }
JNI(void, FavoritesFragment, setAccountEmail, jstring s) { setLocked("email", str(env, s)); }
JNI(jstring, FavoritesFragment, getAccountEmail) { return jstr(env, getLocked("email")); }
JNI(void, FavoritesFragment, setAccountPassword, jstring s) { setLocked("password", str(env, s)); }
JNI(jstring, FavoritesFragment, getAccountPassword) { return jstr(env, getLocked("password")); }
JNI(void, FavoritesFragment, sendAccountLogin) { sendAccountLogin(); }
JNI(jstring, FavoritesFragment, getRegisterURL) { std::lock_guard<std::mutex> lock(mtx); return jstr(env, registerURL); }

JNI(jstring, SettingsFragment, getAccountEmail) { return jstr(env, getLocked("email")); }
JNI(void, SettingsFragment, sendAccountLogin) { sendAccountLogin(); }
JNI(jint, SettingsFragment, getSettingsTCPPort) { std::lock_guard<std::mutex> lock(mtx); return getNum("tcp"); }
JNI(jint, SettingsFragment, getSettingsUDPPort) { std::lock_guard<std::mutex> lock(mtx); return getNum("udp"); }
JNI(jstring, SettingsFragment, getSettingsPassword) { return jstr(env, getLocked("unattended")); }
JNI(void, SettingsFragment, saveSettings, jint tcpPort, jint udpPort, jstring password) {
    std::string p = str(env, password);
    std::lock_guard<std::mutex> lock(mtx);
    conf["tcp"] = std::to_string(tcpPort);
    conf["udp"] = std::to_string(udpPort);
    conf["unattended"] = p;
    save();
}

JNI(jint, WirelendsVPNService, startVPN, jint fd) { return startVPN(fd); }
JNI(void, WirelendsVPNService, stopVPN) { stopVPN(); }
