#!/usr/bin/env python3
"""Stand-in for the update server (maj.editeur.example), as read by bureau/MiseAJour.kt.

  GET /echecs/derniere.json   the manifest: {"code","version","notes","notes_en","jar","taille","sha256"}
  GET /echecs/<file>          a file of the served folder (the new jar)
Two ways to start it:
  python3 stubs/maj.py 18903 FOLDER
      serves FOLDER as /echecs/ (FOLDER/derniere.json written by hand, read again on every request);
  python3 stubs/maj.py 18903 FOLDER CODE VERSION NOTES [NOTES_EN] JAR
      builds derniere.json from the arguments: "jar" is this server's address of JAR (a file of
      FOLDER), "taille" and "sha256" its real size and hash.
Then   ECHECS_MISE_A_JOUR=http://127.0.0.1:18903
MiseAJour offers the update when "code" is above the installed code (71).
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DOSSIER = sys.argv[2] if len(sys.argv) > 2 else "."


def manifeste(hote):
    a = sys.argv[3:]
    if not a:
        return None
    jar = os.path.join(DOSSIER, a[-1])
    octets = open(jar, "rb").read()
    m = {"code": int(a[0]), "version": a[1], "notes": a[2], "jar": f"http://{hote}/echecs/{os.path.basename(jar)}",
         "taille": len(octets), "sha256": hashlib.sha256(octets).hexdigest()}
    if len(a) > 4:
        m["notes_en"] = a[3]
    return json.dumps(m, ensure_ascii=False).encode()


class Gestion(BaseHTTPRequestHandler):
    def do_GET(self):
        nom = self.path.split("?")[0]
        corps, type_ = None, "application/octet-stream"
        if nom == "/echecs/derniere.json":
            corps, type_ = manifeste(self.headers.get("Host", "127.0.0.1")), "application/json; charset=utf-8"
        if corps is None and nom.startswith("/echecs/") and "/" not in nom[8:] and nom[8:] not in ("", ".", ".."):
            f = os.path.join(DOSSIER, nom[8:])
            if os.path.isfile(f):
                corps = open(f, "rb").read()
        if corps is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            return self.end_headers()
        self.send_response(200)
        self.send_header("Content-Type", type_)
        self.send_header("Content-Length", str(len(corps)))
        self.end_headers()
        self.wfile.write(corps)


if __name__ == "__main__":
    if len(sys.argv) not in (3, 7, 8):
        sys.exit("usage: maj.py PORT FOLDER [CODE VERSION NOTES [NOTES_EN] JAR]")
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Gestion).serve_forever()
