/*
 * Stand-in for Windows' wlanapi.dll (the Native Wifi API) on machines without it: a small C
 * library that JNA loads as "wlanapi" through jna.library.path, so WindowsWiFi runs unchanged.
 * It simulates one Wi-Fi interface and its radio, kept in the text file that WLANAPI_STANDIN
 * names (without it, WlanOpenHandle answers that the WLAN service isn't running). Lines of
 * tab-separated fields:
 *   network <ssid> <open|WPA2PSK|WPA3SAE> <key> <signal quality 0-100> <channel>   (in range)
 *   profile <ssid> <authentication> <key>   (saved; profiles are named after their SSID)
 *   current <ssid>
 *   location denied   (the system hides networks from this app, as Windows 11 24H2 does)
 * Every call reads the file; WlanSetProfile and WlanConnect write it back.
 * Structures keep wlanapi.h's layout, with 16-bit WCHAR arrays; string parameters are the
 * platform's wchar_t, which is what JNA passes for a WString (and what LPCWSTR is on Windows).
 * Built by the pom (target/wlanapi/libwlanapi.so) before the tests.
 */
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

typedef uint32_t DWORD, ULONG, BOOL;
typedef uint16_t WCHAR;
typedef struct { uint32_t Data1; uint16_t Data2, Data3; uint8_t Data4[8]; } GUID;
typedef struct { ULONG uSSIDLength; uint8_t ucSSID[32]; } DOT11_SSID;
typedef struct { GUID InterfaceGuid; WCHAR strInterfaceDescription[256]; DWORD isState; } WLAN_INTERFACE_INFO;
typedef struct { DWORD dwNumberOfItems, dwIndex; WLAN_INTERFACE_INFO InterfaceInfo[1]; } WLAN_INTERFACE_INFO_LIST;
typedef struct {
    DOT11_SSID dot11Ssid; DWORD dot11BssType; uint8_t dot11Bssid[6]; DWORD dot11PhyType;
    ULONG uDot11PhyIndex, wlanSignalQuality, ulRxRate, ulTxRate;
} WLAN_ASSOCIATION_ATTRIBUTES;
typedef struct { BOOL bSecurityEnabled, bOneXEnabled; DWORD dot11AuthAlgorithm, dot11CipherAlgorithm; } WLAN_SECURITY_ATTRIBUTES;
typedef struct {
    DWORD isState, wlanConnectionMode; WCHAR strProfileName[256];
    WLAN_ASSOCIATION_ATTRIBUTES wlanAssociationAttributes; WLAN_SECURITY_ATTRIBUTES wlanSecurityAttributes;
} WLAN_CONNECTION_ATTRIBUTES;
typedef struct {
    WCHAR strProfileName[256]; DOT11_SSID dot11Ssid; DWORD dot11BssType; ULONG uNumberOfBssids;
    BOOL bNetworkConnectable; DWORD wlanNotConnectableReason; ULONG uNumberOfPhyTypes; DWORD dot11PhyTypes[8];
    BOOL bMorePhyTypes; ULONG wlanSignalQuality; BOOL bSecurityEnabled;
    DWORD dot11DefaultAuthAlgorithm, dot11DefaultCipherAlgorithm, dwFlags, dwReserved;
} WLAN_AVAILABLE_NETWORK;
typedef struct { DWORD dwNumberOfItems, dwIndex; WLAN_AVAILABLE_NETWORK Network[1]; } WLAN_AVAILABLE_NETWORK_LIST;
typedef struct {
    DWORD wlanConnectionMode; const wchar_t *strProfile; DOT11_SSID *pDot11Ssid; void *pDesiredBssidList;
    DWORD dot11BssType, dwFlags;
} WLAN_CONNECTION_PARAMETERS;

_Static_assert(sizeof(WLAN_INTERFACE_INFO) == 532, "WLAN_INTERFACE_INFO");
_Static_assert(sizeof(WLAN_CONNECTION_ATTRIBUTES) == 604, "WLAN_CONNECTION_ATTRIBUTES");
_Static_assert(offsetof(WLAN_CONNECTION_ATTRIBUTES, wlanAssociationAttributes.wlanSignalQuality) == 576, "quality");
_Static_assert(sizeof(WLAN_AVAILABLE_NETWORK) == 628, "WLAN_AVAILABLE_NETWORK");

enum {
    ERROR_SUCCESS = 0, ERROR_ACCESS_DENIED = 5, ERROR_NOT_SUPPORTED = 50, ERROR_INVALID_PARAMETER = 87,
    ERROR_ALREADY_EXISTS = 183, ERROR_SERVICE_NOT_ACTIVE = 1062, ERROR_NOT_FOUND = 1168,
    ERROR_BAD_PROFILE = 1206, ERROR_INVALID_STATE = 5023,
    REASON_INVALID_PROFILE_SCHEMA = 0x80001, REASON_PSK_LENGTH = 0x40004,
};

typedef struct { char ssid[33], auth[16], key[64]; int quality, channel; } Net;
static struct { Net nets[16], profiles[16]; int n, np, denied; char current[33]; } radio;

static void copy(char *to, const char *from, size_t size) { snprintf(to, size, "%s", from ? from : ""); }

static Net *find(Net *list, int count, const char *ssid) {
    for (int i = 0; i < count; i++) if (!strcmp(list[i].ssid, ssid)) return &list[i];
    return NULL;
}

/* The program calls from several threads, and each call reads the file into the one radio and may
 * write it back: calls take turns, each holding the lock until it returns. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void release(pthread_mutex_t **held) { pthread_mutex_unlock(*held); }
#define LOCKED pthread_mutex_t *held __attribute__((cleanup(release))) = (pthread_mutex_lock(&lock), &lock)

static int load(void) {
    const char *path = getenv("WLANAPI_STANDIN");
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return 0;
    memset(&radio, 0, sizeof radio);
    char line[512];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *field[6] = {0};
        char *p = line;
        for (int i = 0; i < 6 && p; i++) { field[i] = p; if ((p = strchr(p, '\t'))) *p++ = 0; }
        Net *net = NULL;
        if (!strcmp(line, "network") && radio.n < 16) net = &radio.nets[radio.n++];
        else if (!strcmp(line, "profile") && radio.np < 16) net = &radio.profiles[radio.np++];
        else if (!strcmp(line, "current")) copy(radio.current, field[1], sizeof radio.current);
        else if (!strcmp(line, "location")) radio.denied = field[1] && !strcmp(field[1], "denied");
        if (!net) continue;
        copy(net->ssid, field[1], sizeof net->ssid);
        copy(net->auth, field[2], sizeof net->auth);
        copy(net->key, field[3], sizeof net->key);
        net->quality = field[4] ? atoi(field[4]) : 0;
        net->channel = field[5] ? atoi(field[5]) : 0;
    }
    fclose(f);
    return 1;
}

static void save(void) {
    FILE *f = fopen(getenv("WLANAPI_STANDIN"), "w");
    if (!f) return;
    for (int i = 0; i < radio.n; i++) {
        Net *n = &radio.nets[i];
        fprintf(f, "network\t%s\t%s\t%s\t%d\t%d\n", n->ssid, n->auth, n->key, n->quality, n->channel);
    }
    for (int i = 0; i < radio.np; i++)
        fprintf(f, "profile\t%s\t%s\t%s\n", radio.profiles[i].ssid, radio.profiles[i].auth, radio.profiles[i].key);
    if (radio.current[0]) fprintf(f, "current\t%s\n", radio.current);
    if (radio.denied) fprintf(f, "location\tdenied\n");
    fclose(f);
}

/* UTF-8 text to UTF-16 (struct arrays) or to wchar_t (strings), and wchar_t back to UTF-8. */
static uint32_t next_code(const char **s) {
    const uint8_t *p = (const uint8_t *) *s;
    int extra = *p >= 0xF0 ? 3 : *p >= 0xE0 ? 2 : *p >= 0xC0 ? 1 : 0;
    uint32_t code = extra ? *p & (0x3F >> extra) : *p;
    for (int i = 1; i <= extra && p[i]; i++) code = code << 6 | (p[i] & 0x3F);
    *s += 1 + extra;
    return code;
}

static void to_utf16(WCHAR *out, const char *s, int max) {
    int n = 0;
    while (*s && n < max - 2) {
        uint32_t c = next_code(&s);
        if (c > 0xFFFF) { c -= 0x10000; out[n++] = 0xD800 | c >> 10; c = 0xDC00 | (c & 0x3FF); }
        out[n++] = c;
    }
    out[n] = 0;
}

static wchar_t *to_wide(const char *s) {
    wchar_t *out = calloc(strlen(s) + 1, sizeof(wchar_t)), *o = out;
    while (*s) *o++ = next_code(&s);
    return out;
}

static char *to_utf8(const wchar_t *w) {
    char *out = malloc(wcslen(w) * 4 + 1), *o = out;
    for (; *w; w++) {
        uint32_t c = *w;
        if (c < 0x80) *o++ = c;
        else if (c < 0x800) { *o++ = 0xC0 | c >> 6; *o++ = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) { *o++ = 0xE0 | c >> 12; *o++ = 0x80 | (c >> 6 & 0x3F); *o++ = 0x80 | (c & 0x3F); }
        else { *o++ = 0xF0 | c >> 18; *o++ = 0x80 | (c >> 12 & 0x3F); *o++ = 0x80 | (c >> 6 & 0x3F); *o++ = 0x80 | (c & 0x3F); }
    }
    *o = 0;
    return out;
}

/* XML text: escaping for the profiles written, and the text of an element for those read. */
static void escape(char *out, size_t size, const char *s) {
    size_t n = 0;
    for (; *s && n + 6 < size; s++) {
        const char *e = *s == '&' ? "&amp;" : *s == '<' ? "&lt;" : *s == '>' ? "&gt;" : NULL;
        if (e) { strcpy(out + n, e); n += strlen(e); } else out[n++] = *s;
    }
    out[n] = 0;
}

static int element(char *out, size_t size, const char *xml, const char *tag) {
    char open[40], close[40];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    const char *start = xml ? strstr(xml, open) : NULL, *end;
    if (!start || !(end = strstr(start += strlen(open), close))) return 0;
    size_t n = 0;
    static const char *names[] = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"}, chars[] = "&<>\"'";
    while (start < end && n + 1 < size) {
        int k = 0;
        while (k < 5 && strncmp(start, names[k], strlen(names[k]))) k++;
        out[n++] = k < 5 ? chars[k] : *start;
        start += k < 5 ? strlen(names[k]) : 1;
    }
    out[n] = 0;
    return 1;
}

static DWORD algorithm(const char *auth) { return !strcmp(auth, "WPA3SAE") ? 9 : !strcmp(auth, "WPA2PSK") ? 7 : 1; }

static void set_ssid(DOT11_SSID *to, const char *ssid) {
    to->uSSIDLength = strlen(ssid);
    memcpy(to->ucSSID, ssid, to->uSSIDLength);
}

DWORD WlanOpenHandle(DWORD version, void *reserved, DWORD *negotiated, void **handle) {
    LOCKED;
    if (!handle) return ERROR_INVALID_PARAMETER;
    if (!load()) return ERROR_SERVICE_NOT_ACTIVE;
    if (negotiated) *negotiated = 2;
    *handle = &radio;
    return ERROR_SUCCESS;
}

DWORD WlanCloseHandle(void *handle, void *reserved) { return handle ? ERROR_SUCCESS : ERROR_INVALID_PARAMETER; }

void WlanFreeMemory(void *memory) { free(memory); }

DWORD WlanEnumInterfaces(void *handle, void *reserved, WLAN_INTERFACE_INFO_LIST **list) {
    LOCKED;
    if (!handle || !list) return ERROR_INVALID_PARAMETER;
    if (!load()) return ERROR_SERVICE_NOT_ACTIVE;
    WLAN_INTERFACE_INFO_LIST *l = calloc(1, sizeof *l);
    l->dwNumberOfItems = 1;
    l->InterfaceInfo[0].InterfaceGuid = (GUID) {0x5741414e, 0x5354, 0x4e44, {'S', 'T', 'A', 'N', 'D', '-', 'I', 'N'}};
    to_utf16(l->InterfaceInfo[0].strInterfaceDescription, "Stand-in Wi-Fi adapter", 256);
    l->InterfaceInfo[0].isState = find(radio.nets, radio.n, radio.current) ? 1 : 4;  /* connected : disconnected */
    *list = l;
    return ERROR_SUCCESS;
}

DWORD WlanScan(void *handle, const GUID *guid, const DOT11_SSID *ssid, const void *ie, void *reserved) {
    LOCKED;
    if (!handle || !guid) return ERROR_INVALID_PARAMETER;
    return load() ? ERROR_SUCCESS : ERROR_SERVICE_NOT_ACTIVE;  /* the simulated list is always fresh */
}

DWORD WlanQueryInterface(void *handle, const GUID *guid, DWORD opcode, void *reserved, DWORD *size, void **data, DWORD *type) {
    LOCKED;
    if (!handle || !guid || !size || !data) return ERROR_INVALID_PARAMETER;
    if (!load()) return ERROR_SERVICE_NOT_ACTIVE;
    Net *net = find(radio.nets, radio.n, radio.current);
    if (opcode == 7) {  /* wlan_intf_opcode_current_connection */
        if (radio.denied) return ERROR_ACCESS_DENIED;
        if (!net) return ERROR_INVALID_STATE;
        WLAN_CONNECTION_ATTRIBUTES *c = calloc(1, sizeof *c);
        c->isState = 1;
        if (find(radio.profiles, radio.np, net->ssid)) to_utf16(c->strProfileName, net->ssid, 256);
        set_ssid(&c->wlanAssociationAttributes.dot11Ssid, net->ssid);
        c->wlanAssociationAttributes.dot11BssType = 1;
        c->wlanAssociationAttributes.wlanSignalQuality = net->quality;
        c->wlanSecurityAttributes.bSecurityEnabled = strcmp(net->auth, "open") != 0;
        c->wlanSecurityAttributes.dot11AuthAlgorithm = algorithm(net->auth);
        c->wlanSecurityAttributes.dot11CipherAlgorithm = c->wlanSecurityAttributes.bSecurityEnabled ? 4 : 0;
        *size = sizeof *c;
        *data = c;
    } else if (opcode == 8) {  /* wlan_intf_opcode_channel_number */
        if (!net) return ERROR_INVALID_STATE;
        ULONG *channel = malloc(sizeof *channel);
        *channel = net->channel;
        *size = sizeof *channel;
        *data = channel;
    } else return ERROR_NOT_SUPPORTED;
    if (type) *type = 0;  /* wlan_opcode_value_type_query_only */
    return ERROR_SUCCESS;
}

DWORD WlanGetAvailableNetworkList(void *handle, const GUID *guid, DWORD flags, void *reserved, WLAN_AVAILABLE_NETWORK_LIST **list) {
    LOCKED;
    if (!handle || !guid || !list) return ERROR_INVALID_PARAMETER;
    if (!load()) return ERROR_SERVICE_NOT_ACTIVE;
    if (radio.denied) return ERROR_ACCESS_DENIED;
    WLAN_AVAILABLE_NETWORK_LIST *l = calloc(1, sizeof *l + radio.n * sizeof(WLAN_AVAILABLE_NETWORK));
    l->dwNumberOfItems = radio.n;
    for (int i = 0; i < radio.n; i++) {
        Net *net = &radio.nets[i];
        WLAN_AVAILABLE_NETWORK *a = &l->Network[i];
        int saved = find(radio.profiles, radio.np, net->ssid) != NULL;
        if (saved) to_utf16(a->strProfileName, net->ssid, 256);
        set_ssid(&a->dot11Ssid, net->ssid);
        a->dot11BssType = 1;
        a->uNumberOfBssids = 1;
        a->bNetworkConnectable = 1;
        a->wlanSignalQuality = net->quality;
        a->bSecurityEnabled = strcmp(net->auth, "open") != 0;
        a->dot11DefaultAuthAlgorithm = algorithm(net->auth);
        a->dot11DefaultCipherAlgorithm = a->bSecurityEnabled ? 4 : 0;  /* CCMP : none */
        a->dwFlags = (strcmp(net->ssid, radio.current) ? 0 : 1) | (saved ? 2 : 0);  /* CONNECTED, HAS_PROFILE */
    }
    *list = l;
    return ERROR_SUCCESS;
}

DWORD WlanGetProfile(void *handle, const GUID *guid, const wchar_t *name, void *reserved, wchar_t **xml, DWORD *flags, DWORD *access) {
    LOCKED;
    if (!handle || !guid || !name || !xml) return ERROR_INVALID_PARAMETER;
    if (!load()) return ERROR_SERVICE_NOT_ACTIVE;
    char *profile_name = to_utf8(name);
    Net *p = find(radio.profiles, radio.np, profile_name);
    free(profile_name);
    if (!p) return ERROR_NOT_FOUND;
    char ssid[200], key[400], shared[512] = "", text[1400];
    escape(ssid, sizeof ssid, p->ssid);
    escape(key, sizeof key, p->key);
    /* WLAN_PROFILE_GET_PLAINTEXT_KEY gives the key; without it the stand-in leaves the key out. */
    if (strcmp(p->auth, "open") && flags && (*flags & 4))
        snprintf(shared, sizeof shared, "<sharedKey><keyType>passPhrase</keyType><protected>false</protected>"
            "<keyMaterial>%s</keyMaterial></sharedKey>", key);
    snprintf(text, sizeof text, "<?xml version=\"1.0\"?>\n<WLANProfile xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v1\">"
        "<name>%s</name><SSIDConfig><SSID><name>%s</name></SSID></SSIDConfig><connectionType>ESS</connectionType>"
        "<connectionMode>auto</connectionMode><MSM><security><authEncryption><authentication>%s</authentication>"
        "<encryption>%s</encryption><useOneX>false</useOneX></authEncryption>%s</security></MSM></WLANProfile>",
        ssid, ssid, p->auth, strcmp(p->auth, "open") ? "AES" : "none", shared);
    *xml = to_wide(text);
    if (access) *access = 0x70023;  /* read, execute and write */
    return ERROR_SUCCESS;
}

DWORD WlanSetProfile(void *handle, const GUID *guid, DWORD flags, const wchar_t *xml, const wchar_t *security,
                     BOOL overwrite, void *reserved, DWORD *reason) {
    LOCKED;
    if (!handle || !guid || !xml || !reason) return ERROR_INVALID_PARAMETER;
    if (!load()) return ERROR_SERVICE_NOT_ACTIVE;
    char *text = to_utf8(xml), ssid[33], auth[16], key[64] = "";
    const char *ssid_config = strstr(text, "<SSIDConfig>");
    int complete = element(ssid, sizeof ssid, ssid_config, "name") && element(auth, sizeof auth, text, "authentication");
    element(key, sizeof key, text, "keyMaterial");
    free(text);
    *reason = 0;
    if (!complete) { *reason = REASON_INVALID_PROFILE_SCHEMA; return ERROR_BAD_PROFILE; }
    if (strcmp(auth, "open") && (strlen(key) < 8 || strlen(key) > 63)) { *reason = REASON_PSK_LENGTH; return ERROR_BAD_PROFILE; }
    Net *p = find(radio.profiles, radio.np, ssid);
    if (p && !overwrite) return ERROR_ALREADY_EXISTS;
    if (!p && radio.np == 16) return ERROR_NOT_SUPPORTED;
    if (!p) p = &radio.profiles[radio.np++];
    copy(p->ssid, ssid, sizeof p->ssid);
    copy(p->auth, auth, sizeof p->auth);
    copy(p->key, key, sizeof p->key);
    save();
    return ERROR_SUCCESS;
}

DWORD WlanConnect(void *handle, const GUID *guid, const WLAN_CONNECTION_PARAMETERS *parameters, void *reserved) {
    LOCKED;
    if (!handle || !guid || !parameters || parameters->wlanConnectionMode != 0 || !parameters->strProfile)
        return ERROR_INVALID_PARAMETER;  /* only wlan_connection_mode_profile is simulated */
    if (!load()) return ERROR_SERVICE_NOT_ACTIVE;
    char *name = to_utf8(parameters->strProfile);
    Net *p = find(radio.profiles, radio.np, name), *net = find(radio.nets, radio.n, name);
    free(name);
    if (!p) return ERROR_NOT_FOUND;
    /* As on Windows the call leaves the current network; the new one is joined only when it is in
     * range and the profile's authentication and key are the network's. */
    int joins = net && !strcmp(net->auth, p->auth) && (!strcmp(p->auth, "open") || !strcmp(net->key, p->key));
    copy(radio.current, joins ? p->ssid : "", sizeof radio.current);
    save();
    return ERROR_SUCCESS;
}
