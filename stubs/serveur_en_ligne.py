#!/usr/bin/env python3
"""Stand-in for the online game server (SERVEUR_EN_LIGNE in bureau/EnLigne.kt): the /v1/... API
called by bureau/ClientEnLigne.kt (accounts, players, invitations, games, blocking, reports) and
bureau/Classement.kt (ranking). Python 3 standard library only; everything is kept in memory.

Start:   python3 stubs/serveur_en_ligne.py [port]     (or ECHECS_STUB_PORT; default 8765, on 127.0.0.1)
Use it:  ECHECS_SERVEUR=http://127.0.0.1:8765 <start the program>

Auth: headers X-Joueur (account id) and X-Cle (key). Errors answer {"erreur": "..."} with a 4xx code.
Moves are stored as UCI text and turns alternate; legality and mate/stalemate are the client's
(SuiviPartie checks the move and sends "fin"). Clocks are in milliseconds, as PenduleEL reads them.
"""
import json, os, random, re, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

verrou = threading.Lock()
comptes = {}        # id -> compte
invitations = {}    # code -> invitation
parties = {}        # id -> partie
classement = {}     # appareil -> ligne envoyée par Classement.envoyer
signalements = []
version = [0]       # compteur des "maj"
PRESENCE_MS = 120_000
TROIS_MOIS_MS = 90 * 86_400_000


class Erreur(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


def ms():
    return int(time.time() * 1000)


def maj_suivante():
    version[0] += 1
    return version[0]


def code_aleatoire(n):
    return "".join(random.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(n))


def par_pseudo(pseudo):
    p = (pseudo or "").lower()
    return next((c for c in comptes.values() if c["pseudo"].lower() == p), None)


def nom(cid):
    c = comptes.get(cid)
    return c["pseudo"] if c else "anonyme"


def en_ligne(c):
    return ms() - c["vu"] < PRESENCE_MS


def bilan(c):
    return {"pseudo": c["pseudo"], "elo": c["elo"], "gagnees": c["gagnees"], "nulles": c["nulles"],
            "perdues": c["perdues"], "parties": c["gagnees"] + c["nulles"] + c["perdues"],
            "enLigne": en_ligne(c)}


# ── Pendule : "10+0" (minutes + secondes par coup), "3j" (jours par coup), "aucune" ──
def pendule(code):
    if code == "aucune":
        return None
    m = re.fullmatch(r"(\d+)\+(\d+)", code or "")
    if m:
        base, inc, mode = int(m[1]) * 60_000, int(m[2]) * 1000, "partie"
    else:
        m = re.fullmatch(r"(\d+)j", code or "")
        if not m:
            raise Erreur(400, "Vitesse inconnue : %s" % code)
        base, inc, mode = int(m[1]) * 86_400_000, 0, "coup"
    return {"nom": code, "base": base, "increment": inc, "mode": mode,
            "resteBlancs": base, "resteNoirs": base, "debutTour": ms()}


def trait(p):
    return p["blancs"] if len(p["coups"]) % 2 == 0 else p["noirs"]


def finir(p, resultat, raison):
    # Trop tôt pour compter (moins de deux demi-coups) : partie annulée, sans Elo.
    if raison in ("abandon", "temps") and len(p["coups"]) < 2:
        resultat, raison = None, "annulee"
    p.update(etat="terminee", resultat=resultat, raison=raison, nulleProposee=None, maj=maj_suivante())
    if resultat is None:
        return
    b, n = comptes.get(p["blancs"]), comptes.get(p["noirs"])
    score = {"1-0": 1.0, "0-1": 0.0}.get(resultat, 0.5)
    attendu = 1 / (1 + 10 ** ((p["eloNoirs"] - p["eloBlancs"]) / 400))
    delta = round(20 * (score - attendu))
    p["deltaBlancs"], p["deltaNoirs"] = delta, -delta
    for c, d, s in ((b, delta, score), (n, -delta, 1 - score)):
        if c:
            c["elo"] += d
            c["gagnees" if s == 1 else "perdues" if s == 0 else "nulles"] += 1


def verifier_temps(p):
    pd = p["pendule"]
    if p["etat"] != "en_cours" or not pd:
        return
    cote = "resteBlancs" if len(p["coups"]) % 2 == 0 else "resteNoirs"
    if pd[cote] - (ms() - pd["debutTour"]) < 0:
        finir(p, "0-1" if cote == "resteBlancs" else "1-0", "temps")


def partie_json(p):
    verifier_temps(p)
    pd = dict(p["pendule"], maintenant=ms()) if p["pendule"] else None
    return {"id": p["id"], "blancs": nom(p["blancs"]), "noirs": nom(p["noirs"]), "cadence": p["cadence"],
            "coups": p["coups"], "etat": p["etat"], "resultat": p["resultat"], "raison": p["raison"],
            "nulleProposee": nom(p["nulleProposee"]) if p["nulleProposee"] else None,
            "cree": p["cree"], "maj": p["maj"], "eloBlancs": p["eloBlancs"], "eloNoirs": p["eloNoirs"],
            "deltaBlancs": p["deltaBlancs"], "deltaNoirs": p["deltaNoirs"], "pendule": pd}


def invitation_json(i):
    return {"code": i["code"], "de": nom(i["de"]), "a": nom(i["a"]) if i["a"] else None,
            "cadence": i["cadence"], "couleur": i["couleur"], "pendule": i["pendule"]}


def recentes(liste, n=20):
    return [partie_json(p) for p in sorted(liste, key=lambda p: -p["maj"])[:n]]


def nouveau_compte_json(c):
    return {"id": c["id"], "cle": c["cle"], "pseudo": c["pseudo"], "recup": c["recup"]}


def partie_de(pid, moi):
    p = parties.get(pid)
    if not p:
        raise Erreur(404, "Partie introuvable.")
    if moi["id"] not in (p["blancs"], p["noirs"]):
        raise Erreur(403, "Vous ne jouez pas dans cette partie.")
    verifier_temps(p)
    if p["etat"] != "en_cours":
        raise Erreur(409, "La partie est terminée.")
    return p


# ── Routes : (méthode, motif, authentifiée) ──
ROUTES = []


def route(methode, motif, auth=True):
    def f(fn):
        ROUTES.append((methode, re.compile("^" + motif + "$"), auth, fn))
        return fn
    return f


@route("POST", "/v1/inscription", auth=False)
def inscription(moi, corps, q):
    pseudo = str(corps.get("pseudo") or "").strip()
    if not re.fullmatch(r"[A-Za-z0-9_.-]{3,20}", pseudo):
        raise Erreur(400, "Pseudo invalide : 3 à 20 caractères (lettres, chiffres, _ - .).")
    if par_pseudo(pseudo) or pseudo.lower() == "anonyme":
        raise Erreur(409, "Ce pseudo est déjà pris.")
    c = {"id": secrets.token_hex(8), "cle": secrets.token_hex(16), "pseudo": pseudo,
         "recup": code_aleatoire(4) + "-" + code_aleatoire(4), "plateforme": corps.get("plateforme"),
         "elo": 1200, "gagnees": 0, "nulles": 0, "perdues": 0, "cache": False, "bloques": set(), "vu": ms()}
    comptes[c["id"]] = c
    return nouveau_compte_json(c)


@route("POST", "/v1/recuperer", auth=False)
def recuperer(moi, corps, q):
    c = par_pseudo(str(corps.get("pseudo") or "").strip())
    if not c or c["recup"] != str(corps.get("recup") or "").strip().upper():
        raise Erreur(404, "Pseudo ou code de récupération incorrect.")
    c["recup"] = code_aleatoire(4) + "-" + code_aleatoire(4)   # l'ancien code ne marche plus
    return nouveau_compte_json(c)


@route("GET", "/v1/moi")
def get_moi(moi, corps, q):
    return dict(bilan(moi), cache=moi["cache"])


@route("POST", "/v1/reglages")
def reglages(moi, corps, q):
    if "cache" in corps:
        moi["cache"] = corps["cache"] is True
    return {"cache": moi["cache"]}


@route("POST", "/v1/signaler")
def signaler(moi, corps, q):
    c = par_pseudo(corps.get("pseudo"))
    if not c:
        raise Erreur(404, "Joueur introuvable.")
    signalements.append({"de": moi["id"], "contre": c["id"], "raison": corps.get("raison"), "quand": ms()})
    return {"message": ""}   # le client affiche alors son propre remerciement, traduit


@route("POST", "/v1/(bloquer|debloquer)")
def bloquer(moi, corps, q, action):
    c = par_pseudo(corps.get("pseudo"))
    if not c or c is moi:
        raise Erreur(404, "Joueur introuvable.")
    (moi["bloques"].add if action == "bloquer" else moi["bloques"].discard)(c["id"])
    return {"bloques": [nom(i) for i in moi["bloques"]]}


@route("GET", "/v1/bloques")
def bloques(moi, corps, q):
    return {"bloques": sorted(nom(i) for i in moi["bloques"] if i in comptes)}


@route("POST", "/v1/supprimer-compte")
def supprimer(moi, corps, q):
    for p in parties.values():
        if p["etat"] == "en_cours" and moi["id"] in (p["blancs"], p["noirs"]):
            finir(p, "0-1" if p["blancs"] == moi["id"] else "1-0", "abandon")
    for code in [k for k, i in invitations.items() if moi["id"] in (i["de"], i["a"])]:
        del invitations[code]
    del comptes[moi["id"]]   # ses parties restent, sous le nom "anonyme"
    return {"supprime": True}


@route("GET", "/v1/joueurs")
def joueurs(moi, corps, q):
    cherche = q.get("q", [""])[0].lower()
    liste = [c for c in comptes.values()
             if (c is moi or not c["cache"]) and c["id"] not in moi["bloques"] and cherche in c["pseudo"].lower()]
    liste.sort(key=lambda c: (not en_ligne(c), -c["elo"]))
    return {"joueurs": [bilan(c) for c in liste[:100]]}


@route("GET", "/v1/joueur/([^/]+)")
def joueur(moi, corps, q, pseudo):
    c = par_pseudo(unquote(pseudo))
    if not c:
        raise Erreur(404, "Joueur introuvable.")
    return dict(bilan(c), liste=recentes([p for p in parties.values() if c["id"] in (p["blancs"], p["noirs"])]))


# ── Invitations ──
@route("POST", "/v1/invitations")
def inviter(moi, corps, q):
    a = None
    if corps.get("a"):
        c = par_pseudo(corps["a"])
        if not c:
            raise Erreur(404, "Joueur introuvable.")
        if c is moi:
            raise Erreur(400, "Vous ne pouvez pas vous inviter vous-même.")
        if moi["id"] in c["bloques"]:
            raise Erreur(403, "Ce joueur ne peut pas être invité.")
        a = c["id"]
    if corps.get("cadence") not in ("direct", "libre") or corps.get("couleur") not in ("blancs", "noirs", "hasard"):
        raise Erreur(400, "Invitation incomplète.")
    pendule(corps.get("pendule"))   # vérifie le code de vitesse
    code = code_aleatoire(6)
    i = {"code": code, "de": moi["id"], "a": a, "cadence": corps["cadence"], "couleur": corps["couleur"],
         "pendule": corps["pendule"]}
    invitations[code] = i
    return dict(invitation_json(i), lien="%s/v1/invitation/%s" % (HOTE[0], code))


@route("GET", "/v1/invitations")
def get_invitations(moi, corps, q):
    return {"recues": [invitation_json(i) for i in invitations.values() if i["a"] == moi["id"]],
            "envoyees": [invitation_json(i) for i in invitations.values() if i["de"] == moi["id"]]}


def invitation_de(code):
    i = invitations.get(unquote(code).upper())
    if not i:
        raise Erreur(404, "Invitation introuvable ou expirée.")
    return i


@route("GET", "/v1/invitation/([^/]+)", auth=False)
def get_invitation(moi, corps, q, code):
    return invitation_json(invitation_de(code))


@route("POST", "/v1/invitation/([^/]+)/accepter")
def accepter(moi, corps, q, code):
    i = invitation_de(code)
    de = comptes[i["de"]]
    if i["de"] == moi["id"]:
        raise Erreur(400, "C'est votre propre invitation.")
    if (i["a"] and i["a"] != moi["id"]) or moi["id"] in de["bloques"]:
        raise Erreur(403, "Cette invitation ne vous est pas destinée.")
    del invitations[i["code"]]
    blancs = {"blancs": True, "noirs": False}.get(i["couleur"], random.random() < 0.5)
    b, n = (de, moi) if blancs else (moi, de)
    pid = secrets.token_hex(6)
    parties[pid] = {"id": pid, "blancs": b["id"], "noirs": n["id"], "cadence": i["cadence"], "coups": [],
                    "etat": "en_cours", "resultat": None, "raison": None, "nulleProposee": None, "cree": ms(),
                    "maj": maj_suivante(), "eloBlancs": b["elo"], "eloNoirs": n["elo"], "deltaBlancs": None,
                    "deltaNoirs": None, "pendule": pendule(i["pendule"])}
    return {"partie": partie_json(parties[pid])}


@route("POST", "/v1/invitation/([^/]+)/(refuser|annuler)")
def refuser(moi, corps, q, code, action):
    i = invitation_de(code)
    if moi["id"] != (i["a"] if action == "refuser" else i["de"]):
        raise Erreur(403, "Cette invitation ne vous est pas destinée.")
    del invitations[i["code"]]
    return {"ok": True}


# ── Parties ──
@route("GET", "/v1/partie/([^/]+)")
def get_partie(moi, corps, q, pid):
    p = parties.get(pid)
    if not p:
        raise Erreur(404, "Partie introuvable.")
    verifier_temps(p)
    if q.get("maj", [None])[0] == str(p["maj"]):
        return {"inchange": True}
    return partie_json(p)


@route("POST", "/v1/partie/([^/]+)/coup")
def coup(moi, corps, q, pid):
    p = partie_de(pid, moi)
    if trait(p) != moi["id"]:
        raise Erreur(409, "Ce n'est pas à vous de jouer.")
    if corps.get("n") != len(p["coups"]):
        raise Erreur(409, "La partie a changé : rechargez-la.")
    u = str(corps.get("coup") or "").lower()
    if not re.fullmatch(r"[a-h][1-8][a-h][1-8][qrbn]?", u):
        raise Erreur(400, "Coup illisible : %s" % u)
    pd = p["pendule"]
    if pd:
        cote = "resteBlancs" if len(p["coups"]) % 2 == 0 else "resteNoirs"
        maintenant = ms()
        pd[cote] = pd["base"] if pd["mode"] == "coup" else pd[cote] - (maintenant - pd["debutTour"]) + pd["increment"]
        pd["debutTour"] = maintenant
    p["coups"].append(u)
    if p["nulleProposee"] and p["nulleProposee"] != moi["id"]:
        p["nulleProposee"] = None   # jouer, c'est refuser la nulle proposée
    p["maj"] = maj_suivante()
    fin = corps.get("fin")
    if isinstance(fin, dict) and fin.get("raison"):
        finir(p, fin.get("resultat"), fin["raison"])
    return partie_json(p)


@route("POST", "/v1/partie/([^/]+)/abandon")
def abandon(moi, corps, q, pid):
    p = partie_de(pid, moi)
    finir(p, "0-1" if p["blancs"] == moi["id"] else "1-0", "abandon")
    return partie_json(p)


@route("POST", "/v1/partie/([^/]+)/nulle")
def nulle(moi, corps, q, pid):
    p = partie_de(pid, moi)
    action = corps.get("action")
    if action == "proposer":
        p["nulleProposee"] = moi["id"]
    elif action == "accepter" and p["nulleProposee"] not in (None, moi["id"]):
        finir(p, "1/2-1/2", "accord")
    elif action in ("refuser", "retirer") and p["nulleProposee"]:
        p["nulleProposee"] = None
    else:
        raise Erreur(400, "Aucune nulle à %s." % action)
    p["maj"] = maj_suivante()
    return partie_json(p)


@route("GET", "/v1/parties")
def get_parties(moi, corps, q):
    qui = q.get("joueur", ["moi"])[0]
    c = moi if qui == "moi" else par_pseudo(qui)
    if not c:
        raise Erreur(404, "Joueur introuvable.")
    etat = q.get("etat", [None])[0]
    liste = [p for p in parties.values() if c["id"] in (p["blancs"], p["noirs"])]
    for p in liste:
        verifier_temps(p)
    return {"parties": recentes([p for p in liste if etat is None or p["etat"] == etat], 100)}


@route("GET", "/v1/parties/recentes")
def get_recentes(moi, corps, q):
    for p in parties.values():
        verifier_temps(p)
    return {"enCours": recentes([p for p in parties.values() if p["etat"] == "en_cours"]),
            "terminees": recentes([p for p in parties.values() if p["etat"] != "en_cours"])}


# ── Classement (Classement.kt : sans compte, par appareil) ──
@route("POST", "/v1/classement", auth=False)
def envoyer_classement(moi, corps, q):
    appareil = str(corps.get("appareil") or "")
    if not appareil or not str(corps.get("pseudo") or "").strip():
        raise Erreur(400, "Ligne de classement incomplète.")
    ligne = {k: corps.get(k) for k in ("pseudo", "plateforme", "parties", "gagnees", "nulles", "meilleur", "elo")}
    classement[appareil] = dict(ligne, quand=ms())
    return {"ok": True}


@route("DELETE", "/v1/classement/([^/]+)", auth=False)
def retirer_classement(moi, corps, q, appareil):
    classement.pop(unquote(appareil), None)
    return {"ok": True}


@route("GET", "/v1/classement", auth=False)
def get_classement(moi, corps, q):
    lignes = [l for l in classement.values() if ms() - l["quand"] < TROIS_MOIS_MS]
    sans_date = [{k: v for k, v in l.items() if k != "quand"} for l in lignes]
    en_ligne_ = [bilan(c) for c in comptes.values() if c["gagnees"] + c["nulles"] + c["perdues"] > 0]
    return {"joueurs": len(lignes), "parties": sum(l["parties"] or 0 for l in lignes),
            "meilleurs": sorted(sans_date, key=lambda l: -(l["elo"] or 0))[:10],
            "assidus": sorted(sans_date, key=lambda l: -(l["parties"] or 0))[:10],
            "enLigne": sorted(en_ligne_, key=lambda l: -l["elo"])[:10]}


HOTE = ["http://127.0.0.1:8765"]


class Gestion(BaseHTTPRequestHandler):
    def repondre(self, code, d):
        b = json.dumps(d).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def traiter(self, methode):
        url = urlsplit(self.path)
        try:
            n = int(self.headers.get("Content-Length") or 0)
            texte = self.rfile.read(n).decode("utf-8") if n else ""
            corps = json.loads(texte) if texte.strip() else {}
            if not isinstance(corps, dict):
                raise Erreur(400, "Requête illisible.")
            for m, motif, auth, fn in ROUTES:
                r = motif.match(url.path)
                if m == methode and r:
                    with verrou:
                        moi = None
                        if auth:
                            moi = comptes.get(self.headers.get("X-Joueur") or "")
                            if not moi or moi["cle"] != self.headers.get("X-Cle"):
                                raise Erreur(401, "Compte en ligne inconnu : créez-le ou retrouvez-le avec votre code.")
                            moi["vu"] = ms()
                        return self.repondre(200, fn(moi, corps, parse_qs(url.query), *r.groups()))
            raise Erreur(404, "Adresse inconnue : %s %s" % (methode, url.path))
        except Erreur as e:
            self.repondre(e.code, {"erreur": str(e)})
        except ValueError:
            self.repondre(400, {"erreur": "Requête illisible."})

    def do_GET(self):
        self.traiter("GET")

    def do_POST(self):
        self.traiter("POST")

    def do_DELETE(self):
        self.traiter("DELETE")


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("ECHECS_STUB_PORT", "8765"))
    serveur = ThreadingHTTPServer(("127.0.0.1", port), Gestion)
    HOTE[0] = "http://127.0.0.1:%d" % port
    print("serveur_en_ligne : %s" % HOTE[0], flush=True)
    serveur.serve_forever()
