#!/usr/bin/env python3
"""Stand-in for a Consul agent, for the tests and the example start: not Consul itself.

It serves only the KV calls that ConsulCenterConfigurationSource makes through consul-api's
ConsulClient, on 127.0.0.1 (port 8500, or the first argument), keeping the data in memory:
  GET    /v1/kv/{key}                    the entry of that key
  GET    /v1/kv/{prefix}?recurse         every entry under the prefix
  GET    /v1/kv/{prefix}?keys&separator= the keys under the prefix, cut after the next separator
  PUT    /v1/kv/{key}                    stores the request body
  DELETE /v1/kv/{key}                    removes the key
As Consul does, it answers 404 where nothing matches and sends values base64-encoded.
"""
import base64
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

store = {}  # key -> (value bytes, create index, modify index)
lock = threading.Lock()
last_index = 0


class KVHandler(BaseHTTPRequestHandler):
    def target(self):
        url = urlsplit(self.path)
        if not url.path.startswith("/v1/kv/"):
            return None, {}
        return unquote(url.path[len("/v1/kv/"):]), parse_qs(url.query, keep_blank_values=True)

    def reply(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("X-Consul-Index", str(last_index))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        key, query = self.target()
        if key is None:
            return self.reply(404)
        with lock:
            if "keys" in query:
                separator = query.get("separator", [""])[0]
                found = set()
                for name in store:
                    if name.startswith(key):
                        cut = name.find(separator, len(key)) if separator else -1
                        found.add(name if cut < 0 else name[:cut + len(separator)])
                body = sorted(found)
            else:
                names = [n for n in store if n.startswith(key)] if "recurse" in query else [key] if key in store else []
                body = [entry(n, *store[n]) for n in sorted(names)]
        self.reply(200, body) if body else self.reply(404)

    def do_PUT(self):
        global last_index
        key, _ = self.target()
        if key is None:
            return self.reply(404)
        value = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with lock:
            last_index += 1
            store[key] = (value, store[key][1] if key in store else last_index, last_index)
        self.reply(200, True)

    def do_DELETE(self):
        key, _ = self.target()
        if key is None:
            return self.reply(404)
        with lock:
            store.pop(key, None)
        self.reply(200, True)

    def log_message(self, *args):
        pass


def entry(key, value, create_index, modify_index):
    return {"LockIndex": 0, "Key": key, "Flags": 0,
            "Value": base64.b64encode(value).decode() if value else None,
            "CreateIndex": create_index, "ModifyIndex": modify_index}


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8500
    ThreadingHTTPServer(("127.0.0.1", port), KVHandler).serve_forever()
