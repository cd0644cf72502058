#!/usr/bin/env python3
"""Stand-in for the counter and usage server (compteur.example), as called by bureau/Compteur.kt
(GET /l launches, GET /dl update downloads), bureau/Usage.kt (POST /u usage lots, POST /e game
records). Crash reports (bureau/Diagnostic.kt) go to another host and only with the publisher's key,
which is not shipped: nothing comes from them, and their address has no setting.

Records every request it receives, one JSON line each, appended to FILE and printed:
  {"quand","methode","chemin","requete":{query},"agent","corps":<JSON body or text>}
A POST whose JSON body does not parse gets 400 (and is recorded with "erreur"); all else 200.

Start:  python3 stubs/compteur.py 18904 received.jsonl     then   ECHECS_COMPTEUR=http://127.0.0.1:18904
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Gestion(BaseHTTPRequestHandler):
    def noter(self, corps):
        u = urlparse(self.path)
        ligne = {"quand": int(time.time()), "methode": self.command, "chemin": u.path,
                 "requete": {k: v[-1] for k, v in parse_qs(u.query).items()},
                 "agent": self.headers.get("User-Agent", "")}
        code = 200
        if self.command == "POST":
            texte = corps.decode("utf-8", "replace")
            try:
                ligne["corps"] = json.loads(texte) if "json" in self.headers.get("Content-Type", "") else texte
            except ValueError as e:
                ligne["corps"], ligne["erreur"], code = texte, str(e), 400
        s = json.dumps(ligne, ensure_ascii=False)
        with open(sys.argv[2], "a", encoding="utf-8") as f:
            f.write(s + "\n")
        print(s, flush=True)
        b = b'{"ok":true}' if code == 200 else b'{"ok":false}'
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        self.noter(b"")

    def do_POST(self):
        self.noter(self.rfile.read(int(self.headers.get("Content-Length", 0))))


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: compteur.py PORT FILE")
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Gestion).serve_forever()
