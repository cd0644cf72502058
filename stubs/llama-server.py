#!/usr/bin/env python3
"""Stand-in for llama-server (llama.cpp's OpenAI-style server), as started by bureau/CommentaireIA.kt.

CommentaireIA looks for a file named `llama-server` (or `llama-server.exe`) in the LLM folder
(InstallationLlm.dossier(): %APPDATA% or ~ + /Editeur/Echecs/llm, three levels deep) and for a model
there: gemma-4-12B-it-Q4_0.gguf of its exact size, else any file named Qwen3-4B-Q4_K_M.gguf. It runs
  llama-server -m MODEL --host 127.0.0.1 --port 18770 -c 4096 -ngl 99 --no-webui --reasoning off
This program takes the same arguments, refuses to start when the model file is missing, answers
  GET  /health               503 "Loading model" for half a second, then {"status":"ok"}
  POST /v1/chat/completions  OpenAI chat format; the reply is built from the messages: a numbered
                             choice picks the option closest to the heard words, OUI/NON questions are
                             answered from the words they list, the player's quoted words get an answer,
                             the given facts a comment; word limits and max_tokens are kept.
Place it (the model need only exist, e.g. an empty file):
  mkdir -p ~/Editeur/Echecs/llm && ln -s "$PWD/stubs/llama-server.py" ~/Editeur/Echecs/llm/llama-server
  touch ~/Editeur/Echecs/llm/Qwen3-4B-Q4_K_M.gguf
Or start it by hand: python3 stubs/llama-server.py -m MODEL --port 18770
"""
import difflib
import json
import os
import re
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


# ---- Reply built from the request (same rules as stubs/gemini.py) ----
def cite(t, avant=""):
    """The last quoted words of t (after `avant` when given)."""
    q = re.findall(avant + r"[«“\"]\s*(.+?)\s*[»”\"]", t, re.S)
    return q[-1] if q else ""


def repondre(systeme, message):
    en = "English" in systeme or message.startswith("Heard") or "Say only" in message
    tu = "vouvoie" not in systeme
    perso = re.search(r"(?:Personnage :|grand public :)\s*([^\n]+)", systeme)
    graine = zlib.crc32((perso.group(1) if perso else systeme).encode())
    choix = re.findall(r"^\s*(\d+)\.\s+(.+)$", message, re.M)
    if choix and cite(message):
        # The choice that sounds most like the heard words, 0 when none is close.
        scores = [difflib.SequenceMatcher(None, cite(message).lower(), o.lower()).ratio() for _, o in choix]
        best = max(range(len(scores)), key=scores.__getitem__)
        return choix[best][0] if scores[best] >= 0.4 else "0"
    if re.search(r"OUI ou NON|YES or NO", systeme + message):
        # Yes when the quoted sentence holds one of the words listed in brackets.
        liste = re.search(r"\(([^)]*)\)", message)
        mots = [w.strip(" ….") for w in liste.group(1).split(",")] if liste else []
        oui = any(w and w[:5].lower() in cite(message).lower() for w in mots)
        return ("YES" if oui else "NO") if "YES" in systeme + message else ("OUI" if oui else "NON")
    m = re.search(r"(?:Dis seulement|Say only)\s*:\s*(.+)", message)
    if m:
        return m.group(1).strip()
    confie, dit = cite(message, r"(?:t'a confié|told you)\s*:\s*"), cite(message, r"(?:te dit|says)\s*:\s*")
    mot = max(re.findall(r"\w{4,}", confie or dit) or ["ça"], key=len)
    if confie:
        r = f"So, how did the {mot} go?" if en else f"Alors, et côté {mot}, comment ça s'est passé ?"
    elif dit:
        mot = mot.capitalize()
        if en:
            r = f"{mot}? I heard you, now watch the board!"
        elif dit.rstrip().endswith("?"):
            r = f"{mot} ? Bonne question, " + ("regarde" if tu else "regardez") + " d'abord l'échiquier !"
        else:
            r = f"{mot}, " + ("dis-tu" if tu else "dites-vous") + " ? Je m'en souviendrai !"
    else:
        # A comment on the first given fact, squares left out, with an ending of this character's
        # that the instruction does not list as already said.
        faits = re.search(r"(?:Faits|Facts)\s*:\s*(.+)", message)
        base = faits.group(1) if faits else next((l for l in reversed(message.split("\n")) if l.strip()), message)
        fait = re.sub(r"(\s+(?:en|sur|vers|de|à|on|to|at|in))?\s*\b[a-h][1-8]\b", "", re.split(r"[.;!?\n]", base.strip())[0]).strip(" ,") or "Voilà"
        fins = (["and I saw it coming!", "and the game goes on.", "that changes everything!", "nothing is decided yet."] if en
                else ["et je l'avais vu venir !", "et la partie continue.", "voilà qui change tout !", "rien n'est encore joué."])
        fins = fins[graine % 4:] + fins[:graine % 4]
        r = next((f"{fait}, {f}" for f in fins if f"{fait}, {f}".lower() not in systeme.lower()), f"{fait}, {fins[0]}")
    limite = re.search(r"(\d+) mots", systeme)
    return " ".join(r.split()[: int(limite.group(1))]) if limite else r


class Gestion(BaseHTTPRequestHandler):
    def envoyer(self, code, obj):
        # Compact JSON, as llama-server writes it (CommentaireIA reads "content":" as is).
        b = json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        if self.path != "/health":
            return self.envoyer(404, {"error": {"code": 404, "message": "File Not Found", "type": "not_found_error"}})
        if time.time() < PRET:
            return self.envoyer(503, {"error": {"code": 503, "message": "Loading model", "type": "unavailable_error"}})
        self.envoyer(200, {"status": "ok"})

    def do_POST(self):
        corps = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/v1/chat/completions":
            return self.envoyer(404, {"error": {"code": 404, "message": "File Not Found", "type": "not_found_error"}})
        try:
            req = json.loads(corps)
            msgs = req["messages"]
        except (ValueError, KeyError, TypeError):
            return self.envoyer(400, {"error": {"code": 400, "message": "Invalid request", "type": "invalid_request_error"}})
        systeme = " ".join(m.get("content", "") for m in msgs if m.get("role") == "system").replace("/no_think", "").strip()
        message = next((m.get("content", "") for m in reversed(msgs) if m.get("role") == "user"), "")
        mots = repondre(systeme, message).split()
        maxi = int(req.get("max_tokens", -1))
        fin = "length" if 0 <= maxi < len(mots) else "stop"
        texte = " ".join(mots if maxi < 0 else mots[:maxi])
        self.envoyer(200, {"choices": [{"finish_reason": fin, "index": 0, "message": {"role": "assistant", "content": texte}}],
                           "created": int(time.time()), "model": MODELE, "object": "chat.completion",
                           "usage": {"completion_tokens": len(mots), "prompt_tokens": len((systeme + message).split())}})


def option(nom, defaut=None):
    a = sys.argv
    return a[a.index(nom) + 1] if nom in a and a.index(nom) + 1 < len(a) else defaut


if __name__ == "__main__":
    MODELE = option("-m") or option("--model") or ""
    if not os.path.isfile(MODELE):
        sys.exit(f"error: failed to load model '{MODELE}'")
    PRET = time.time() + 0.5
    print(f"llama-server (stand-in): model {MODELE}, listening on {option('--host', '127.0.0.1')}:{option('--port', '8080')}", flush=True)
    ThreadingHTTPServer((option("--host", "127.0.0.1"), int(option("--port", "8080"))), Gestion).serve_forever()
