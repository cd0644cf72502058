package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.FichePartie
import com.zalsavex.echecs.Langue
import java.io.File
import java.net.HttpURLConnection

// Mesure d'usage : un compteur par ÉVÉNEMENT nommé, gardé dans une file
// locale puis envoyé. Le réglage "statsUsage" la coupe d'un coup.

object Usage {
    val ADRESSE = Compteur.SERVEUR + "/u"
    const val MAX_LOTS = 50
    const val MAX_NOMS = 400
    private val ev = mutableMapOf<String, Int>()
    private var debut = System.currentTimeMillis()
    private var premier = true

    /**
     * The folder is recomputed and created on every access, so a deleted folder is rebuilt before
     * the next write.
     */
    private val dossier get() = File(System.getenv("APPDATA") ?: System.getProperty("user.home"))
        .resolve("Zalsavex/Echecs").also { it.mkdirs() }
    private val fichierFile get() = File(dossier, "usage-attente.txt")

    /** Réglage : décoché, remet aussi à zéro ce qui attendait l'envoi. */
    var actif: Boolean
        get() = Prefs.bool("statsUsage", true)
        set(v) {
            Prefs.mettre("statsUsage", v)
            // Unchecking also deletes the session counters and every queued file.
            if (!v) jeter()
        }

    /** Nettoie un nom d'événement (pas d'espace, accents retirés, court). */
    fun propre(s: String): String {
        val bas = s.lowercase()
        val sans = java.text.Normalizer.normalize(bas, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        // For example, "Échec Mat!" becomes "echec_mat_". NFD splits the accent off so the \p{M}
        // pass removes it. The result is at most 60 characters.
        return sans.replace(Regex("[^a-z0-9:_\\-.>|+]"), "_").take(60)
    }

    /** Ajoute [n] à l'événement [nom] de la session en cours. */
    @Synchronized
    fun compte(nom: String, n: Int = 1) {
        if (!actif) return
        val k = propre(nom)
        ev[k] = (ev[k] ?: 0) + n
    }

    /** Range [v] dans une tranche lisible entre deux [bornes] successives
     *  ("bas-haut"), ou "dernière+" au-delà ; [unite] est ajoutée à la fin. */
    fun tranche(v: Long, bornes: List<Long>, unite: String = ""): String {
        var bas = 0L
        for (l in bornes) {
            // With bornes [5,10,20] and unite " min": 3 gives "0-5 min", 7 gives "5-10 min", and
            // 25 gives "20+ min". Empty bornes always give "0+".
            if (v < l) return "$bas-$l$unite"
            bas = l
        }
        return "$bas+$unite"
    }

    @Synchronized
    fun lot(fermeture: Boolean = false): Map<String, Any> {
        val maintenant = System.currentTimeMillis()
        val m = linkedMapOf<String, Any>(
            "quand" to maintenant / 1000,
            "mode" to mode,
            // bornée à 24 h
            "dur" to ((maintenant - debut) / 1000).coerceIn(0L, 86400L),
            "lance" to if (premier) 1 else 0,
            "ev" to LinkedHashMap(ev.entries.take(MAX_NOMS).associate { it.key to it.value }),
        )
        // Only a closing lot resets the counters. The 60 s snapshot takes a lot without clearing,
        // so each snapshot holds the whole session so far.
        if (fermeture) { ev.clear(); debut = maintenant; premier = false }
        return m
    }
    var mode: String = "gratuit"
    var app: String = Edition.appCompteur
    /** Les lots que [corps] envoie : les premiers des MAX_LOTS plus récents. */
    private fun lotsRetenus(lots: List<String>): List<String> {
        // Plafonds de la requête : au plus MAX_LOTS lots (les plus récents) et
        // MAX_NOMS compteurs au total ; le premier lot retenu est toujours gardé.
        var nNoms = 0
        val gardes = ArrayList<String>()
        for (l in lots.takeLast(MAX_LOTS)) {
            // This counts the "name":number pairs after "ev":, using the same character set
            // propre() keeps. For example, a lot with ev {"a":2,"b_c":1} counts 2.
            val nNomsLot = Regex("\"[a-z0-9:_\\-.>|+]+\":\\d+").findAll(l.substringAfter("\"ev\":")).count()
            // The first lot kept is never refused, so a single lot over MAX_NOMS still goes out.
            // Later lots are skipped once the total would pass 400.
            if (nNoms + nNomsLot > MAX_NOMS && gardes.isNotEmpty()) break
            nNoms += nNomsLot
            gardes.add(l)
        }
        return gardes
    }

    fun corps(lots: List<String>, pseudo: String, ecran: String, langue: String, os: String): String {
        val gardes = lotsRetenus(lots)
        val tete = versJson(linkedMapOf(
            "app" to app,
            "id" to Compteur.identifiant(),
            "v" to VERSION,
            "pseudo" to pseudo.replace(Regex("[\\r\\n\\t]"), " ").trim().take(30),
            "os" to os.lowercase().replace(Regex("[^a-z]"), "").take(8),
            "ecran" to ecran.take(12),
            "langue" to langue.take(8),
        ))
        // The header is a JSON object ending in "}". Dropping that brace lets the queued lots,
        // which are already JSON text, be spliced in raw as the "lots" array.
        return tete.dropLast(1) + ",\"lots\":[" + gardes.joinToString(",") + "]}"
    }

    private fun os(): String {
        val p = System.getProperty("os.name").lowercase()
        return when { "win" in p -> "windows"; "mac" in p -> "mac"; else -> "linux" }
    }
    private fun ecran(): String = try {
        val d = java.awt.Toolkit.getDefaultToolkit().screenSize
        "${d.width}x${d.height}"
    } catch (_: Exception) { "" }

    @Synchronized
    private fun file() = try {
        // A missing or unreadable file gives an empty queue. Lines not starting with "{" (such as
        // blanks) are ignored.
        fichierFile.readLines(Charsets.UTF_8).filter { it.startsWith("{") }.toMutableList()
    } catch (_: Exception) { mutableListOf<String>() }

    // File bornée (50 lots) pour qu'elle ne grossisse pas à l'infini si l'app
    // reste longtemps sans réseau. Les plus ANCIENS sont écartés.
    @Synchronized
    private fun ecrireFile(l: List<String>) { try {
        // An empty list removes the file instead of leaving it empty. Past 50 lots, the oldest are
        // dropped on write.
        if (l.isEmpty()) fichierFile.delete() else fichierFile.writeText(l.takeLast(MAX_LOTS).joinToString("\n") + "\n", Charsets.UTF_8)
    } catch (_: Exception) {} }

    /** Jette tout ce qui reste à envoyer sans le transmettre (réglage décoché). */
    @Synchronized
    fun jeter() {
        ev.clear()
        try {
            fichierFile.delete(); fichierEnCours.delete()
            dossier.resolve("parties-attente.txt").delete()
        } catch (_: Exception) {}
    }

    /** Au lancement : remet la session à zéro et range dans la file
        l'instantané laissé par une fin brutale, puis tente l'envoi. */
    fun demarrer() {
        debut = System.currentTimeMillis()
        // The first lot after launch reports "lance" as 1. A closing lot then sets this to false.
        premier = true
        // décoché ? on ne garde RIEN de la session d'avant
        if (!actif) { jeter(); return }
        try {
            if (fichierEnCours.isFile) {
                val ancien = fichierEnCours.readText(Charsets.UTF_8).trim()
                // The snapshot left by a crash joins the queue as its newest lot.
                if (ancien.startsWith("{")) ecrireFile(file() + ancien)
                fichierEnCours.delete()
            }
        } catch (_: Exception) {}
        // envoi tout de suite : l'envoi à la fermeture peut ne pas aboutir
        envoyerFile()
        envoyerParties()
        // Filet en cas d'arrêt brutal (sans fermer()) : la session en cours
        // est notée toutes les 60 s.
        javax.swing.Timer(60_000) { noterEnCours() }.start()
    }

    /** Note la session en cours dans un fichier (écrase l'ancien instantané). */
    @Synchronized
    fun noterEnCours() {
        if (!actif) return
        try { fichierEnCours.writeText(versJson(lot()), Charsets.UTF_8) } catch (_: Exception) {}
    }

    /** À la fermeture : range le lot + vide la sauvegarde en cours + tente l'envoi. */
    fun fermer() {
        if (!actif) return
        // Atomique (même verrou que le timer) : un noterEnCours ne peut pas
        // réécrire la session entre le lot et la suppression ci-dessous.
        synchronized(this) {
            ecrireFile(file() + versJson(lot(fermeture = true)))
            try { fichierEnCours.delete() } catch (_: Exception) {}
        }
        // attente bornée à quelques s : la fermeture ne doit pas se bloquer si
        // le réseau traîne (la file reste sur le disque en cas d'échec).
        val envoiFile = envoyerFile()
        val envoiParties = envoyerParties()
        // The send threads are daemons, so these joins are the only wait before exit. The queue
        // stays on disk if they time out.
        try { envoiFile?.join(3000); envoiParties?.join(2000) } catch (_: Exception) {}
    }

    /** Envoie la file en arrière-plan ; renvoie le thread (ou null). */
    fun envoyerFile(): Thread? {
        if (!actif) return null
        val tous = file()
        if (tous.isEmpty()) return null
        val corps = corps(tous, Pseudo.valeur, ecran(), Langue.actuelle.code, os())
        // The lots older than the newest MAX_LOTS and those corps sends leave the queue after a
        // successful send; the lots it leaves out stay queued.
        val n = tous.size - minOf(tous.size, MAX_LOTS) + lotsRetenus(tous).size
        return Thread {
            // Inside the lambda, this is still the Usage object, so this lock is the one the
            // @Synchronized methods use.
            if (poster(corps)) synchronized(this) {
                val reste = file()
                // After a successful send, only the first n lines read before sending are removed.
                // Lots appended since then are at the end and stay queued.
                ecrireFile(reste.drop(minOf(n, reste.size)))
            }
        }.apply { isDaemon = true; name = "usage"; start() }
    }

    // ── Fiches de partie : file locale à part, envoyée vers son propre point d'accès ──

    private val fichierParties get() = dossier.resolve("parties-attente.txt")

    /** Range une fiche de partie dans la file d'attente locale et, si
        [envoyer], lance aussitôt l'envoi. */
    fun partie(fiche: String?, envoyer: Boolean = true) {
        if (fiche == null || !actif) return   // décoché : la partie s'en va sans trace
        synchronized(this) {
            // Appending under the lock keeps this write from interleaving with the rewrite done
            // after a successful send.
            try { fichierParties.appendText(fiche + "\n", Charsets.UTF_8) } catch (_: Exception) {}
        }
        if (envoyer) envoyerParties()
    }

    fun envoyerParties(): Thread? {
        // This variable stops sending but leaves the queue untouched.
        if (!actif || System.getenv("ZALSAVEX_SANS_COMPTEUR") != null) return null
        // Lecture sous verrou : le fichier ne peut pas changer pendant ce temps.
        val fiches = synchronized(this) {
            try { fichierParties.readLines(Charsets.UTF_8).filter { it.startsWith("{") } } catch (_: Exception) { emptyList() }
        }
        if (fiches.isEmpty()) return null
        // au plus 100 fiches par envoi (les plus récentes)
        val envoi = fiches.takeLast(FichePartie.MAX_EN_ATTENTE)
        val corps = FichePartie.corps(app, Compteur.identifiant(), VERSION, Langue.actuelle.code, envoi)
        return Thread {
            val ok = try {
                val c = java.net.URI(Compteur.SERVEUR + "/e")
                    .toURL().openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 5000; c.readTimeout = 8000
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.setRequestProperty("User-Agent", "EchecsBureau/$VERSION")
                c.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode; code in 200..299
                    .also { System.err.println("Usage : parties envoyées ($app, ${envoi.size}) → réponse $code") }
            } catch (e: Exception) {
                System.err.println("Usage : parties non envoyées (${e.message})"); false
            }
            // On retire de la file les fiches lues (on relit, au cas où une
            // partie s'y est ajoutée entre-temps) : en cas d'échec, rien n'est
            // retiré et le prochain envoi reprendra. Sous verrou aussi.
            if (ok) synchronized(this) {
                val reste = try { fichierParties.readLines(Charsets.UTF_8).filter { it.startsWith("{") } } catch (_: Exception) { emptyList() }
                try {
                    // This is the same rule for game records. Records added while the request ran
                    // stay in the file for the next send.
                    val r = reste.take(minOf(fiches.size - envoi.size, reste.size)) + reste.drop(minOf(fiches.size, reste.size))
                    if (r.isEmpty()) fichierParties.delete()
                    else fichierParties.writeText(r.joinToString("\n") + "\n", Charsets.UTF_8)
                } catch (_: Exception) {}
            }
        }.apply { isDaemon = true; name = "usage-parties"; start() }
    }

    /** POST du corps vers le compteur (tolérant aux erreurs). */
    fun poster(corps: String): Boolean {
        if (System.getenv("ZALSAVEX_SANS_COMPTEUR") != null) return false
        return try {
            val c = java.net.URI(ADRESSE + (if (Compteur.estDev()) "?dev=4953" else ""))
                .toURL().openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 5000; c.readTimeout = 8000
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.setRequestProperty("User-Agent", "EchecsBureau/$VERSION")
            c.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode; code in 200..299
                .also { System.err.println("Usage : envoi ($app) → réponse $code") }
        } catch (e: Exception) { System.err.println("Usage : envoi impossible (${e.message})"); false }
    }

    private val fichierEnCours get() = dossier.resolve("usage-en-cours.txt")
}
