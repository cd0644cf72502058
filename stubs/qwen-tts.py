#!/usr/bin/env python3
"""Stand-in for qwen-tts (the Qwen3-TTS voice-creation tool), as run by VoixQwen.creerReference.

  qwen-tts --model VOICEDESIGN --codec CODEC --lang French|English --instruct "DESCRIPTION" -o OUT.wav [--device D]
reads the text on standard input and writes OUT.wav (24 kHz, 16-bit, mono): a voiced tone, one
stretch per letter, whose pitch follows the description (higher for a woman's or child's voice,
lower for a deep or authoritative one). Refuses to run when a model file is missing.
Place it beside stubs/tts-server.py in the voices folder, with the optional model file:
  ln -s "$PWD/stubs/qwen-tts.py" $d/qwen-tts && touch $d/qwen-talker-1.7b-voicedesign-Q8_0.gguf
"""
import math
import os
import struct
import sys
import zlib


def option(nom):
    a = sys.argv
    return a[a.index(nom) + 1] if nom in a and a.index(nom) + 1 < len(a) else None


for m in ("--model", "--codec"):
    if not os.path.isfile(option(m) or ""):
        sys.exit(f"error: {m} file not found: {option(m)}")
if not option("-o") or not option("--instruct"):
    sys.exit("usage: qwen-tts --model M --codec C --lang L --instruct TEXT -o OUT.wav < text")
texte = sys.stdin.read().strip()
d = option("--instruct").lower()
f0 = 210 if any(w in d for w in ("femme", "grand-mère", "coach", "woman", "female", "girl", "enfant", "child")) else \
    95 if any(w in d for w in ("grave", "général", "autoritaire", "deep", "authoritative")) else 140
f0 += zlib.crc32(d.encode()) % 30
pcm = bytearray()
for c in texte:
    n = 24000 * (150 if c in ".!?;:," else 40 if c.isspace() else 70) // 1000
    amp = 9000 if c.lower() in "aeiouyàâéèêëîïôûù" else 2500 if c.isalpha() else 0
    for i in range(n):
        pcm += struct.pack("<h", int(amp * math.sin(math.pi * i / n) * math.sin(2 * math.pi * f0 * i / 24000)))
tete = b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 24000, 48000, 2, 16)
with open(option("-o"), "wb") as f:
    f.write(tete + b"data" + struct.pack("<I", len(pcm)) + pcm)
print(f"wrote {option('-o')}: {len(pcm) // 48} ms", flush=True)
