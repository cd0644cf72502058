package com.zalsavex.echecs.bureau

import java.io.File
import java.util.Locale

/** Lecture et écriture des bilans de partie dans un fichier texte, une partie par ligne. */
object Progression {
    private val fichier: File = run {
        val base = System.getenv("APPDATA")?.let(::File) ?: File(System.getProperty("user.home"))
        base.resolve("Zalsavex/Echecs/progression.txt")
    }

    /**
     * Tab, newline and '|' separate fields, records and list items in the file, so they are
     * replaced in free text.
     */
    private fun propre(s: String) = s.replace('\t', ' ').replace('\n', ' ').replace('|', '/')

    /**
     * Reads and writes share the object's lock.
     */
    var parties: List<BilanPartie>
        @Synchronized get() = try {
        // Lines with fewer than 8 fields are skipped, but one unparsable number makes the whole
        // read return an empty list.
        fichier.readLines(Charsets.UTF_8).mapNotNull { l ->
            val c = l.split('\t'); if (c.size < 8) return@mapNotNull null
            BilanPartie(
                date = c[0].toLong(), adversaire = c[1], elo = c[2].toInt(), issue = c[3].toInt(),
                coups = c[4].toInt(), ouverture = c[5],
                notes = c[6].split('|').filter { '=' in it }.mapNotNull { e ->
                    QualiteJoueur.entries.find { it.name == e.substringBefore('=') }
                        ?.let { it to e.substringAfter('=').toDouble() }
                }.toMap(),
                aides = c[7].split('|').filter { it.isNotBlank() },
            )
        }
    } catch (e: Exception) { emptyList() }
        @Synchronized set(v) {
        try {
            fichier.parentFile.mkdirs()
            // Seules les 400 dernières parties sont conservées.
            val tail = v.takeLast(400)
            // The whole file is rewritten, one line per game, each ending in a newline.
            fichier.writeText(tail.joinToString("") { p ->
                "${p.date}\t${propre(p.adversaire)}\t${p.elo}\t${p.issue}\t${p.coups}\t${propre(p.ouverture)}\t" +
                    p.notes.entries.joinToString("|") { "${it.key.name}=${"%.1f".format(Locale.ROOT, it.value)}" } +
                    "\t" + p.aides.joinToString("|") { propre(it) } + "\n"
            }, Charsets.UTF_8)
        } catch (e: Exception) { }
    }

    /** Moyenne des notes d'une qualité sur la liste (ou null si jamais notée). */
    fun moyenne(q: QualiteJoueur, l: List<BilanPartie>): Double? =
        l.mapNotNull { it.notes[q] }.let { vals -> if (vals.isEmpty()) null else vals.average() }

    /** Notation des qualités du joueur sur une partie : toutes les notes sont bornées entre 0 et 100. */
    fun noter(entrees: List<EntreeFeuille>, piecesPerduesInattention: Int): Map<QualiteJoueur, Double>? {
        val miens = entrees.filter { it.duJoueur }
        if (miens.size < 5) return null          // partie trop courte : rien d'honnête à dire
        val verdicts = miens.mapNotNull { it.verdict }
        val bons = verdicts.count { it == "Bon coup" || it == "Excellent coup" }
        val fautes = miens.filter {
            (it.verdict ?: "") in setOf("Imprécision", "Occasion manquée", "Coup risqué", "Erreur", "Gaffe")
        }
        fun bornée(x: Double) = x.coerceIn(0.0, 100.0)
        val gaffes = verdicts.count { it == "Gaffe" }
        val erreurs = verdicts.count { it == "Erreur" }
        val durees = miens.mapNotNull { it.duree }.filter { it < 180.0 } // durées de 180 s ou plus écartées
        val n = LinkedHashMap<QualiteJoueur, Double>()
        if (verdicts.size >= 3) n[QualiteJoueur.PRECISION] = bornée(bons.toDouble() / verdicts.size * 100)
        if (durees.size >= 3) {
            // Example: an average of 11 s gives (11 - 2) / 18 * 100 = 50.
            n[QualiteJoueur.REFLEXION] = bornée((durees.average() - 2) / 18 * 100)       // ~2 s réflexe → 20 s réfléchi
            // A fault with no duration counts as slow.
            val rapides = fautes.count { (it.duree ?: 99.0) < 5.0 }
            n[QualiteJoueur.CALME] = if (fautes.isEmpty()) 100.0 else bornée(100 - rapides.toDouble() / fautes.size * 100)
        }
        // pièces lâchées pendant la partie : chacune enlève 25 points
        n[QualiteJoueur.VIGILANCE] = bornée(100 - 25.0 * piecesPerduesInattention)
        // Audace : coups habituels ou peu joués parmi les 12 premiers coups du joueur.
        val debut = miens.take(12)
        val osees = debut.count { it.habitude?.first == true || (it.popularite ?: 100) < 4 }
        // A 40 % share of counted moves already reaches 100; 3 of 12 gives 62.5.
        if (debut.size >= 5) n[QualiteJoueur.AUDACE] = bornée(osees.toDouble() / debut.size * 250)
        // Solidité : une gaffe pèse deux fois plus qu'une erreur.
        if (verdicts.size >= 3) n[QualiteJoueur.SOLIDITE] = bornée(100 - 15.0 * (2 * gaffes + erreurs))
        return n
    }
}
