package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URI
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.swing.JOptionPane

/**
 * Diagnostic de plantage, remonté au serveur. On attrape donc :
 *
 *  - l'erreur au démarrage : enregistrée, affichée, puis l'appli s'arrête ;
 *  - tout plantage ultérieur d'un fil ;
 *  - les blocages NATIFS (SIGSEGV) qui tuent la JVM et ne passent par aucune
 *    exception : on note l'étape en cours dans un fichier, et au lancement
 *    suivant on remonte les `hs_err*.log` que la JVM a produits.
 */
object Diagnostic {
    private const val SERVEUR = "https://scores.jeu-echecs.example/api.php?a=diag"

    /** Dossier de profil de l'application. */
    val dossier: File by lazy {
        // LOCALAPPDATA comes first, then APPDATA, then user.home if neither is set.
        val base = System.getenv("LOCALAPPDATA") ?: System.getenv("APPDATA")
        if (base != null) File(base).resolve("Zalsavex/Echecs")
        else File(System.getProperty("user.home"), "Zalsavex/Echecs")
    }

    val fichierErreur get() = File(dossier, "erreur-demarrage.txt")
    private val fichierEtape get() = File(dossier, "demarrage-etape.txt")

    @Volatile var demarre = false
        private set
    @Volatile private var plantageEnvoye = false

    private val cle: String by lazy {
        try {
            Diagnostic::class.java.getResourceAsStream("/cle-rapports.txt")
                ?.use { it.readBytes().toString(Charsets.UTF_8).trim() } ?: ""
        } catch (e: Exception) { "" }
    }

    val version: String get() = Edition.appCompteur + "-" + VERSION

    /** Note la phase en cours : si la JVM meurt d'un SIGSEGV, elle est nommée. */
    fun etape(nom: String) {
        // Once startup has succeeded, steps are no longer written, so a later crash is not taken
        // for an interrupted startup.
        if (demarre) return
        try {
            dossier.mkdirs()
            fichierEtape.writeText(nom + "\n" + System.currentTimeMillis())
        } catch (e: Exception) { /* best-effort */ }
    }

    /**
     * Balise un TRAVAIL RISQUÉ : un fichier marqueur est posé pendant [bloc] et
     * effacé ensuite, même en cas d'exception. SILENCIEUSE : elle n'envoie rien
     * toute seule ; si la JVM meurt en cours, [risqueInterrompu] le constatera au
     * lancement suivant.
     */
    fun <T> risque(nom: String, bloc: () -> T): T {
        val f = File(dossier, "risque-$nom.txt")
        try { dossier.mkdirs(); f.writeText(System.currentTimeMillis().toString()) }
        catch (e: Exception) { /* best-effort */ }
        // The marker is deleted in finally, so only a JVM that dies inside bloc leaves it behind
        // for risqueInterrompu.
        return try { bloc() } finally { try { f.delete() } catch (e: Exception) {} }
    }

    /**
     * Vrai si un appel précédent à [risque] a laissé sa balise (la JVM en est
     * morte) : la balise est effacée et l'incident envoyé.
     */
    fun risqueInterrompu(nom: String): Boolean {
        val f = File(dossier, "risque-$nom.txt")
        if (!f.isFile) return false
        try { f.delete() } catch (e: Exception) {}
        envoyer("risque-interrompu", mapOf("etape" to nom))
        return true
    }

    /** Ce lancement est allé au bout : l'étape notée n'a plus lieu d'être. */
    fun reussi() {
        // The flag is set before the delete, so a concurrent etape call cannot recreate the file
        // afterwards.
        demarre = true
        try { fichierEtape.delete() } catch (e: Exception) {}
    }

    /**
     * Si le lancement précédent s'est interrompu (SIGSEGV en phase native, sans
     * aucune exception Java), on le constate ICI, au démarrage suivant : l'étape
     * notée et les fichiers `hs_err*.log` sont relevés, envoyés, puis nettoyés.
     */
    fun lancementPrecedent(): String? {
        val etape = try {
            // Only the first line, the step name, is read. The second line holds the timestamp.
            fichierEtape.takeIf { it.isFile }?.readLines()?.firstOrNull()?.trim()
        } catch (e: Exception) { null }
        val hs = try {
            dossier.listFiles { f -> f.name.startsWith("hs_err") && f.name.endsWith(".log") }
                ?.toList().orEmpty()
        } catch (e: Exception) { emptyList() }
        // The launcher log is only attached. On its own it does not trigger a report, and it is
        // not deleted here.
        val journal = File(dossier, "journal-lanceur-precedent.txt")

        // Rien à signaler : aucune étape notée ni blocage natif.
        if (etape == null && hs.isEmpty()) return null

        val extrait = buildString {
            // Only the two most recently modified hs_err files are included, each capped at 40_000
            // characters.
            hs.sortedBy { it.lastModified() }.takeLast(2).forEach { f ->
                append("=== ").append(f.name).append('\n')
                append(lire(f, 40_000)).append('\n')
            }
            if (journal.isFile) {
                append("=== sortie du lanceur\n").append(lire(journal, 20_000))
            }
        }
        envoyer(
            "demarrage-interrompu",
            mapOf("etape" to (etape ?: "?"), "trace" to anonyme(extrait)),
        )
        // The report is built before this point and sent on its own thread, so the files are
        // deleted whether or not the send succeeds.
        try { hs.forEach { it.delete() }; fichierEtape.delete() } catch (e: Exception) {}
        return etape
    }

    private fun lire(f: File, max: Int): String = try {
        val t = f.readText(Charsets.UTF_8)
        // With max 40_000, a 100_000-character text becomes its first 20_000 characters, "\n…\n",
        // then its last 20_000.
        if (t.length > max) t.take(max / 2) + "\n…\n" + t.takeLast(max / 2) else t
    } catch (e: Exception) { "" }

    /**
     * Bouclier global. Gère deux choses :
     *  1. avant la fin du démarrage, une erreur sur le fil « main » ou sur la file
     *     d'événements AWT est FATALE : fichier, dialogue, puis arrêt ;
     *  2. tout autre plantage : rapporté au serveur de diagnostic (une seule fois),
     *     puis délégué au gestionnaire précédent.
     */
    fun installer() {
        val precedent = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                when {
                    // Before startup ends, only the event queue and "main" are fatal. Crashes in
                    // other threads fall to the next branch.
                    !demarre && t.name.startsWith("AWT-EventQueue") -> {
                        // Plantage de DÉMARRAGE sur la file d'événements : traité
                        // comme une erreur de démarrage.
                        erreurDemarrage(e, "fil ${t.name}")
                    }
                    // This branch only sees what the first one let through. Since any AWT thread's
                    // name differs from "main", the check for the event queue must stay above it,
                    // or startup crashes there would only be reported.
                    demarre || t.name != "main" -> {
                        // Après le démarrage, ou pour un autre fil : rapporté une
                        // seule fois.
                        if (!plantageEnvoye) {
                            // The flag is set before sending, so a second crash, even one raised
                            // while reporting, sends nothing more in this process.
                            plantageEnvoye = true
                            envoyer("plantage", mapOf("fil" to t.name, "trace" to anonyme(trace(e))))
                        }
                    }
                    else -> erreurDemarrage(e, "fil ${t.name}")
                }
            } catch (ignore: Throwable) {
                // Le rapport ne doit JAMAIS faire plus de dégâts que le plantage.
            }
            // The previous handler still runs after the report, so its behaviour, or the printed
            // stack trace, is kept.
            if (precedent != null) precedent.uncaughtException(t, e)
            else e.printStackTrace()
        }
    }

    /** Erreur de démarrage visible : fichier récapitulatif + dialogue, puis arrêt. */
    fun erreurDemarrage(e: Throwable, ou: String) {
        val texte = buildString {
            append("Zalsavex Échecs ").append(version).append(" — ").append(Date())
                .append(" — ").append(ou).append('\n')
            append(systeme()).append("\n\n")
            append(trace(e))
        }
        try {
            dossier.mkdirs()
            fichierErreur.writeText(texte, Charsets.UTF_8)
            fichierEtape.delete()
        } catch (ignore: Exception) {}
        // Doublon en console.
        System.err.println(texte)
        // Rapporté tout de suite, sans attendre le prochain lancement.
        val envoi = envoyer("erreur-demarrage", mapOf("ou" to ou, "trace" to anonyme(texte)))
        try {
            JOptionPane.showMessageDialog(
                null,
                tr("Zalsavex Échecs n'a pas pu démarrer.\n\nErreur : ", "Zalsavex Chess could not start.\n\nError: ") +
                    e.toString().take(300) +
                    tr("\n\nLe détail est enregistré dans :\n", "\n\nDetails were saved in:\n") +
                    fichierErreur.path +
                    tr("\n\nUn rapport a été envoyé à l'auteur du jeu (sans données personnelles).", "\n\nA report was sent to the game's author (no personal data)."),
                "Zalsavex Échecs",
                JOptionPane.ERROR_MESSAGE,
            )
        } catch (ignore: Throwable) {
            // Pas d'écran (machine sans bureau) : halt(1) finit le travail.
        }
        // Laisse au rapport le temps de partir, 8 s au plus.
        try { envoi?.join(8_000) } catch (ignore: Exception) {}
        // The join above waits up to 8 s first, because halt ends the JVM at once, daemon report
        // thread included, without shutdown hooks.
        Runtime.getRuntime().halt(1)
    }

    fun trace(e: Throwable): String = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()

    private fun anonyme(s: String): String {
        var r = s
        // Chemins de profil (user.home ET %USERPROFILE%), quel que soit le
        // séparateur.
        listOfNotNull(System.getProperty("user.home"), System.getenv("USERPROFILE"))
            .filter { it.length > 3 }.distinct().forEach { home ->
                r = r.replace(home, "~").replace(home.replace('\\', '/'), "~")
            }
        // Le nom de session, si une trace le cite directement.
        System.getProperty("user.name")?.takeIf { it.length > 2 }?.let {
            // The match ignores case and is limited to whole words. The name is escaped, so regex
            // characters in it match literally.
            r = r.replace(Regex("(?i)\\b" + Regex.escape(it) + "\\b"), "<utilisateur>")
        }
        // After anonymisation, every trace is capped at 60_000 characters.
        return r.take(60_000)
    }

    private fun systeme(): String {
        val os = System.getProperty("os.name")
        val osVersion = System.getProperty("os.version")
        val arch = System.getProperty("os.arch")
        val java = System.getProperty("java.version")
        val coeurs = Runtime.getRuntime().availableProcessors()
        // maxMemory is in bytes, so 4_294_967_296 bytes / 1_048_576 gives 4096 MB.
        val memoireMo = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        val langue = Locale.getDefault()
        // Architecture PROCESSEUR (PROCESSOR_ARCHITECTURE) : indépendante de celle de
        // la JVM. La variable existe sur Windows seulement : vide ailleurs.
        val processeurWindows = System.getenv("PROCESSOR_ARCHITECTURE")?.let { " · processeur $it" } ?: ""
        val identifiantCpu = System.getenv("PROCESSOR_IDENTIFIER")?.let { " ($it)" } ?: ""
        return "$os $osVersion $arch · Java $java · $coeurs cœurs · ${memoireMo} Mo · langue $langue$processeurWindows$identifiantCpu"
    }

    /**
     * Envoi authentifié (HMAC du corps), dans un fil démon. Rien n'est envoyé sans
     * clé ou si ZALSAVEX_SANS_COMPTEUR est défini ; un échec est seulement noté
     * en console.
     */
    fun envoyer(raison: String, champs: Map<String, Any?>): Thread? {
        // In this case null is returned, and callers that wait use envoi?.join.
        if (cle.isEmpty() || System.getenv("ZALSAVEX_SANS_COMPTEUR") != null) return null
        // The fields below are put after the caller's ones, so they replace any caller key with
        // the same name.
        val corps = versJson(champs.toMutableMap().apply {
            put("joueur", Compteur.identifiant())
            put("version", version)
            put("raison", raison)
            put("appareil", mapOf("modele" to "PC ${System.getProperty("os.arch")}", "os" to systeme()))
            put("heure", System.currentTimeMillis() / 1000)
        }).toByteArray(Charsets.UTF_8)
        val thread = Thread({
            try {
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(cle.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                // Each byte becomes two lowercase hex digits, which gives 64 characters for
                // SHA-256.
                val sig = mac.doFinal(corps).joinToString("") { "%02x".format(it) }
                val c = URI(SERVEUR).toURL().openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 8000; c.readTimeout = 10000
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("X-Sig", sig)
                c.setRequestProperty("User-Agent", "ZalsavexEchecsPC/" + version)
                c.outputStream.use { it.write(corps) }
                // Reading responseCode completes the exchange, and an HTTP error code is only
                // logged.
                System.err.println("Diagnostic « $raison » : réponse ${c.responseCode}")
            } catch (e: Exception) { System.err.println("Diagnostic « $raison » non envoyé : ${e.message}") }
        }, "diagnostic"); thread.isDaemon = true; thread.start()
        return thread
    }
}
