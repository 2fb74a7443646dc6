#!/usr/bin/env python3
"""Stand-in for the crash-report server that CrashReporter uploads to, which can't be had here.

python3 stubs/report_server.py PORT listens on 127.0.0.1. A POST to /api/app/crash-report whose
body is a JSON object with "kind" and "error" is printed on stdout as one JSON line and answered
204; any other body gets 400."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH = "/api/app/crash-report"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            report = json.loads(body)
        except ValueError:
            report = None
        if self.path != PATH:
            self.send_response(404)
        elif isinstance(report, dict) and "kind" in report and "error" in report:
            print(json.dumps(report, ensure_ascii=False), flush=True)
            self.send_response(204)
        else:
            self.send_response(400)
        self.end_headers()

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
