#!/usr/bin/env python3
"""A stand-in for Google's sign-in and Drive, for testing RouterSync's Drive sync: not Google.

    python3 stubs/google/google.py --port PORT

It serves HTTP on 127.0.0.1:PORT and plays, for one account, the parts RouterSync calls:
- the consent page, GET /o/oauth2/v2/auth: it approves at once and redirects to the loopback
  redirect_uri with a code and the state it was given;
- the token endpoint, POST /token: a code with its PKCE verifier (S256) and the same redirect_uri,
  or a refresh token, gives an access token (an hour); an unknown or revoked one answers
  invalid_grant. POST /revoke?token=T revokes a refresh token and the access tokens it gave;
- Drive v3 in appDataFolder, with a valid Bearer token (else 401): GET /drive/v3/files (list, q=name = '...'),
  GET /drive/v3/files/ID?alt=media (download), POST /upload/drive/v3/files?uploadType=multipart
  (create) and POST /upload/drive/v3/files/ID?uploadType=media with X-HTTP-Method-Override: PATCH
  (replace the content). It keeps the files it is sent while it runs.
Point RouterSync at it with -Droutersync.google=http://127.0.0.1:PORT (see the README).
"""
import argparse, base64, hashlib, json, re, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

lock = threading.Lock()
codes = {}      # code -> (redirect_uri, challenge)
refresh = {}    # refresh token -> revoked?
access = {}     # access token -> (refresh token, expiry)
files = {}      # id -> {"name", "space", "content"}


def grant(refresh_token, with_refresh):
    token = secrets.token_urlsafe(24)
    access[token] = (refresh_token, time.time() + 3600)
    answer = {"access_token": token, "expires_in": 3600, "token_type": "Bearer",
              "scope": "https://www.googleapis.com/auth/drive.appdata"}
    if with_refresh:
        answer["refresh_token"] = refresh_token
    return 200, answer


def token(form):
    kind = form.get("grant_type")
    if kind == "authorization_code":
        redirect, challenge = codes.pop(form.get("code"), (None, None))
        verifier = form.get("code_verifier", "")
        digest = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).rstrip(b"=").decode()
        if redirect is None or redirect != form.get("redirect_uri") or digest != challenge:
            return 400, {"error": "invalid_grant", "error_description": "Bad code, verifier or redirect_uri."}
        new = secrets.token_urlsafe(32)
        refresh[new] = False
        return grant(new, True)
    if kind == "refresh_token":
        old = form.get("refresh_token")
        if refresh.get(old, True):
            return 400, {"error": "invalid_grant", "error_description": "Token has been expired or revoked."}
        return grant(old, False)
    return 400, {"error": "unsupported_grant_type"}


def signed_in(headers):
    t = (headers.get("Authorization") or "").removeprefix("Bearer ")
    owner, expiry = access.get(t, (None, 0))
    return owner is not None and not refresh.get(owner, True) and time.time() < expiry


def create(headers, body):
    """A multipart/related upload: the metadata part, then the content part."""
    boundary = re.search(r"boundary=([^;]+)", headers.get("Content-Type", ""))
    if not boundary:
        return 400, {"error": {"message": "No boundary"}}
    parts = [p.split(b"\r\n\r\n", 1)[1].removesuffix(b"\r\n")
             for p in body.split(b"--" + boundary.group(1).encode())[1:-1]]
    meta = json.loads(parts[0])
    space = "appDataFolder" if "appDataFolder" in meta.get("parents", []) else "drive"
    fid = secrets.token_hex(8)
    files[fid] = {"name": meta.get("name"), "space": space, "content": parts[1] if len(parts) > 1 else b""}
    return 200, {"id": fid}


def drive(method, path, query, headers, body):
    if not signed_in(headers):
        return 401, {"error": {"code": 401, "message": "Invalid Credentials"}}
    m = re.fullmatch(r"/(upload/)?drive/v3/files(?:/([\w-]+))?", path)
    if not m:
        return 404, {"error": {"message": "Not found"}}
    upload, fid = m.groups()
    if method == "POST" and headers.get("X-HTTP-Method-Override"):
        method = headers["X-HTTP-Method-Override"]
    if method == "GET" and not upload and fid is None:
        name = re.fullmatch(r"\s*name\s*=\s*'(.*)'\s*", query.get("q", ""))
        spaces = query.get("spaces", "drive").split(",")
        found = [{"id": i} for i, f in files.items() if f["space"] in spaces and (not name or f["name"] == name.group(1))]
        return 200, {"files": found[: int(query.get("pageSize", 100))]}
    if method == "POST" and upload and fid is None and query.get("uploadType") == "multipart":
        return create(headers, body)
    if fid not in files:
        return 404, {"error": {"message": f"File not found: {fid}"}}
    if method == "GET" and query.get("alt") == "media":
        return 200, files[fid]["content"]
    if method == "PATCH" and upload and query.get("uploadType") == "media":
        files[fid]["content"] = body
        return 200, {"id": fid, "name": files[fid]["name"]}
    return 400, {"error": {"message": "Not played by the stand-in"}}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with lock:
            if url.path == "/o/oauth2/v2/auth":
                code = secrets.token_urlsafe(16)
                codes[code] = (query.get("redirect_uri"), query.get("code_challenge"))
                target = query.get("redirect_uri", "") + "?" + urlencode({"code": code, "state": query.get("state", "")})
                return self.send(302, b"", {"Location": target})
            if url.path == "/token" and self.command == "POST":
                status, answer = token({k: v[0] for k, v in parse_qs(body.decode()).items()})
            elif url.path == "/revoke" and self.command == "POST":
                known = query.get("token") in refresh
                status, answer = (200, {}) if known else (400, {"error": "invalid_token"})
                if known:
                    refresh[query["token"]] = True
            else:
                status, answer = drive(self.command, url.path, query, self.headers, body)
        data = answer if isinstance(answer, bytes) else json.dumps(answer).encode()
        self.send(status, data, {"Content-Type": "application/octet-stream" if isinstance(answer, bytes) else "application/json"})

    def send(self, status, data, headers):
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer

    def log_message(self, *args):
        pass


def main():
    p = argparse.ArgumentParser(description="A stand-in for Google's sign-in and Drive, for testing (not Google).")
    p.add_argument("--port", type=int, required=True)
    server = ThreadingHTTPServer(("127.0.0.1", p.parse_args().port), Handler)
    print(f"Google stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
