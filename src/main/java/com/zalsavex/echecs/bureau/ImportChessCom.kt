/*
 * Imports a player's games from the chess.com public API and keeps them both in memory and in a
 * tab-separated cache file, then answers per-opening statistics from them. importer validates the
 * username and then switches to a daemon thread. That thread fetches the archive list, downloads
 * every monthly archive, converts each game with lire, sorts the games by date and saves them.
 * Progress text is kept in etat, and the caller's maj callback is posted to the Swing thread so
 * the UI can refresh. nomOuverture, bilan and pct read parties and the bundled opening table.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/** Import de ses parties depuis chess.com */
object ImportChessCom {
    /**
     * The cache lives under APPDATA, or under the user's home directory when that variable is
     * unset.
     */
    private val fichier = File(System.getenv("APPDATA") ?: System.getProperty("user.home"))
        .resolve("Demoware/Echecs/chesscom.tsv")

    /**
     * Loaded from the cache when the object initialises and afterwards only replaced as a whole;
     * volatile so the UI thread sees the list published by the worker thread.
     */
    @Volatile var parties: List<PartieExterne> = charger(); private set
    @Volatile var enCours = false; private set
    @Volatile var etat = ""

    var pseudo: String
        get() = Prefs.texte("chesscom.pseudo")
        set(v) = Prefs.mettre("chesscom.pseudo", v)

    /**
     * A line with fewer than 11 fields is skipped, but a missing file or any unparsable number
     * makes the whole cache load as empty.
     */
    private fun charger(): List<PartieExterne> = try {
        fichier.readLines().mapNotNull { l ->
            val c = l.split('\t'); if (c.size < 11) null else PartieExterne(
                c[0].toLong(), c[1], c[2] == "1", c[3].toInt(), c[4], c[5].toInt(), c[6].toInt(), c[7], c[8], c[9], c[10].toInt())
        }
    } catch (e: Exception) { emptyList() }

    /**
     * Clears the games from memory and from disk; the saved username preference is left untouched.
     */
    fun oublier() {
        parties = emptyList()
        try { fichier.delete() } catch (_: Exception) {}
    }

    private fun json(u: String): Any? {
        val c = URI(u).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 20_000; c.readTimeout = 60_000
        c.setRequestProperty("User-Agent", "DemowareEchecs/$VERSION")
        // Only 404 gets its own message; reading inputStream throws for other error statuses.
        if (c.responseCode == 404) throw Exception(tr("pseudo inconnu sur chess.com", "unknown username on chess.com"))
        return Json(c.inputStream.readBytes().toString(Charsets.UTF_8)).lire()
    }

    fun importer(saisie: String, maj: () -> Unit) {
        val p = saisie.trim().lowercase()
        // Also refuses while an import is already running; this first maj call runs synchronously
        // on the caller's thread.
        if (p.isEmpty() || enCours || !p.matches(Regex("[a-z0-9_-]+"))) { etat = tr("Pseudo invalide.", "Invalid username."); maj(); return }
        enCours = true
        etat = tr("Recherche de vos parties…", "Looking for your games…")
        maj()
        Usage.compte("chesscom:import")
        thread(name = "chesscom", isDaemon = true) {
            try {
                // The base URL can be overridden by ECHECS_CHESSCOM, with trailing slashes
                // removed; "archives" must be a list of month URLs.
                @Suppress("UNCHECKED_CAST")
                val mois = ((json((System.getenv("ECHECS_CHESSCOM")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://api.chess.com") + "/pub/player/$p/games/archives") as? Map<*, *>)
                    ?.get("archives") as? List<String>) ?: emptyList()
                if (mois.isEmpty()) throw Exception(tr("aucune partie trouvée pour « $p »", "no game found for \"$p\""))
                val toutes = mutableListOf<PartieExterne>()
                for ((i, u) in mois.withIndex()) {
                    etat = tr("Téléchargement : mois ${i + 1} sur ${mois.size}…", "Downloading: month ${i + 1} of ${mois.size}…")
                    SwingUtilities.invokeLater(maj)
                    @Suppress("UNCHECKED_CAST")
                    val games = ((json(u) as? Map<String, Any?>)?.get("games") as? List<Map<String, Any?>>) ?: emptyList()
                    // Games that lire rejects (a missing side) are skipped.
                    for (g in games) toutes += lire(g, p) ?: continue
                }
                toutes.sortBy { it.date }
                // Set only after every month downloaded, so a failed import keeps the previous
                // list and its username.
                parties = toutes
                pseudo = p
                try {
                    fichier.parentFile.mkdirs()
                    // A failed cache write is ignored, so the in-memory list still holds the
                    // import. Tabs are replaced in the opening name so the columns written here
                    // match what charger splits.
                    fichier.writeText(toutes.joinToString("") { x ->
                        listOf(x.date, x.cadence, if (x.blancs) 1 else 0, x.classement, x.adversaire,
                            x.classementAdversaire, x.resultat, x.fin, x.eco, x.ouverture.replace('\t', ' '), x.coups)
                            .joinToString("\t") + "\n"
                    })
                } catch (_: Exception) {}
                etat = tr("${toutes.size} parties importées.", "${toutes.size} games imported.")
                Prefs.mettre("chesscom.maj", System.currentTimeMillis())
            } catch (e: Exception) { etat = tr("Échec de l'import : ", "Import failed: ") + (e.message ?: e.javaClass.simpleName) }
            // Reached after both success and failure, so a later import can start.
            enCours = false
            SwingUtilities.invokeLater(maj)
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun lire(g: Map<String, Any?>, moi: String): PartieExterne? {
        val w = g["white"] as? Map<String, Any?> ?: return null
        val b = g["black"] as? Map<String, Any?> ?: return null
        // The player is taken as White when White's lowercased username equals moi; otherwise as
        // Black.
        val blancs = (w["username"] as? String)?.lowercase() == moi
        val m = if (blancs) w else b
        val a = if (blancs) b else w
        val r = m["result"] as? String ?: ""
        val nulles = listOf("agreed", "repetition", "stalemate", "insufficient", "50move", "timevsinsufficient")
        // 1 is a win, 0 is one of the listed draw codes, and -1 is every other result.
        val res = if (r == "win") 1 else if (r in nulles) 0 else -1
        // For a win the reason comes from the opponent's code, e.g. "checkmated" becomes
        // "checkmate"; otherwise it comes from the player's own code. Unmapped codes are kept raw.
        val fin = if (res == 1) mapOf("checkmated" to tr("mat","checkmate"), "resigned" to tr("abandon","resignation"),
            "timeout" to tr("temps","time"), "abandoned" to tr("abandon","resignation"))[a["result"] as? String] ?: (a["result"] as? String ?: "")
        else mapOf("checkmated" to tr("mat","checkmate"), "resigned" to tr("abandon","resignation"),
            "timeout" to tr("temps","time"), "abandoned" to tr("abandon","resignation"))[r] ?: r
        val pgn = g["pgn"] as? String ?: ""
        // end_time is converted from seconds to milliseconds, and numbers arrive as Double from
        // Json. The move count halves the number of ". " pieces after the last blank line: "1. e4
        // e5 2. Nf3 Nc6 3. Bb5" gives 4 pieces, so (4−1)/2 = 1.
        return PartieExterne(
            date = ((g["end_time"] as? Double)?.toLong() ?: 0L) * 1000L,
            cadence = g["time_class"] as? String ?: "",
            blancs = blancs,
            classement = (m["rating"] as? Double)?.toInt() ?: 0,
            adversaire = a["username"] as? String ?: "",
            classementAdversaire = (a["rating"] as? Double)?.toInt() ?: 0,
            resultat = res,
            fin = fin,
            eco = lireBalise(pgn, "ECO"),
            ouverture = lireBalise(pgn, "ECOUrl").substringAfterLast("/openings/").replace("-", " "),
            coups = maxOf(0, (pgn.substringAfterLast("\n\n").split(". ").size - 1) / 2),
        )
    }

    // Pour chaque code ECO, le nom de famille d'ouverture le plus fréquent
    private val nomsEco: Map<String, String> by lazy {
        // Each name is cut before ":" in the language active on first access, which is then
        // cached. Among the names for one code, the most frequent wins and ties go to the shorter
        // name.
        val compte = HashMap<String, HashMap<String, Int>>()
        try {
            ImportChessCom::class.java.getResourceAsStream("/ouvertures.tsv")?.bufferedReader()?.use { br ->
                br.lineSequence().forEach { l ->
                    // colonnes : (ignorée), code ECO, nom anglais, nom français
                    val c = l.split('\t'); if (c.size >= 4) {
                        val fam = (if (Langue.actuelle == Langue.EN) c[2] else c[3]).substringBefore(":").trim()
                        compte.getOrPut(c[1]) { HashMap() }.merge(fam, 1) { x, y -> x + y }
                    }
                }
            }
        } catch (_: Exception) {}
        compte.mapValues { it.value.entries.maxWith(compareBy({ it.value }, { -it.key.length })).key }
    }

    /**
     * A00 gets a fixed label; otherwise it falls back to the game's own opening name.
     */
    fun nomOuverture(p: PartieExterne): String =
        if (p.eco == "A00") tr("Débuts irréguliers", "Irregular openings") else nomsEco.getOrDefault(p.eco, p.ouverture.ifEmpty { tr("Inconnue", "Unknown") })

    /**
     * Returns null below 3 games; otherwise returns the game count and the score percentage.
     */
    fun bilan(eco: String, blancs: Boolean): Pair<Int, Int>? {
        val l = parties.filter { it.eco == eco && it.blancs == blancs }
        return if (l.size < 3) null else l.size to pct(l)
    }
    /**
     * A win counts 1 and a draw 0.5; 2 wins, 1 draw and 1 loss give 2.5/4 = 62.5, which rounds to
     * 63.
     */
    fun pct(l: List<PartieExterne>): Int =
        if (l.isEmpty()) 0 else Math.round(l.sumOf { if (it.resultat == 1) 1.0 else if (it.resultat == 0) 0.5 else 0.0 } / l.size * 100).toInt()

    private fun lireBalise(pgn: String, n: String): String {
        val k = pgn.indexOf("[$n \""); if (k < 0) return ""
        // The offset d skips "[", the space and the opening quote. With no closing quote the end
        // is coerced to d, so the result is empty.
        val d = k + n.length + 3; return pgn.substring(d, pgn.indexOf('"', d).coerceAtLeast(d))
    }
}
