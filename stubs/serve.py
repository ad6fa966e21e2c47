# Shared plumbing for the three stand-ins in this folder (openai.py, maya.py, news.py):
# parse --port, bind 127.0.0.1, print "listening on PORT" once ready, serve threads until killed.
import argparse
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def args(description, *extra):
    """extra: (flag, help) pairs of required string options, e.g. ("--key", "accepted API key")."""
    p = argparse.ArgumentParser(description=description)
    p.add_argument("--port", type=int, default=0, help="port on 127.0.0.1, 0 = any free port")
    for flag, help_text in extra:
        p.add_argument(flag, required=True, help=help_text)
    return p.parse_args()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        self.raw()  # an unread request body would spoil the next request on a kept-alive connection
        data = (json.dumps(body, ensure_ascii=False) if not isinstance(body, str) else body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parse_request(self):  # one handler serves every request of a kept-alive connection
        self._raw = None
        return super().parse_request()

    def raw(self):
        """The request body, read once."""
        if self._raw is None:
            self._raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return self._raw

    def body_json(self):
        """The request body as JSON, or None when it is missing or not JSON."""
        try:
            return json.loads(self.raw().decode("utf-8"))
        except ValueError:
            return None

    def bearer(self):
        h = self.headers.get("Authorization")
        return h[7:].strip() if h and h.lower().startswith("bearer ") else None

    def log_message(self, fmt, *a):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % a))


def run(handler_cls, port):
    srv = ThreadingHTTPServer(("127.0.0.1", port), handler_cls)
    srv.daemon_threads = True
    print("listening on %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
