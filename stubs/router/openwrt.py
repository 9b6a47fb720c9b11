"""The OpenWrt-with-travelmate kind of the stand-in router (stubs/router/router.py): a stand-in for testing,
not a router.

It answers ubus over JSON-RPC on POST /ubus, as LuCI's rpcd does: `call` [sid, object, method, args]
with the reply `result` [status, data]. `session login` opens a session for root with the admin
password (status 6 when refused); any other call in an unknown or expired session gets error -32002
"Access denied". The UCI configs wireless, network and travelmate live here (writes wait in the
session until `uci commit`), seeded from the shared state: a wifi-device per radio of its Wi-Fi
config with its access points, the interfaces lan, wan, trm_wwan and the WireGuard interface wg0. The
travelmate uplinks and their stations are this router's saved list. `file exec` of
"/etc/init.d/travelmate restart" joins the first enabled uplink through the shared uplink, and
`file read` of /tmp/trm_runtime.json tells how it went; travelmate disables an uplink that fails.
`iwinfo scan` lists the networks in range on a radio's band, and `network.interface` up/down/status
drive the shared VPN tunnel as wg0.
"""
import copy, json, secrets

NO_SESSION = "0" * 32
RUNTIME = "/tmp/trm_runtime.json"
CHANNELS = {"2": 6, "5": 36}
NOT_FOUND, PERMISSION_DENIED = 4, 6


class Uci:
    """Committed configs (name -> section name -> options, in order) and each session's pending ones."""

    def __init__(self, router):
        wireless = {}
        for radio in router.get_config("wifi")["res"]:
            wireless[radio["device"]] = {".type": "wifi-device", "band": radio["band"], "channel": str(radio["channel"])}
            for iface in radio["ifaces"]:
                wireless[iface["name"]] = {".type": "wifi-iface", "device": radio["device"], "mode": "ap", "network": "lan",
                                           "ssid": iface["ssid"], "disabled": "0" if iface["enabled"] else "1"}
        self.live = {
            "wireless": wireless,
            "network": {"lan": {".type": "interface", "proto": "static", "ipaddr": "192.168.1.1/24"},
                        "wan": {".type": "interface", "proto": "dhcp"},
                        "trm_wwan": {".type": "interface", "proto": "dhcp"},
                        "wg0": {".type": "interface", "proto": "wireguard", "addresses": router.vpn["address"]}},
            "travelmate": {"global": {".type": "travelmate", "trm_enabled": "1", "trm_iface": "trm_wwan"}},
        }
        self.pending = {}   # sid -> config -> sections

    def config(self, sid, name, write=False):
        if name not in self.live:
            return None
        mine = self.pending.setdefault(sid, {})
        if write and name not in mine:
            mine[name] = copy.deepcopy(self.live[name])
        return mine.get(name, self.live[name])

    def commit(self, sid, name):
        if name in self.pending.get(sid, {}):
            self.live[name] = self.pending[sid].pop(name)


def shown(name, section, index):
    return dict(section, **{".name": name, ".index": index, ".anonymous": name.startswith("cfg")})


def uci(router, sid, method, args):
    store = router.openwrt_uci
    name = args.get("config")
    sections = store.config(sid, name, write=method in ("set", "add", "delete", "order"))
    if sections is None:
        return [NOT_FOUND]
    section = args.get("section")
    if method == "get":
        if section is None:
            kind = args.get("type")
            return [0, {"values": {n: shown(n, s, i) for i, (n, s) in enumerate(sections.items()) if kind in (None, s[".type"])}}]
        if section not in sections:
            return [NOT_FOUND]
        if "option" in args:
            value = sections[section].get(args["option"])
            return [0, {"value": value}] if value is not None else [NOT_FOUND]
        return [0, {"values": shown(section, sections[section], list(sections).index(section))}]
    if method == "add":
        section = args.get("name") or "cfg%06x" % secrets.randbits(24)
        sections[section] = dict({k: str(v) for k, v in (args.get("values") or {}).items()}, **{".type": args.get("type")})
        return [0, {"section": section}]
    if method == "order":
        listed = [s for s in args.get("sections") or [] if s in sections]
        reordered = {s: sections[s] for s in listed + [s for s in sections if s not in listed]}
        sections.clear()
        sections.update(reordered)
        return [0]
    if method == "commit":
        store.commit(sid, name)
        return [0]
    if section not in sections:
        return [NOT_FOUND]
    if method == "set":
        sections[section].update({k: str(v) for k, v in (args.get("values") or {}).items()})
        return [0]
    if method == "delete":
        if "option" in args:
            sections[section].pop(args["option"], None)
        else:
            del sections[section]
        return [0]
    return None


def uplinks(store):
    return [(n, s) for n, s in store.live["travelmate"].items() if s[".type"] == "uplink"]


def station(store, uplink):
    return next((s for s in store.live["wireless"].values() if s.get("mode") == "sta"
                 and s.get("ssid") == uplink.get("ssid") and s.get("device") == uplink.get("device")), None)


def restart_travelmate(router):
    store = router.openwrt_uci
    if store.live["travelmate"]["global"].get("trm_enabled") != "1":
        return
    uplink = next((s for _, s in uplinks(store) if s.get("enabled", "1") == "1"), None)
    if uplink is None:
        return
    sta = station(store, uplink) or {}
    key = sta.get("key") if sta.get("encryption", "none") != "none" else None
    router.connect(uplink["ssid"], key, remember=False, cloned_mac=uplink.get("macaddr"))


def runtime(router):
    """Travelmate's runtime file; a failed uplink gets disabled, as travelmate does once out of tries."""
    store = router.openwrt_uci
    up = router.poll_uplink()
    mine = next((s for _, s in uplinks(store) if s.get("ssid") == up["ssid"]), {})
    if up["state"] == "failed":
        mine["enabled"] = "0"
    status = {"connecting": "running (not connected)", "connected": "connected (net ok/78)"}.get(up["state"], "not connected")
    station_id = f"{mine.get('device', 'radio0')}/{up['ssid']}/-" if up["state"] == "connected" else "-"
    return json.dumps({"data": {"travelmate_status": status, "travelmate_version": "2.1.1", "station_id": station_id,
                                "station_mac": router.cloned_mac or "-", "station_interfaces": "trm_wwan"}})


def scan(router, device):
    radio = router.openwrt_uci.live["wireless"].get(device)
    if not radio or radio[".type"] != "wifi-device":
        return [NOT_FOUND]
    band = radio["band"][:1]
    return [0, {"results": [
        {"ssid": n["ssid"], "bssid": "02:00:00:00:%02x:%02x" % (i, ord(band)), "mode": "Master",
         "channel": CHANNELS.get(band, 36), "signal": n["signal"], "quality": max(0, 110 + n["signal"]), "quality_max": 70,
         "encryption": {"enabled": n.get("key") is not None}}
        for i, n in enumerate(router.scan()) if n["band"][:1] == band]}]


def interface(router, method, name):
    iface = router.openwrt_uci.live["network"].get(name)
    if not iface or iface[".type"] != "interface":
        return [NOT_FOUND]
    wireguard = iface.get("proto") == "wireguard"
    if method in ("up", "down"):
        if wireguard:
            router.set_vpn(method == "up")
        return [0]
    if method != "status":
        return None
    if wireguard:
        state = router.poll_vpn()
        up, address = state == "connected", iface.get("addresses")
    elif name == "trm_wwan":
        uplink = router.poll_uplink()
        up, address = uplink["state"] == "connected", uplink.get("ip")
    else:
        up, address = name == "lan", iface.get("ipaddr")
    addresses = [{"address": address.split("/")[0], "mask": int(address.split("/")[1]) if "/" in address else 32}] if up and address else []
    return [0, {"up": up, "pending": wireguard and state == "connecting", "available": True, "ipv4-address": addresses}]


def call(router, params):
    sid, obj, method = params[0], params[1], params[2]
    args = params[3] if len(params) > 3 and isinstance(params[3], dict) else {}
    if (obj, method) == ("session", "login"):
        outcome = router.sign_in(lambda pw: args.get("username") == "root" and args.get("password") == pw)
        if outcome != "ok":
            return [PERMISSION_DENIED]
        return [0, {"ubus_rpc_session": router.new_session(), "timeout": router.session_seconds, "data": {"username": "root"}}]
    if (obj, method) == ("session", "access") and sid == NO_SESSION:
        return [0, {"access": False}]
    if not router.session_valid(sid):
        return "denied"
    with router.lock:
        if not hasattr(router, "openwrt_uci"):
            router.openwrt_uci = Uci(router)
        if obj == "session" and method == "access":
            return [0, {"access": True}]
        if obj == "uci":
            return uci(router, sid, method, args)
        if obj == "iwinfo" and method == "scan":
            return scan(router, args.get("device"))
        if obj == "network.interface":
            return interface(router, method, args.get("interface"))
        if (obj, method) == ("file", "read"):
            return [0, {"data": runtime(router)}] if args.get("path") == RUNTIME else [NOT_FOUND]
        if (obj, method) == ("file", "exec"):
            if args.get("command") != "/etc/init.d/travelmate" or args.get("params") not in (["restart"], ["start"]):
                return [PERMISSION_DENIED]
            restart_travelmate(router)
            return [0, {"code": 0}]
    return None


def handle(router, method, path, headers, body):
    if method != "POST" or path.split("?")[0] != "/ubus":
        return 404, {"Content-Type": "text/plain"}, b"not found"
    try:
        request = json.loads(body or b"{}")
    except ValueError:
        return 400, {"Content-Type": "text/plain"}, b"bad JSON"
    params = request.get("params")
    if request.get("method") != "call" or not isinstance(params, list) or len(params) < 3:
        reply = {"error": {"code": -32601, "message": "Method not found"}}
    else:
        result = call(router, params)
        if result == "denied":
            reply = {"error": {"code": -32002, "message": "Access denied"}}
        elif result is None:
            reply = {"error": {"code": -32601, "message": "Method not found"}}
        else:
            reply = {"result": result}
    reply = {"jsonrpc": "2.0", "id": request.get("id", 0), **reply}
    return 200, {"Content-Type": "application/json"}, json.dumps(reply).encode()
