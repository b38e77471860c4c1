#!/usr/bin/env python3
"""Stand-in release feed for CallVault's update check (UpdateManager.checkForUpdate).

Not the real release service: a small HTTP server on loopback (127.0.0.1) that serves one
"latest release" JSON document, which a test or run fills itself:

  PUT  /latest   body = JSON such as {"tag_name": "v2.6.0"}; stored and answered 204
  GET  /latest   the stored JSON (200), or 404 while nothing was put
  DELETE /latest forgets it (204)

Usage: python3 stubs/release_feed.py [--port N]   (port 0, the default, picks a free one)
It prints "release feed on http://127.0.0.1:PORT/latest" once listening, then serves until
killed. Point the app's release-feed setting (AppPreferences.updateFeedUrl) at that address.
"""
import argparse
import http.server
import sys
import threading

_lock = threading.Lock()
_latest = None


class Handler(http.server.BaseHTTPRequestHandler):
    def _reply(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body:
            self.wfile.write(body)

    def do_GET(self):
        if self.path != "/latest":
            return self._reply(404)
        with _lock:
            body = _latest
        self._reply(200, body) if body is not None else self._reply(404)

    def do_PUT(self):
        global _latest
        if self.path != "/latest":
            return self._reply(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        with _lock:
            _latest = body
        self._reply(204)

    def do_DELETE(self):
        global _latest
        with _lock:
            _latest = None
        self._reply(204)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Stand-in release feed on loopback")
    parser.add_argument("--port", type=int, default=0)
    port = parser.parse_args().port
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("release feed on http://127.0.0.1:%d/latest" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
