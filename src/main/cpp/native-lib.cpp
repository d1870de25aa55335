// The Wirelends engine: one per process (static state). MainActivity, the fragments and
// WirelendsVPNService all call into it through the JNI exports at the bottom of this file.
#include <jni.h>

#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <fstream>
#include <map>
#include <mutex>
#include <string>

namespace {

std::mutex mtx;                          // guards everything below
std::string dir;                         // the app's files folder
std::map<std::string, std::string> conf; // <dir>/settings, key=value lines
bool started = false;
std::string sessionPassword;
bool allowLAN = false, allowROUTER = false, allowWORLD = false, useRemoteDNS = false;
int hiveState = 0;                       // 0 offline, 1 connecting, 2 registered, 3 connected
std::string logLine;
int flags = 0;                           // pending bits for checkHiveChanges
std::string registerURL, favoritesXML;

std::string get(const std::string& key) {
    auto it = conf.find(key);
    return it == conf.end() ? "" : it->second;
}

long long getNum(const std::string& key) { return atoll(get(key).c_str()); }

// Each change rewrites the whole file.
void set(const std::string& key, const std::string& value) {
    conf[key] = value;
    std::ofstream out(dir + "/settings", std::ios::trunc);
    for (auto& e : conf) out << e.first << '=' << e.second << '\n';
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

void engineMain(const std::string& path, bool firstInstance) {
    std::lock_guard<std::mutex> lock(mtx);
    if (firstInstance && !started) {
        started = true;
        dir = path;
        load();
        log("No hive: registration comes with the hive link");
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
    set("lastid", std::to_string(id));
    set("lastpassword", pwd);
    log("Cannot connect to %lld: not registered with the hive", id);
}

void sendAccountLogin() {
    std::lock_guard<std::mutex> lock(mtx);
    log("Cannot log in: not registered with the hive");
}

void changeFavorite(const char* what, long long id) {
    std::lock_guard<std::mutex> lock(mtx);
    log("Please log in first to %s favorite %lld", what, id);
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
JNI(void, MainActivity, closeConnection) {}
JNI(void, MainActivity, requestConnection, jlong id, jstring pwd) { requestConnection(id, str(env, pwd)); }
JNI(void, MainActivity, stopVPN) {}
JNI(jlong, MainActivity, getHiveID) { std::lock_guard<std::mutex> lock(mtx); return getNum("id"); }
JNI(jint, MainActivity, getHiveState) { std::lock_guard<std::mutex> lock(mtx); return hiveState; }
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

JNI(jlong, MakeConnectionFragment, getLastID) { return atoll(getLocked("lastid").c_str()); }
JNI(jstring, MakeConnectionFragment, getLastPassword) { return jstr(env, getLocked("lastpassword")); }
JNI(void, MakeConnectionFragment, hiveAddFavorite, jlong id) { changeFavorite("add", id); }
JNI(void, MakeConnectionFragment, setUseRemoteDNS, jboolean use) {
    std::lock_guard<std::mutex> lock(mtx);
    useRemoteDNS = use;
}

JNI(void, FavoritesFragment, hiveRemoveFavorite, jlong id) { changeFavorite("remove", id); }
JNI(void, FavoritesFragment, setAccountEmail, jstring s) { setLocked("email", str(env, s)); }
JNI(jstring, FavoritesFragment, getAccountEmail) { return jstr(env, getLocked("email")); }
JNI(void, FavoritesFragment, setAccountPassword, jstring s) { setLocked("password", str(env, s)); }
JNI(jstring, FavoritesFragment, getAccountPassword) { return jstr(env, getLocked("password")); }
JNI(void, FavoritesFragment, sendAccountLogin) { sendAccountLogin(); }
JNI(jstring, FavoritesFragment, getRegisterURL) { std::lock_guard<std::mutex> lock(mtx); return jstr(env, registerURL); }

JNI(jstring, SettingsFragment, getAccountEmail) { return jstr(env, getLocked("email")); }
JNI(void, SettingsFragment, sendAccountLogin) { sendAccountLogin(); }
JNI(jint, SettingsFragment, getSettingsTCPPort) { return atoi(getLocked("tcp").c_str()); }
JNI(jint, SettingsFragment, getSettingsUDPPort) { return atoi(getLocked("udp").c_str()); }
JNI(jstring, SettingsFragment, getSettingsPassword) { return jstr(env, getLocked("unattended")); }
JNI(void, SettingsFragment, saveSettings, jint tcpPort, jint udpPort, jstring password) {
    std::string p = str(env, password);
    std::lock_guard<std::mutex> lock(mtx);
    set("tcp", std::to_string(tcpPort));
    set("udp", std::to_string(udpPort));
    set("unattended", p);
}

JNI(jint, WirelendsVPNService, startVPN, jint fd) { return -1; }
JNI(void, WirelendsVPNService, stopVPN) {}
