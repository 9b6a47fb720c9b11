#!/usr/bin/env python3
"""A stand-in for a hotel's sign-in page (a captive portal), for trying the hotel login: not a hotel.

    python3 stubs/portal/portal.py --port PORT

It serves HTTP on 127.0.0.1:PORT and is meant to be the program's HTTP proxy
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so that every plain-HTTP request the program
makes to the internet, the captive-portal probe among them, comes here. Until someone signs in, such
a request is answered with a 302 to the stand-in's own sign-in page; from then on, with Apple's
success document. Its own pages, asked for directly:

    GET  /login    the sign-in page: a form with one accept button
    POST /login    signs in
    GET  /logout   signs out (POST works too), so the page asks again
"""
import argparse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SUCCESS = b"<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>"
SIGN_IN = b"""<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Hotel Wi-Fi</title></head>
<body><h1>Welcome to the hotel Wi-Fi</h1><p>Accept the terms of use to go online.</p>
<form method="post" action="/login"><button type="submit">Accept and connect</button></form></body></html>"""
SIGNED_IN = b"<!DOCTYPE html><html><body><h1>You're online</h1><p><a href=\"/logout\">Sign out</a></p></body></html>"
SIGNED_OUT = b"<!DOCTYPE html><html><body><h1>Signed out</h1><p><a href=\"/login\">Sign in again</a></p></body></html>"


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    args = parser.parse_args()
    state = {"signed_in": False}

    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, body=b"", content_type="text/html; charset=utf-8", location=None):
            self.send_response(code)
            if location:
                self.send_header("Location", location)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.send_header("Cache-Control", "no-store")
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            # A proxied request names its whole URL; the stand-in's own pages come with a path.
            if self.path.startswith("http://"):
                if state["signed_in"]:
                    self.answer(200, SUCCESS)
                else:
                    self.answer(302, location=f"http://127.0.0.1:{args.port}/login")
                return
            page = self.path.split("?")[0]
            if page == "/login":
                self.answer(200, SIGNED_IN if state["signed_in"] else SIGN_IN)
            elif page == "/logout":
                self.sign_out()
            else:
                self.answer(404, b"not found", "text/plain")

        def do_POST(self):
            self.rfile.read(int(self.headers.get("Content-Length") or 0))
            page = self.path.split("?")[0]
            if page == "/login":
                state["signed_in"] = True
                print("signed in", flush=True)
                self.answer(200, SIGNED_IN)
            elif page == "/logout":
                self.sign_out()
            else:
                self.answer(404, b"not found", "text/plain")

        def sign_out(self):
            state["signed_in"] = False
            print("signed out", flush=True)
            self.answer(200, SIGNED_OUT)

        def log_message(self, *_):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stand-in sign-in page on 127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
