#!/usr/bin/env python3
"""Stand-in for the Gemini API (generativelanguage.googleapis.com), as read by bureau/Gemini.kt.

  POST /v1beta/models/<model>:generateContent   key in the x-goog-api-key header (or ?key=)
    text:   the reply is built from the request (systemInstruction + last user text): it follows
            "Dis seulement : X" / "Say only: X", answers OUI/NON questions from the words they list,
            answers the player's quoted words, turns a confided subject into a question, comments on
            the given facts; word limits of the instruction and maxOutputTokens are kept (MAX_TOKENS).
    speech: responseModalities ["AUDIO"] on a *tts* model -> inlineData base64 PCM 16-bit 24 kHz mono,
            a voiced tone whose length follows the text and whose pitch follows the voice name.
  A missing key gets 403 PERMISSION_DENIED, a key not in the list 400 API_KEY_INVALID, as Google does;
  a model not named gemini-* gets 404; thinkingLevel on a gemini-2.x model gets 400.

Start:  python3 stubs/gemini.py 18902 MY-KEY [OTHER-KEY...]   then   ECHECS_GEMINI=http://127.0.0.1:18902
        (and paste MY-KEY as the Gemini key in the settings)
"""
import base64
import difflib
import json
import math
import re
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CLES = set(sys.argv[2:])


# ---- Reply built from the request (same rules as stubs/llama-server.py) ----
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


# ---- Speech: PCM 16-bit 24 kHz mono, one voiced stretch per letter ----
def parole(texte, graine):
    f0 = 100 + zlib.crc32(graine.encode()) % 160
    out = bytearray()
    for c in texte:
        n = 24000 * (150 if c in ".!?;:" else 40 if c.isspace() else 70) // 1000
        amp = 9000 if c.lower() in "aeiouyàâéèêëîïôûù" else 2500 if c.isalpha() else 0
        for i in range(n):
            env = math.sin(math.pi * i / n)
            out += struct.pack("<h", int(amp * env * math.sin(2 * math.pi * f0 * i / 24000)))
    return bytes(out)


def erreur(code, statut, msg, raison=None):
    e = {"code": code, "message": msg, "status": statut}
    if raison:
        e["details"] = [{"@type": "type.googleapis.com/google.rpc.ErrorInfo", "reason": raison,
                         "domain": "googleapis.com"}]
    return code, {"error": e}


def traiter(modele, cle, req):
    if not cle:
        return erreur(403, "PERMISSION_DENIED", "Method doesn't allow unregistered callers (callers without "
                      "established identity). Please use API Key or other form of API consumer identity to call this API.")
    if cle not in CLES:
        return erreur(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.", "API_KEY_INVALID")
    if not modele.startswith("gemini-"):
        return erreur(404, "NOT_FOUND", f"models/{modele} is not found for API version v1beta, or is not supported for generateContent.")
    gen = req.get("generationConfig", {})
    if "thinkingLevel" in gen.get("thinkingConfig", {}) and modele.startswith("gemini-2"):
        return erreur(400, "INVALID_ARGUMENT", "Thinking level is not supported for this model.")
    textes = [p.get("text", "") for c in req.get("contents", []) for p in c.get("parts", [])]
    message = textes[-1] if textes else ""
    audio = "AUDIO" in gen.get("responseModalities", [])
    if audio != ("tts" in modele):
        return erreur(400, "INVALID_ARGUMENT", "The requested combination of response modalities is not supported by the model.")
    if audio:
        voix = gen.get("speechConfig", {}).get("voiceConfig", {}).get("prebuiltVoiceConfig", {}).get("voiceName", "Kore")
        dit = message.split(":", 1)[1].strip() if ":" in message else message
        part = {"inlineData": {"mimeType": "audio/L16;codec=pcm;rate=24000",
                               "data": base64.b64encode(parole(dit, voix)).decode()}}
        fin = "STOP"
    else:
        systeme = " ".join(p.get("text", "") for p in req.get("systemInstruction", {}).get("parts", []))
        texte = repondre(systeme, message)
        mots = texte.split()
        maxi = int(gen.get("maxOutputTokens", 8192))
        fin = "MAX_TOKENS" if len(mots) > maxi else "STOP"
        part = {"text": " ".join(mots[:maxi])}
    return 200, {"candidates": [{"content": {"parts": [part], "role": "model"}, "finishReason": fin, "index": 0}],
                 "modelVersion": modele}


class Gestion(BaseHTTPRequestHandler):
    def do_POST(self):
        u = urlparse(self.path)
        corps = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        m = re.fullmatch(r"/v1beta/models/([^/:]+):generateContent", u.path)
        cle = self.headers.get("x-goog-api-key") or parse_qs(u.query).get("key", [""])[0]
        try:
            req = json.loads(corps or b"{}")
        except ValueError:
            code, rep = erreur(400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
        else:
            code, rep = traiter(m.group(1), cle, req) if m else erreur(404, "NOT_FOUND", "Method not found.")
        b = json.dumps(rep, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)


if __name__ == "__main__":
    if len(sys.argv) < 3:
        sys.exit("usage: gemini.py PORT KEY [KEY...]")
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Gestion).serve_forever()
