#!/usr/bin/env python3
"""Stand-in for a new device's configuration web page (not its firmware).

Serves R.string.connectionURL (http://127.0.0.1:8089/config?) on this machine: it answers every GET
with 200 and records the query it was sent (ssid, passwd, engName, devpwd), one line each, in the
file given as the first argument (default: stubs/config_requests.log) and on standard output.
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit

LOG = sys.argv[1] if len(sys.argv) > 1 else "stubs/config_requests.log"


class ConfigPage(BaseHTTPRequestHandler):
    def do_GET(self):
        query = urlsplit(self.path).query
        with open(LOG, "a") as log:
            log.write(query + "\n")
        print("configuration received:", query, flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(b"OK")


HTTPServer(("127.0.0.1", 8089), ConfigPage).serve_forever()
