#!/usr/bin/env python3
"""A stand-in for RouterSync's own site, for trying the update check: not the site.

    python3 stubs/site/site.py --port PORT [--feed FILE]

It serves HTTP on 127.0.0.1:PORT and answers GET /update/windows.json with the bytes of FILE
(default: windows.json beside this file), read again on every request, so a changed file is the
next answer; every other path is 404. Start the program with -Droutersync.site=http://127.0.0.1:PORT
to point its update check here.
"""
import argparse, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FEED_PATH = "/update/windows.json"


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--feed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "windows.json"))
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] != FEED_PATH:
                self.send_error(404)
                return
            try:
                with open(args.feed, "rb") as f:
                    body = f.read()
            except OSError:
                self.send_error(404)
                return
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *_):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stand-in site on 127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
