"""The ASUS kind of the stand-in router (stubs/router/router.py): a stand-in for testing, not a router.

It answers the ASUS web interface over the shared state: POST /login.cgi checks login_authorization
(base64 of "admin:password") and hands out an asus_token (also as a cookie); POST /appGet.cgi answers
nvram_get(name) hooks; POST /applyapp.cgi with action_mode=apply runs rc_service (restart_wlcscan
starts a site survey, restart_all takes the wlc_* upstream and restarts: the next few requests get no
answer and the sessions are gone, restart_wireless with an empty wlc_ssid forgets the upstream);
GET /apscan.asp lists the survey. The router keeps one upstream network. After two wrong passwords
it demands a captcha (error 10), which nothing here can answer; a lockout answers error 7. A missing
or dead token gets error 2, or the sign-in page for a page.
"""
import base64, json, re, threading
from urllib.parse import parse_qs, quote

USERNAME = "admin"
RESTART_SILENT_REQUESTS = 3
STATES = {"idle": 3, "connecting": 1, "connected": 2, "failed": 3}

_lock = threading.Lock()
_state = {"silent": 0, "scan": 0, "sw_mode": "1"}    # scan: 0 idle, 1 scanning, 3 finished


def reply(data, status=200, headers=None):
    return status, dict({"Content-Type": "application/json"}, **(headers or {})), json.dumps(data).encode()


def form(body):
    return {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}


def login(router, fields):
    try:
        user, _, given = base64.b64decode(fields.get("login_authorization", "")).decode().partition(":")
    except ValueError:
        user, given = "", None
    if router.is_locked():
        return reply({"error_status": "7", "remaining_lock_time": str(int(router.lock_seconds))})
    with router.lock:
        captcha = router.failures >= 2
    if captcha:
        return reply({"error_status": "10"})
    outcome = router.sign_in(lambda pw: user == USERNAME and given == pw)
    if outcome != "ok":
        return reply({"error_status": "7" if outcome == "locked" else "3"})
    token = router.new_session()
    return reply({"asus_token": token}, headers={"Set-Cookie": f"asus_token={token}; HttpOnly;"})


def nvram(router, names):
    saved = next(iter(router.get_config("saved").items()), ("", None))
    up = router.poll_uplink() if any(n in ("wlc_state", "wlc_sbstate", "wan0_ipaddr") for n in names) else {}
    state = up.get("state", "idle")
    # The reason a stopped client stopped: 3 by hand, 1 no signal, 2 the key was refused.
    reason = "0" if state in ("connecting", "connected") else "3" if state == "idle" else "1" if router.in_range(up["ssid"]) is None else "2"
    values = {
        "wlc_ssid": saved[0], "wlc_wpa_psk": saved[1] or "", "sw_mode": _state["sw_mode"],
        "wlc_state": str(STATES[state]),
        "wlc_sbstate": reason,
        "wan0_ipaddr": (up.get("ip") or "0.0.0.0").split("/")[0],
        "wlc_scan_state": str(_state["scan"]),
    }
    if _state["scan"] == 1:
        _state["scan"] = 3    # the survey ends after one look
    return {n: values.get(n, "") for n in names}


def apply(router, fields):
    service = fields.get("rc_service", "")
    if service == "restart_wlcscan":
        _state["scan"] = 1
    elif service == "restart_all" and "wlc_ssid" in fields:
        _state["sw_mode"] = fields.get("sw_mode", _state["sw_mode"])
        with router.lock:
            router.saved.clear()
            router.sessions.clear()
        router.connect(fields["wlc_ssid"], fields.get("wlc_wpa_psk") or None)
        _state["silent"] = RESTART_SILENT_REQUESTS
    elif "wlc_ssid" in fields and fields["wlc_ssid"] == "":
        with router.lock:
            router.saved.clear()
            router.uplink = {"state": "idle", "ssid": None, "key": None, "polls": 0}
    return reply({"modify": "1", "run_service": service})


def apscan(router):
    rows = []
    for i, n in enumerate(router.scan()):
        five = str(n.get("band", "")).upper().startswith("5")
        auth, enc = ("Open System", "NONE") if n.get("key") is None else ("WPA2-Personal", "AES")
        percent = max(0, min(100, (n.get("signal", -100) + 100) * 2))
        rows.append(["5G" if five else "2G", quote(n["ssid"]), "36" if five else "6", auth, enc, str(percent),
                     f"02:00:00:00:00:{i:02X}", "0"])
    text = f"wlc_scan_state = '{_state['scan']}';\naplist = [{json.dumps(rows)}][0];\n"
    return 200, {"Content-Type": "application/javascript"}, text.encode()


def handle(router, method, path, headers, body):
    """Returns (status, headers, body), or None while the router restarts and answers nothing."""
    path = path.split("?")[0]
    with _lock:
        if _state["silent"] > 0:
            _state["silent"] -= 1
            return None
        if path == "/Main_Login.asp":
            return 200, {"Content-Type": "text/html"}, b"<html><title>ASUS Login</title></html>"
        if path == "/login.cgi" and method == "POST":
            return login(router, form(body))
        token = re.search(r"asus_token=([^;\s]+)", headers.get("Cookie", ""))
        signed_in = token is not None and router.session_valid(token.group(1))
        if path == "/apscan.asp":
            if not signed_in:
                return 200, {"Content-Type": "text/html"}, b"<script>top.location.href='/Main_Login.asp';</script>"
            return apscan(router)
        if path in ("/appGet.cgi", "/applyapp.cgi") and method == "POST":
            if not signed_in:
                return reply({"error_status": "2"})
            fields = form(body)
            if path == "/applyapp.cgi":
                return apply(router, fields) if fields.get("action_mode") == "apply" else reply({"modify": "0"})
            return reply(nvram(router, re.findall(r"nvram_get\(([^)]*)\)", fields.get("hook", ""))))
        return 404, {"Content-Type": "text/plain"}, b"not found"
