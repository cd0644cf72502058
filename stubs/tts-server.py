#!/usr/bin/env python3
"""Stand-in for tts-server (the local Qwen3-TTS server), as started by bureau/VoixQwen.kt.

OutilsQwen.chercher finds, three levels deep in the voices folder (InstallationQwen.dossier():
%APPDATA% or ~ + /Editeur/Echecs/voix-qwen), a file named `tts-server` (or `tts-server.exe`),
`qwen-talker-1.7b-base-Q8_0.gguf` (or -Q4_K_M) and `qwen-tokenizer-12hz-Q8_0.gguf`. VoixQwen runs
  tts-server --model TALKER --codec CODEC --host 127.0.0.1 --port 18766 --lang French|English [--device D]
This program takes the same arguments, refuses to start when a model file is missing, and answers
  GET  /health            {"status":"ok"}
  GET  /v1/audio/voices   {"voices":[names]}
  POST /v1/audio/voices   {"name","ref_text","wav_b64"} or {"name","ref_text","spk_b64","rvq_b64"}:
                          registers the voice; its pitch is measured from the reference wav
  POST /v1/audio/speech   {"input","voice","language","response_format":"pcm"}: streams (chunked) PCM
                          16-bit 24 kHz mono, one voiced stretch per letter, so its length follows the
                          text and its level follows the vowels; 404 for a voice not registered.
Place it (the model files need only exist, e.g. empty files):
  d=~/Editeur/Echecs/voix-qwen && mkdir -p $d && ln -s "$PWD/stubs/tts-server.py" $d/tts-server
  touch $d/qwen-talker-1.7b-base-Q8_0.gguf $d/qwen-tokenizer-12hz-Q8_0.gguf
(stubs/qwen-tts.py stands in for the voice-creation tool found beside it.)
"""
import base64
import json
import math
import os
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VOIX = {}   # name -> pitch (Hz)


def hauteur(wav):
    """Pitch of a reference wav from its zero crossings (80-300 Hz), None when silent."""
    i = wav.find(b"data", 12)
    pcm = wav[i + 8:] if wav[:4] == b"RIFF" and i >= 0 else wav
    ech = struct.unpack("<%dh" % (len(pcm) // 2), pcm[: len(pcm) // 2 * 2])
    zc = sum(1 for a, b in zip(ech, ech[1:]) if (a < 0) != (b < 0))
    return min(300.0, max(80.0, zc * 24000 / (2 * len(ech)))) if zc else None


def mot_pcm(mot, f0):
    out = bytearray()
    for c in mot:
        n = 24000 * (150 if c in ".!?;:," else 40 if c.isspace() else 70) // 1000
        amp = 9000 if c.lower() in "aeiouyàâéèêëîïôûù" else 2500 if c.isalpha() else 0
        for i in range(n):
            out += struct.pack("<h", int(amp * math.sin(math.pi * i / n) * math.sin(2 * math.pi * f0 * i / 24000)))
    return bytes(out)


class Gestion(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def envoyer(self, code, obj):
        b = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        if self.path == "/health":
            return self.envoyer(200, {"status": "ok"})
        if self.path == "/v1/audio/voices":
            return self.envoyer(200, {"voices": sorted(VOIX)})
        self.envoyer(404, {"error": "not found"})

    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.envoyer(400, {"error": "invalid JSON"})
        if self.path == "/v1/audio/voices":
            nom = req.get("name", "")
            if not nom or not req.get("ref_text") or not (req.get("wav_b64") or (req.get("spk_b64") and req.get("rvq_b64"))):
                return self.envoyer(400, {"error": "name, ref_text and wav_b64 (or spk_b64 + rvq_b64) are required"})
            ref = base64.b64decode(req.get("wav_b64") or req["spk_b64"])
            VOIX[nom] = (hauteur(ref) if "wav_b64" in req else None) or 100 + zlib.crc32(ref) % 160
            return self.envoyer(200, {"name": nom, "status": "registered"})
        if self.path != "/v1/audio/speech":
            return self.envoyer(404, {"error": "not found"})
        if req.get("voice") not in VOIX:
            return self.envoyer(404, {"error": f"voice '{req.get('voice')}' not registered"})
        if not req.get("input", "").strip() or req.get("response_format", "pcm") != "pcm":
            return self.envoyer(400, {"error": "input required, response_format must be pcm"})
        self.send_response(200)
        self.send_header("Content-Type", "audio/pcm")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        # One chunk per word, as a streaming synthesiser sends them.
        for mot in req["input"].split(" "):
            b = mot_pcm(mot + " ", VOIX[req["voice"]])
            self.wfile.write(b"%x\r\n%s\r\n" % (len(b), b))
            self.wfile.flush()
        self.wfile.write(b"0\r\n\r\n")


def option(nom, defaut=None):
    a = sys.argv
    return a[a.index(nom) + 1] if nom in a and a.index(nom) + 1 < len(a) else defaut


if __name__ == "__main__":
    for m in ("--model", "--codec"):
        if not os.path.isfile(option(m) or ""):
            sys.exit(f"error: {m} file not found: {option(m)}")
    print(f"tts-server (stand-in) on {option('--host', '127.0.0.1')}:{option('--port', '8080')}, {option('--lang', 'French')}", flush=True)
    ThreadingHTTPServer((option("--host", "127.0.0.1"), int(option("--port", "8080"))), Gestion).serve_forever()
