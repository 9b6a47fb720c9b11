"""The GL.iNet kind of the stand-in router (stubs/router/router.py): a stand-in for testing, not a router.

It answers firmware 4's JSON-RPC on POST /rpc over the shared state: `challenge` hands out the salt
and a nonce, `login` checks md5("root:" + md5-crypt(password, salt) + ":" + nonce) and opens a session,
and `call` [sid, service, procedure, payload] runs the repeater, vpn-client, dns and wifi procedures
that RouterSync calls. A dead session or a refused sign-in gets error -32000 "Access denied".
"""
import hashlib, json, secrets, threading, time

ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
SALT = "".join(secrets.choice(ITOA64) for _ in range(8))
NONCE_SECONDS = 1.0
STATES = {"idle": 0, "connecting": 1, "connected": 2, "failed": 3}
GETS = {"dns.get_config": "dns", "wifi.get_config": "wifi", "wifi.get_mlo_config": "mlo"}
SETS = {"dns.set_config": "dns", "wifi.set_config": "wifi", "wifi.set_mlo_config": "mlo"}

_nonces, _lock = {}, threading.Lock()   # nonce -> expiry


def md5_crypt(password, salt):
    """The "$1$" Unix password hash (MD5-crypt) of password with salt."""
    pw, salt = password.encode(), salt.encode()[:8]
    alt = hashlib.md5(pw + salt + pw).digest()
    ctx = pw + b"$1$" + salt + (alt * (len(pw) // 16 + 1))[:len(pw)]
    i = len(pw)
    while i:
        ctx += b"\0" if i & 1 else pw[:1]
        i >>= 1
    final = hashlib.md5(ctx).digest()
    for i in range(1000):
        c = (pw if i & 1 else final) + (salt if i % 3 else b"") + (pw if i % 7 else b"") + (final if i & 1 else pw)
        final = hashlib.md5(c).digest()
    out = ""
    for a, b, c in ((0, 6, 12), (1, 7, 13), (2, 8, 14), (3, 9, 15), (4, 10, 5), (None, None, 11)):
        v = (final[a] << 16 if a is not None else 0) | (final[b] << 8 if b is not None else 0) | final[c]
        for _ in range(4 if a is not None else 2):
            out += ITOA64[v & 63]
            v >>= 6
    return f"$1${salt.decode()}${out}"


def login_hash(username, password, nonce):
    return hashlib.md5(f"{username}:{md5_crypt(password, SALT)}:{nonce}".encode()).hexdigest()


def take_nonces():
    """The nonces still live; each one serves one login."""
    with _lock:
        now = time.monotonic()
        live = [n for n, expiry in _nonces.items() if expiry >= now]
        _nonces.clear()
        return live


def denied(message="Access denied"):
    return {"error": {"code": -32000, "message": message}}


def challenge(router, params):
    nonce = secrets.token_hex(16)
    with _lock:
        _nonces[nonce] = time.monotonic() + NONCE_SECONDS
    return {"result": {"alg": 1, "salt": SALT, "nonce": nonce, "hash-method": "md5"}}


def login(router, params):
    params = params if isinstance(params, dict) else {}
    username, given = params.get("username"), params.get("hash")
    nonces = take_nonces()
    outcome = router.sign_in(lambda pw: username == "root" and any(given == login_hash(username, pw, n) for n in nonces))
    if outcome == "locked":
        return denied("Access denied: sign-in locked after too many wrong passwords")
    if outcome == "wrong":
        return denied()
    return {"result": {"sid": router.new_session(), "username": username}}


def vpn_status(router):
    state = router.poll_vpn()
    vpn = router.get_config("vpn")
    return {"status_list": [{
        "tunnel_id": 2001, "name": vpn["name"], "enabled": vpn["enabled"],
        "status": {"off": 0, "connected": 1, "connecting": 2}[state],
        "ipv4": vpn["address"] if state == "connected" else "",
    }]}


def repeater_status(router):
    up = router.poll_uplink()
    status = {"state": STATES[up["state"]], "ssid": up["ssid"] or ""}
    if up["state"] == "connected":
        status.update(signal=up["signal"], band=up["band"], ipv4={"ip": up["ip"], "gateway": up["gateway"]})
    return status


def call(router, params):
    if not isinstance(params, list) or len(params) < 3 or not router.session_valid(params[0]):
        return denied()
    service, procedure = params[1], params[2]
    payload = params[3] if len(params) > 3 and isinstance(params[3], dict) else {}
    name = f"{service}.{procedure}"
    if name == "repeater.get_status":
        return {"result": repeater_status(router)}
    if name == "repeater.scan":
        return {"result": {"res": [
            {"ssid": n["ssid"], "signal": n["signal"], "band": n["band"], "saved": n["saved"],
             "encryption": {"enabled": n.get("key") is not None}} for n in router.scan()]}}
    if name == "repeater.get_saved_ap_list":
        return {"result": {"res": [{"ssid": s, "key": k or ""} for s, k in router.get_config("saved").items()]}}
    if name == "repeater.connect":
        router.connect(payload.get("ssid", ""), payload.get("key"), payload.get("remember", True), payload.get("clone_mac"))
        return {"result": None}
    if name == "repeater.remove_saved_ap":
        router.forget(payload.get("ssid"))
        return {"result": None}
    if name == "vpn-client.get_status":
        return {"result": vpn_status(router)}
    if name == "vpn-client.set_tunnel":
        if isinstance(payload.get("enabled"), bool):
            router.set_vpn(payload["enabled"])
        return {"result": {"tunnel_id": 2001}}
    if name in GETS:
        return {"result": router.get_config(GETS[name])}
    if name in SETS:
        router.set_config(SETS[name], payload)
        return {"result": None}
    return {"error": {"code": -32601, "message": "Method not found"}}


METHODS = {"challenge": challenge, "login": login, "call": call}


def handle(router, method, path, headers, body):
    if method != "POST" or path.split("?")[0] != "/rpc":
        return 404, {"Content-Type": "text/plain"}, b"not found"
    try:
        request = json.loads(body or b"{}")
    except ValueError:
        return 400, {"Content-Type": "text/plain"}, b"bad JSON"
    run = METHODS.get(request.get("method"))
    reply = run(router, request.get("params") or {}) if run else {"error": {"code": -32601, "message": "Method not found"}}
    reply = {"jsonrpc": "2.0", "id": request.get("id", 0), **reply}
    return 200, {"Content-Type": "application/json"}, json.dumps(reply).encode()
