/*
 * Client for the online server's JSON-over-HTTP API. Every account, player, challenge and game
 * call goes through demande, which sends the request, adds the player headers and turns the reply
 * into a map or throws ErreurEnLigne. Endpoint methods only build the path, URL-encoding
 * identifiers with enc, and the body. They then read one field of the map or convert it with
 * PartieEnLigne.de. Identity is read through the id and cle lambdas on each request, so a later
 * change to IdentiteEnLigne takes effect without a new client.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

class ClientEnLigne(
    val adresse: String = adresseServeur(),
    /** Identité du joueur — résolue à chaque envoi (un réglage récent doit agir). */
    private val id: () -> String = { IdentiteEnLigne.id },
    private val cle: () -> String = { IdentiteEnLigne.cle }
) {
    companion object {
        /** Écrit un `maj` du serveur sans `.0` quand c'est un nombre entier. */
        fun majTexte(m: Any?): String =
            if (m is Double) {
                // Example: 12.0 gives "12" while 12.5 stays "12.5"; any other type uses toString,
                // and null gives an empty string.
                if (m == kotlin.math.floor(m)) m.toLong().toString() else m.toString()
            } else m?.toString() ?: ""
    }

    /** Appel HTTP(S). Retourne un dictionnaire ; lève [ErreurEnLigne] avec un
     *  message clair en cas de problème (réseau, serveur, compte). */
    fun demande(
        methode: String,
        chemin: String,
        corps: Any? = null,
        authentifie: Boolean = true
    ): Map<String, Any?> {
        // The path is appended directly to adresse; each caller passes a chemin starting with "/"
        // that already includes its query string.
        val c = URI("$adresse$chemin").toURL().openConnection() as HttpURLConnection
        c.requestMethod = methode
        c.connectTimeout = 10000
        c.readTimeout = 20000
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("User-Agent", "ZalsavexEchecs/$VERSION")
        // Headers are added only when authentication is requested and the id is not blank;
        // otherwise the request goes out without X-Joueur and X-Cle.
        if (authentifie && id().isNotBlank()) {
            c.setRequestProperty("X-Joueur", id())
            c.setRequestProperty("X-Cle", cle())
        }
        val code: Int
        try {
            // Any failure while sending the body or waiting for the status, such as no connection
            // or a timeout, is reported as the server not answering.
            if (corps != null) {
                c.doOutput = true
                c.outputStream.use { it.write(versJson(corps).toByteArray()) }
            }
            // Reading responseCode performs the exchange, so a connection failure surfaces here
            // and is caught with the body write.
            code = c.responseCode
        } catch (e: Exception) {
            throw ErreurEnLigne(tr(
                "Le serveur en ligne ne répond pas. Vérifiez votre connexion à Internet.",
                "The online server does not answer. Check your Internet connection."))
        }
        // HttpURLConnection exposes error bodies (status 400 and above) only through errorStream,
        // which can be null; in that case the text becomes empty.
        val flux = if (code >= 400) c.errorStream else c.inputStream
        val texte = flux?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        @Suppress("UNCHECKED_CAST")
        val r = (try { Json(texte).lire() } catch (e: Exception) {
            if (code < 400 && texte.isNotBlank()) throw ErreurEnLigne(tr(
                "Réponse du serveur illisible ($code).", "Unreadable server response ($code)."), code)
            null
        }) as? Map<String, Any?> ?: emptyMap()
        // Example: a 403 whose body has "erreur" throws that text with code 403, while a 500 with
        // a non-JSON body throws "Server error (500).".
        if (code >= 400) {
            val msg = r["erreur"] as? String ?: tr(
                "Erreur du serveur ($code).", "Server error ($code).")
            throw ErreurEnLigne(msg, code)
        }
        return r
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ── Compte ──
    fun inscription(pseudo: String) =
        demande("POST", "/v1/inscription", mapOf("pseudo" to pseudo, "plateforme" to "pc"), authentifie = false)

    fun recuperer(pseudo: String, recup: String) =
        demande("POST", "/v1/recuperer", mapOf("pseudo" to pseudo, "recup" to recup), authentifie = false)

    fun moi(): Map<String, Any?> = demande("GET", "/v1/moi")

    // ── Joueurs ──
    fun cacher(oui: Boolean) =
        demande("POST", "/v1/reglages", mapOf("cache" to oui))

    // Returns the server's "message" field, or an empty string when it is absent or not text.
    fun signaler(pseudo: String, raison: String): String =
        (demande("POST", "/v1/signaler",
            mapOf("pseudo" to pseudo, "raison" to raison))["message"] as? String) ?: ""

    fun bloquer(pseudo: String) =
        demande("POST", "/v1/bloquer", mapOf("pseudo" to pseudo))

    fun debloquer(pseudo: String) =
        demande("POST", "/v1/debloquer", mapOf("pseudo" to pseudo))

    /** Suppression définitive du compte. */
    fun supprimerCompte(): Map<String, Any?> =
        demande("POST", "/v1/supprimer-compte", emptyMap<String, Any?>())

    @Suppress("UNCHECKED_CAST")
    fun bloques(): List<String> =
        (demande("GET", "/v1/bloques")["bloques"] as? List<Any?>)
            ?.map { it.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    fun joueurs(q: String = ""): List<Map<String, Any?>> =
        (demande("GET", "/v1/joueurs" + if (q.isBlank()) "" else "?q=${enc(q)}")
            ["joueurs"] as? List<Map<String, Any?>>) ?: emptyList()

    fun joueur(pseudo: String): Map<String, Any?> = demande("GET", "/v1/joueur/${enc(pseudo)}")

    // ── Défis ──
    fun inviter(a: String?, cadence: String, couleur: String, pendule: String = if (cadence == "direct") "10+0" else "3j") =
        demande("POST", "/v1/invitations",
            mapOf("a" to a, "cadence" to cadence, "couleur" to couleur, "pendule" to pendule))

    fun invitations(): Map<String, Any?> = demande("GET", "/v1/invitations")

    // The code is trimmed and uppercased here and in accepter, but refuser and annulerInvitation
    // encode it unchanged.
    fun invitation(code: String): Map<String, Any?> =
        demande("GET", "/v1/invitation/${enc(code.trim().uppercase())}", authentifie = false)

    fun accepter(code: String): PartieEnLigne {
        val r = demande("POST", "/v1/invitation/${enc(code.trim().uppercase())}/accepter")
        @Suppress("UNCHECKED_CAST")
        return PartieEnLigne.de((r["partie"] as Map<String, Any?>))
    }

    fun refuser(code: String) = demande("POST", "/v1/invitation/${enc(code)}/refuser")

    fun annulerInvitation(code: String) = demande("POST", "/v1/invitation/${enc(code)}/annuler")

    // ── Parties ──
    fun partie(id: String, maj: Any? = null): PartieEnLigne? {
        // With maj given, a reply with "inchange" set to true returns null instead of a game;
        // majTexte sends a whole-number maj such as 1700.0 as "1700".
        val r = demande("GET", "/v1/partie/${enc(id)}" + if (maj != null) "?maj=${enc(majTexte(maj))}" else "")
        if (r["inchange"] == true) return null
        return PartieEnLigne.de(r)
    }

    /** Envoie un coup dans la partie. */
    fun jouer(id: String, n: Int, coup: String, fin: Map<String, String>?): PartieEnLigne {
        @Suppress("UNCHECKED_CAST")
        return PartieEnLigne.de((demande("POST", "/v1/partie/${enc(id)}/coup",
            mapOf("n" to n, "coup" to coup, "fin" to fin))))
    }

    fun abandonner(id: String): PartieEnLigne = PartieEnLigne.de((demande("POST", "/v1/partie/${enc(id)}/abandon")))

    fun nulle(id: String, action: String): PartieEnLigne =
        PartieEnLigne.de((demande("POST", "/v1/partie/${enc(id)}/nulle", mapOf("action" to action))))

    @Suppress("UNCHECKED_CAST")
    fun parties(joueur: String = "moi", etat: String? = null): List<PartieEnLigne> {
        val d = demande("GET", "/v1/parties?joueur=${enc(joueur)}" + (if (etat != null) "&etat=$etat" else ""))
        return ((d["parties"] as? List<Map<String, Any?>>) ?: emptyList())
            .map { PartieEnLigne.de(it) }
    }

    /** Les parties récentes : celles en cours et celles terminées. */
    @Suppress("UNCHECKED_CAST")
    fun recentes(): Pair<List<PartieEnLigne>, List<PartieEnLigne>> {
        val r = demande("GET", "/v1/parties/recentes")
        // A missing or non-list key gives an empty list, so either side of the pair can be empty.
        fun de(k: String) = ((r[k] as? List<Map<String, Any?>>) ?: emptyList()).map { PartieEnLigne.de(it) }
        return Pair(de("enCours"), de("terminees"))
    }
}
