// Stand-in for the tunnel's last step: handing a remote's packets into this device's networks
// needs a TCP/IP stack of its own, which would outgrow all its callers. This stand-in, built into
// libnative-lib, answers an ICMP echo request with the echo reply and drops everything else.
#include <cstdint>
#include <cstring>

static void putChecksum(uint8_t* p, int length, int at) {
    p[at] = p[at + 1] = 0;
    uint32_t sum = 0;
    for (int i = 0; i < length; i += 2) sum += (p[i] << 8) | (i + 1 < length ? p[i + 1] : 0);
    while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
    p[at] = ~sum >> 8;
    p[at + 1] = ~sum;
}

// The reply to an IPv4 packet, or 0 when there is none.
int networkStandIn(const uint8_t* packet, int length, uint8_t* reply) {
    int ihl = (packet[0] & 15) * 4;
    if (length < ihl + 8 || (packet[0] >> 4) != 4 || packet[9] != 1 || packet[ihl] != 8) return 0;
    memcpy(reply, packet, length);
    memcpy(reply + 12, packet + 16, 4);
    memcpy(reply + 16, packet + 12, 4);
    reply[ihl] = 0;  // echo reply
    putChecksum(reply + ihl, length - ihl, 2);
    putChecksum(reply, ihl, 10);
    return length;
}
