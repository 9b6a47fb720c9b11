#!/usr/bin/env python3
"""A stand-in travel router for testing RouterSync's drivers: not a router, and it commands nothing.

    python3 stubs/router/router.py --kind glinet|openwrt|asus --port PORT [--password PW] [--networks FILE]

It serves HTTP on 127.0.0.1:PORT and plays one router of the chosen kind over the state below, which
all kinds share: the admin password, the networks in range (read from --networks), the saved list, the
uplink, a VPN tunnel, Wi-Fi/MLO/DNS configs and sign-in sessions. The module of the kind (glinet.py,
openwrt.py, asus.py beside this file) speaks its protocol: handle(router, method, path, headers, body)
-> (status, headers_dict, body_bytes), or None to leave the request unanswered.
"""
import argparse, copy, importlib, json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


class Router:
    """The state a router of any kind keeps. Every method takes the lock itself."""

    def __init__(self, password, networks, session_seconds=300.0, connect_polls=2, lock_after=5, lock_seconds=60.0):
        self.lock = threading.RLock()
        self.password = password
        self.networks = networks            # in range: {"ssid", "key" (None when open), "signal", "band"}
        self.saved = {}                     # ssid -> key, in the order saved
        self.uplink = {"state": "idle", "ssid": None, "key": None, "polls": 0}
        self.cloned_mac = None
        self.connect_polls = connect_polls
        self.vpn = {"name": "Stand-in VPN", "enabled": False, "polls": 0, "address": "10.64.0.2"}
        self.wifi = {"res": [
            {"device": "radio0", "band": "2g", "channel": 6, "ifaces": [
                {"name": "wifi2g", "ssid": "Stand-in", "enabled": True},
                {"name": "guest2g", "ssid": "Stand-in-Guest", "enabled": False}]},
            {"device": "radio1", "band": "5g", "channel": 36, "ifaces": [
                {"name": "wifi5g", "ssid": "Stand-in-5G", "enabled": True}]}]}
        self.mlo = {"res": {"ifaces": [{"name": "mld0", "ssid": "Stand-in-MLO", "enabled": True}]}}
        self.dns = {"mode": "auto", "override_vpn": True, "rebind_protection": True, "force_dns": False}
        self.session_seconds = session_seconds
        self.sessions = {}                  # id -> expiry (time.monotonic())
        self.lock_after, self.lock_seconds = lock_after, lock_seconds
        self.failures, self.locked_until = 0, 0.0

    # ---- sign-in ----

    def sign_in(self, matches):
        """matches(password) -> bool. Returns "ok", "wrong" or "locked"; lock_after wrong tries in a row lock."""
        with self.lock:
            if time.monotonic() < self.locked_until:
                return "locked"
            if matches(self.password):
                self.failures = 0
                return "ok"
            self.failures += 1
            if self.failures >= self.lock_after:
                self.failures, self.locked_until = 0, time.monotonic() + self.lock_seconds
            return "wrong"

    def is_locked(self):
        with self.lock:
            return time.monotonic() < self.locked_until

    def new_session(self):
        with self.lock:
            sid = secrets.token_hex(16)
            self.sessions[sid] = time.monotonic() + self.session_seconds
            return sid

    def session_valid(self, sid):
        """True for a live session, whose idle time starts again."""
        with self.lock:
            now = time.monotonic()
            if sid not in self.sessions or self.sessions[sid] < now:
                self.sessions.pop(sid, None)
                return False
            self.sessions[sid] = now + self.session_seconds
            return True

    # ---- uplink ----

    def scan(self):
        with self.lock:
            return [dict(n, saved=n["ssid"] in self.saved) for n in self.networks]

    def in_range(self, ssid):
        return next((n for n in self.networks if n["ssid"] == ssid), None)

    def connect(self, ssid, key, remember=True, cloned_mac=None):
        """Starts joining ssid; a key of None takes the saved one. Status polls tell how it ends."""
        with self.lock:
            if key is None:
                key = self.saved.get(ssid)
            if remember:
                self.saved[ssid] = key
            self.cloned_mac = cloned_mac
            self.uplink = {"state": "connecting", "ssid": ssid, "key": key, "polls": self.connect_polls}

    def poll_uplink(self):
        """One status poll: a join ends after connect_polls polls, connected when the network is in
        range and the key fits (or it is open), else failed. Returns a copy of the uplink with the
        network's signal and band when connected."""
        with self.lock:
            up = self.uplink
            if up["state"] == "connecting":
                if up["polls"] > 0:
                    up["polls"] -= 1
                else:
                    net = self.in_range(up["ssid"])
                    fits = net is not None and (net.get("key") is None or net.get("key") == up["key"])
                    up["state"] = "connected" if fits else "failed"
            status = dict(up)
            net = self.in_range(up["ssid"]) if up["state"] == "connected" else None
            if net:
                status.update(signal=net.get("signal"), band=net.get("band"), ip="10.20.0.37/22", gateway="10.20.0.1")
            return status

    def forget(self, ssid):
        with self.lock:
            self.saved.pop(ssid, None)

    # ---- VPN ----

    def set_vpn(self, on):
        with self.lock:
            self.vpn["enabled"] = on
            self.vpn["polls"] = 1 if on else 0

    def poll_vpn(self):
        """One status read: "off", "connecting" for a poll after switching on, then "connected"."""
        with self.lock:
            if not self.vpn["enabled"]:
                return "off"
            if self.vpn["polls"] > 0:
                self.vpn["polls"] -= 1
                return "connecting"
            return "connected"

    # ---- configs ----

    def get_config(self, name):
        with self.lock:
            return copy.deepcopy(getattr(self, name))

    def set_config(self, name, value):
        with self.lock:
            setattr(self, name, copy.deepcopy(value))


def serve(kind, port, router):
    module = importlib.import_module(kind)

    class Handler(BaseHTTPRequestHandler):
        def answer(self):
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length) if length else b""
            answer = module.handle(router, self.command, self.path, dict(self.headers), body)
            if answer is None:          # the kind leaves it unanswered, as a restarting router does
                self.close_connection = True
                return
            status, headers, data = answer
            self.send_response(status)
            for name, value in headers.items():
                self.send_header(name, value)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = answer

        def log_message(self, *args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"{kind} stand-in router on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()


def main():
    p = argparse.ArgumentParser(description="A stand-in travel router for testing (not a router).")
    p.add_argument("--kind", required=True, choices=["glinet", "openwrt", "asus"])
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--password", default="admin")
    p.add_argument("--networks", default=os.path.join(HERE, "networks.json"))
    p.add_argument("--session-seconds", type=float, default=300.0, help="idle time before a session expires")
    a = p.parse_args()
    with open(a.networks, encoding="utf-8") as f:
        networks = json.load(f)
    sys.path.insert(0, HERE)
    serve(a.kind, a.port, Router(a.password, networks, session_seconds=a.session_seconds))


if __name__ == "__main__":
    main()
