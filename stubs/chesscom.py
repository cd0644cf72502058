#!/usr/bin/env python3
"""Stand-in for the chess.com public API (api.chess.com), as read by bureau/ImportChessCom.kt.

Serves the games found in the PGN files it is given (files, or folders of *.pgn):
  GET /pub/player/<user>/games/archives   -> {"archives": [<month URLs>]}, 404 for a user in no game
  GET /pub/player/<user>/games/<YYYY>/<MM> -> {"games": [...]} in chess.com's fields
A game belongs to the players named in its White/Black tags; its month comes from its
EndDate/UTCDate/Date tag. Results, endings and time class are worked out from the Result,
Termination and TimeControl tags. The files are read again on every request.

Start:  python3 stubs/chesscom.py 18901 my-games/      then   ECHECS_CHESSCOM=http://127.0.0.1:18901
"""
import calendar
import glob
import hashlib
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SOURCES = sys.argv[2:]


def pgn_files():
    for s in SOURCES:
        yield from sorted(glob.glob(os.path.join(s, "*.pgn"))) if os.path.isdir(s) else [s]


def parties():
    """Every game of every file: (tags, movetext)."""
    for f in pgn_files():
        texte = open(f, encoding="utf-8", errors="replace").read().replace("\r", "")
        for bloc in re.split(r"\n\s*\n(?=\[)", texte.strip()):
            tags = dict(re.findall(r'^\[(\w+) "(.*)"\]\s*$', bloc, re.M))
            coups = "\n".join(l for l in bloc.split("\n") if not l.startswith("[")).strip()
            if "White" in tags and "Black" in tags:
                yield tags, coups


def sans(coups):
    """The SAN moves of a movetext (comments, variations, NAGs, numbers and result left out)."""
    t = re.sub(r"\{[^}]*\}|;[^\n]*", " ", coups)
    while re.search(r"\([^()]*\)", t):
        t = re.sub(r"\([^()]*\)", " ", t)
    t = re.sub(r"\$\d+|\d+\.(\.\.)?|1-0|0-1|1/2-1/2|\*", " ", t)
    return t.split()


def fin_du_perdant(term):
    t = term.lower()
    for mot, code in (("checkmate", "checkmated"), ("resign", "resigned"), ("time", "timeout"), ("abandon", "abandoned")):
        if mot in t:
            return code
    return "resigned"


def fin_nulle(term):
    t = term.lower()
    if "insufficient" in t and "time" in t:
        return "timevsinsufficient"
    for mot, code in (("repetition", "repetition"), ("stalemate", "stalemate"), ("insufficient", "insufficient"),
                      ("50", "50move")):
        if mot in t:
            return code
    return "agreed"


def fin_epoch(tags):
    d = tags.get("EndDate") or tags.get("UTCDate") or tags.get("Date") or "1970.01.01"
    h = tags.get("EndTime") or tags.get("UTCTime") or "12:00:00"
    y, m, j = (int(x) if x.isdigit() else 1 for x in (d.split(".") + ["1", "1"])[:3])
    hh, mm, ss = (int(x) if x.isdigit() else 0 for x in (h.split(":") + ["0", "0"])[:3])
    return calendar.timegm((y, m, j, hh, mm, ss))


def cadence(tc):
    if "/" in tc:
        return "daily"
    base, _, inc = tc.partition("+")
    try:
        s = int(base) + 40 * int(inc or 0)
    except ValueError:
        return "rapid"
    return "bullet" if s < 180 else "blitz" if s < 600 else "rapid"


def jeu(tags, coups):
    """One game in chess.com's JSON form."""
    r = tags.get("Result", "*")
    term = tags.get("Termination", "")
    if r == "1-0":
        rw, rb = "win", fin_du_perdant(term)
    elif r == "0-1":
        rw, rb = fin_du_perdant(term), "win"
    else:
        rw = rb = fin_nulle(term)
    fin = fin_epoch(tags)
    ms = sans(coups)
    # chess.com writes black's moves as "1... d5" (it puts a clock comment between the moves).
    texte = " ".join(f"{i // 2 + 1}{'.' if i % 2 == 0 else '...'} {m}" for i, m in enumerate(ms))
    entete = {k: v for k, v in tags.items()}
    entete.setdefault("Site", "Chess.com")
    pgn = "".join(f'[{k} "{v}"]\n' for k, v in entete.items()) + "\n" + texte + " " + r + "\n"
    uid = hashlib.sha1(pgn.encode()).hexdigest()

    def joueur(c, res):
        elo = tags.get(c + "Elo", "")
        return {"rating": int(elo) if elo.isdigit() else 0, "result": res, "username": tags[c]}
    g = {"pgn": pgn, "time_control": tags.get("TimeControl", "600"), "end_time": fin, "rated": True,
         "uuid": uid, "time_class": cadence(tags.get("TimeControl", "600")), "rules": "chess",
         "white": joueur("White", rw), "black": joueur("Black", rb)}
    if tags.get("ECOUrl"):
        g["eco"] = tags["ECOUrl"]
    return g


class Gestion(BaseHTTPRequestHandler):
    def envoyer(self, code, obj):
        b = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        m = re.fullmatch(r"/pub/player/([^/]+)/games/(archives|(\d{4})/(\d{2}))/?", self.path.split("?")[0])
        if not m:
            return self.envoyer(404, {"code": 0, "message": "Data provider not found for key \"%s\"." % self.path})
        nom = m.group(1).lower()
        siens = [jeu(t, c) for t, c in parties() if nom in (t["White"].lower(), t["Black"].lower())]
        if not siens:
            return self.envoyer(404, {"code": 0, "message": "User \"%s\" not found." % nom})
        base = "http://" + self.headers.get("Host", "127.0.0.1")
        mois = lambda g: "%04d/%02d" % tuple(time.gmtime(g["end_time"])[:2])
        if m.group(2) == "archives":
            liste = sorted({mois(g) for g in siens})
            return self.envoyer(200, {"archives": [f"{base}/pub/player/{nom}/games/{x}" for x in liste]})
        voulu = f"{m.group(3)}/{m.group(4)}"
        self.envoyer(200, {"games": sorted((g for g in siens if mois(g) == voulu), key=lambda g: g["end_time"])})


if __name__ == "__main__":
    if len(sys.argv) < 3:
        sys.exit("usage: chesscom.py PORT PGN-FILE-OR-FOLDER...")
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Gestion).serve_forever()
