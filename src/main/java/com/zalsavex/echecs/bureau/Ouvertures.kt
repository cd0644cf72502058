/*
 * Recognizes chess openings by looking up position keys in a lazily loaded TSV resource, and also
 * builds that TSV offline. The table maps a position key to an Ouverture holding the ECO code, the
 * English name and the French name. reconnaitre walks a game backwards so the latest recognized
 * position wins. traduire produces the French name: FAMILLES translates whole family names, and
 * MOTS translates variant names word by word, moving a heading noun to the front. main replays
 * each PGN line from the starting position, keys the final position and writes one TSV row per
 * line it could replay.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.Position
import java.io.File
import java.io.IOException

/**
 * Reconnaît les ouvertures connues à partir de leur position.
 *
 * Données : un TSV position→(code ECO, nom anglais, nom français). Le nom français est
 * dérivé du nom anglais par une table de familles + traduction mot à mot des variantes.
 *
 * En remontant la partie depuis la fin, la première position trouvée donne l'ouverture.
 */
object Ouvertures {

    /** Une ouverture reconnue. */
    data class Ouverture(val eco: String, val en: String, val fr: String) {
        /** Nom affiché dans la langue choisie. */
        val nom: String get() = if (Langue.actuelle == Langue.EN) en else fr

        /**
         * Depends on Langue.actuelle at call time, so the same object prints differently after a
         * language switch.
         */
        override fun toString(): String = "$nom ($eco)"
    }

    /**
     * Filled on first access only. If the resource is absent, getResourceAsStream yields null and
     * the safe calls leave the map empty. Rows with fewer than four tab-separated fields are
     * skipped. A repeated key keeps the last row read.
     */
    private val table: Map<String, Ouverture> by lazy {
        val m = HashMap<String, Ouverture>()
        try {
            Ouvertures::class.java.getResourceAsStream("/ouvertures.tsv")
                ?.bufferedReader(Charsets.UTF_8)
                ?.useLines { lignes ->
                    lignes.forEach { l ->
                        val c = l.split('\t')
                        if (c.size >= 4) m[c[0]] = Ouverture(c[1], c[2], c[3])
                    }
                }
        } catch (e: Exception) {
            // ressource illisible : table vide, aucune ouverture reconnue
        }
        // If an exception stops the read midway, the rows already stored stay in the map.
        m
    }

    /** Reconnaît l'ouverture de la partie (position la plus tardive reconnue). */
    fun reconnaitre(positions: List<Position>): Ouverture? {
        // Scans from the last index down to 0 and returns on the first hit; an empty list returns
        // null. Example: with 5 positions where indices 2 and 4 are known, index 4 is returned.
        for (i in positions.indices.reversed()) {
            table[positions[i].cle()]?.let { return it }
        }
        return null
    }

    // ── traduction du nom anglais ─

    private val FAMILLES = linkedMapOf(
        "Queen's Gambit Declined" to "Gambit dame refusé",
        "Queen's Gambit Accepted" to "Gambit dame accepté",
        "Queen's Gambit" to "Gambit dame",
        "King's Gambit Accepted" to "Gambit du roi accepté",
        "King's Gambit Declined" to "Gambit du roi refusé",
        "King's Gambit" to "Gambit du roi",
        "Sicilian Defense" to "Défense sicilienne",
        "French Defense" to "Défense française",
        "Caro-Kann Defense" to "Défense Caro-Kann",
        "Ruy Lopez" to "Partie espagnole",
        "Italian Game" to "Partie italienne",
        "Scotch Game" to "Partie écossaise",
        "Scotch Gambit" to "Gambit écossais",
        "English Opening" to "Partie anglaise",
        "Réti Opening" to "Ouverture Réti",
        "King's Indian Defense" to "Défense est-indienne",
        "King's Indian Attack" to "Attaque est-indienne",
        "Queen's Indian Defense" to "Défense ouest-indienne",
        "Nimzo-Indian Defense" to "Défense nimzo-indienne",
        "Bogo-Indian Defense" to "Défense bogo-indienne",
        "Old Indian Defense" to "Défense vieille-indienne",
        "Indian Defense" to "Défense indienne",
        "Grünfeld Defense" to "Défense Grünfeld",
        "Semi-Slav Defense" to "Défense semi-slave",
        "Slav Defense" to "Défense slave",
        "Dutch Defense" to "Défense hollandaise",
        "Pirc Defense" to "Défense Pirc",
        "Modern Defense" to "Défense moderne",
        "Alekhine Defense" to "Défense Alekhine",
        "Scandinavian Defense" to "Défense scandinave",
        "Russian Game" to "Défense russe",
        "Petrov's Defense" to "Défense russe",
        "Philidor Defense" to "Défense Philidor",
        "Four Knights Game" to "Partie des quatre cavaliers",
        "Three Knights Opening" to "Partie des trois cavaliers",
        "Two Knights Defense" to "Défense des deux cavaliers",
        "Vienna Game" to "Partie viennoise",
        "Vienna Gambit" to "Gambit viennois",
        "Bishop's Opening" to "Ouverture du fou",
        "Center Game" to "Partie du centre",
        "Danish Gambit" to "Gambit danois",
        "Evans Gambit" to "Gambit Evans",
        "Benoni Defense" to "Défense Benoni",
        "Benko Gambit" to "Gambit Benko",
        "Budapest Defense" to "Défense de Budapest",
        "Catalan Opening" to "Ouverture catalane",
        "London System" to "Système de Londres",
        "Trompowsky Attack" to "Attaque Trompowsky",
        "Bird Opening" to "Ouverture Bird",
        "Nimzo-Larsen Attack" to "Attaque Nimzo-Larsen",
        "Owen Defense" to "Défense Owen",
        "Polish Opening" to "Ouverture polonaise",
        "Hungarian Opening" to "Ouverture hongroise",
        "Elephant Gambit" to "Gambit de l'éléphant",
        "Latvian Gambit" to "Gambit letton",
        "Ponziani Opening" to "Partie Ponziani",
        "Queen's Pawn Game" to "Partie du pion dame",
        "King's Pawn Game" to "Partie du pion roi",
        "Zukertort Opening" to "Ouverture Zukertort",
        "Englund Gambit" to "Gambit Englund",
        "Blackmar-Diemer Gambit" to "Gambit Blackmar-Diemer",
        "Nimzowitsch Defense" to "Défense Nimzowitsch",
        "Grob Opening" to "Ouverture Grob",
        "Rat Defense" to "Défense du rat",
        "St. George Defense" to "Défense Saint-Georges",
        "Torre Attack" to "Attaque Torre",
        "Colle System" to "Système Colle",
        "Richter-Veresov Attack" to "Attaque Richter-Veresov",
        "Tarrasch Defense" to "Défense Tarrasch",
        "Semi-Tarrasch Defense" to "Défense semi-Tarrasch",
        "Chigorin Defense" to "Défense Tchigorine",
        "Albin Countergambit" to "Contre-gambit Albin",
        "Falkbeer Countergambit" to "Contre-gambit Falkbeer",
        "Philidor Countergambit" to "Contre-gambit Philidor",
        "Giuoco Piano" to "Giuoco piano",
        "Mieses Opening" to "Ouverture Mieses",
        "Van't Kruijs Opening" to "Ouverture Van't Kruijs",
        "Saragossa Opening" to "Ouverture de Saragosse",
        "Amar Opening" to "Ouverture Amar",
        "Clemenz Opening" to "Ouverture Clemenz",
        "Durkin Opening" to "Ouverture Durkin",
        "Anderssen's Opening" to "Ouverture Anderssen",
        "Ware Opening" to "Ouverture Ware",
        "Kádas Opening" to "Ouverture Kádas",
        "Barnes Opening" to "Ouverture Barnes",
        "Lion Defense" to "Défense du lion",
        "Robatsch Defense" to "Défense Robatsch",
        "Hippopotamus Defense" to "Défense hippopotame",
    )

    /**
     * Each word is looked up exactly and case-sensitively; a word missing from this map is kept
     * unchanged, which is how proper names such as Najdorf pass through.
     */
    private val MOTS = linkedMapOf(
        "Main Line" to "ligne principale", "Variation" to "variante",
        "Defense" to "défense", "Gambit" to "gambit", "Attack" to "attaque",
        "Opening" to "ouverture", "Game" to "partie", "System" to "système",
        "Line" to "ligne", "Countergambit" to "contre-gambit",
        "Accepted" to "accepté", "Declined" to "refusé", "Exchange" to "échange",
        "Advance" to "avance", "Classical" to "classique", "Modern" to "moderne",
        "Closed" to "fermée", "Open" to "ouverte", "Symmetrical" to "symétrique",
        "Deferred" to "différé", "Reversed" to "inversé", "Accelerated" to "accéléré",
        "Old" to "ancienne", "Fianchetto" to "fianchetto", "Hyperaccelerated" to "hyper-accéléré",
        "Wing" to "aile", "English" to "anglaise", "Portuguese" to "portugaise",
        "Polish" to "polonaise", "Hungarian" to "hongroise", "Dutch" to "hollandaise",
        "Indian" to "indienne", "with" to "avec", "Four" to "quatre", "Three" to "trois",
        "Two" to "deux", "Knights" to "cavaliers", "Knight" to "cavalier", "Bishop" to "fou",
        "Bishops" to "fous", "Rook" to "tour", "Queen" to "dame", "King" to "roi",
        "Pawn" to "pion", "Pawns" to "pions", "Center" to "centre", "Central" to "centrale",
        "Counterattack" to "contre-attaque", "Formation" to "formation",
        "Setup" to "dispositif", "Refutation" to "réfutation", "Trap" to "piège",
        "Double" to "double",
    )

    /** En français les noms de système viennent souvent en tête. */
    private val TETES = setOf("variante", "défense", "gambit", "attaque", "ouverture",
        "partie", "système", "ligne", "contre-gambit")

    /**
     * A whole segment found in FAMILLES is returned directly; otherwise each word is translated.
     * Example: "Exchange Variation" gives ["échange", "variante"], and since "variante" is a
     * heading noun the result is "variante échange".
     */
    private fun traduireSegment(seg: String): String {
        FAMILLES[seg]?.let { return it }
        val mots = seg.split(" ").toMutableList()
        // « Main Line » doit rester une paire : protégée par un marqueur simple
        val brut = mots.joinToString(" ").replace("Main Line", "ligne_principale")
        // Re-splitting turns the marker into a single token, so the two words are translated as
        // one unit.
        mots.clear(); mots.addAll(brut.split(" "))
        // The marker maps back to "ligne principale"; other words go through MOTS or stay as they
        // are.
        val fr = mots.map { if (it == "ligne_principale") "ligne principale" else MOTS[it] ?: it }
        val fin = fr.last()
        // The last word moves to the front only when there is more than one word, so a lone
        // "Gambit" stays "gambit".
        return if (fin in TETES && fr.size > 1)
            listOf(fin).plus(fr.dropLast(1)).joinToString(" ")
        else fr.joinToString(" ")
    }

    /** Traduit un nom anglais complet en français. */
    fun traduire(nom: String): String {
        // Without a colon, substringBefore returns the whole name and substringAfter returns the
        // "" default, so only the family part is translated.
        val famille = nom.substringBefore(":")
        val reste = nom.substringAfter(":", "").trim()
        // A family absent from FAMILLES is translated word by word and given a capital initial.
        // Example: "Sicilian Defense: Najdorf Variation" gives "Défense sicilienne : variante
        // Najdorf".
        val fr = FAMILLES[famille] ?: traduireSegment(famille).replaceFirstChar { it.uppercase() }
        if (reste.isEmpty()) return fr
        // Variants separated by ", " are translated one at a time and rejoined with the same
        // separator.
        return fr + " : " + reste.split(", ").joinToString(", ") { traduireSegment(it) }
    }

    // ── fabrication du TSV ──

    /**
     * Convertit les fichiers a/b/c/d/e du dossier en un TSV position→ouverture.
     * Les lignes dont un coup ne correspond à aucun coup légal sont écartées et comptées.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun main(args: Array<String>) {
        // args[0] is the folder holding a.tsv to e.tsv and args[1] is the output file; with fewer
        // than two arguments, indexing throws.
        val dossier = File(args[0])
        val sortie = File(args[1])
        val ancienne = Langue.actuelle
        // The previous language is saved and set back after the loop. If reading or parsing
        // throws, the function exits before the restore.
        Langue.actuelle = Langue.EN
        val lignes = ArrayList<String>()
        var erreurs = 0
        for (f in listOf("a", "b", "c", "d", "e")) {
            // drop(1) skips each file's header row. Every remaining row needs at least three tab
            // fields, otherwise the indexing throws.
            File(dossier, "$f.tsv").readLines().drop(1).forEach { l ->
                val c = l.split('\t'); val eco = c[0]; val nom = c[1]; val pgn = c[2]
                var p = Position.depart()
                var ok = true
                // Move numbers such as "1." end with a dot and are dropped, as are blank tokens,
                // leaving only SAN moves.
                for (jeton in pgn.split(" ").filter { it.isNotBlank() && !it.endsWith(".") }) {
                    val san = jeton.trimEnd('+', '#')
                    val legaux = p.coupsLegaux()
                    // Check and mate suffixes are stripped on both sides, so "Qh5+" in the file
                    // matches a generated "Qh5" and the reverse. The legal list is passed so the
                    // generated notation can be compared against every alternative.
                    val coup = legaux.firstOrNull {
                        Notation.san(p, it, legaux).trimEnd('+', '#') == san
                    }
                    // One unmatched move discards the whole row, which is then counted as
                    // unreadable.
                    if (coup == null) { ok = false; break }
                    p = p.jouer(coup)
                }
                // The key is that of the position after the last move, which is what reconnaitre
                // looks up. The French column comes from traduire.
                if (ok) lignes.add(listOf(p.cle(), eco, nom, traduire(nom)).joinToString("\t"))
                else erreurs++
            }
        }
        Langue.actuelle = ancienne
        // Every row ends with a newline, the last one included.
        sortie.writeText(lignes.joinToString("\n") + "\n")
        println("${lignes.size} ouvertures écrites, $erreurs illisibles")
    }
}
