/*
 * Keeps a history of played games in a CSV file under the user's data folder and derives progress
 * statistics from it. The constructor loads the existing lines into parties through
 * FichePartie.lire, and ajouter adds each new game both to that list and to the file, so the list
 * stays in file order. courbeElo replays the list to rebuild a rating after each game; eloActuel,
 * eloAvecAnalyse and evolution all read from that replay. evolution groups dated games into day,
 * week or month buckets over a period, and tendance turns those buckets into a one-sentence
 * summary.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.pow
import kotlin.math.roundToInt

/** Suivi de progression sur disque (parties.csv dans le dossier de données de l'utilisateur). */
class Statistiques {
    private val fichier: File
    val parties = ArrayList<FichePartie>()

    init {
        // Uses the APPDATA variable when it is set, otherwise the user's home directory.
        val base = System.getenv("APPDATA")?.let { File(it) } ?: File(System.getProperty("user.home"))
        val dossier = File(base, "Ludiciel/Echecs")
        dossier.mkdirs()
        fichier = File(dossier, "parties.csv")
        try {
            // Lines for which lire returns null are skipped. If an exception occurs, loading stops
            // silently and parties keeps only the games parsed up to that point.
            if (fichier.exists()) fichier.readLines().mapNotNullTo(parties) { FichePartie.lire(it) }
        } catch (_: Exception) {
        }
    }

    fun ajouter(f: FichePartie) {
        // The game is added in memory before the write, so it stays visible for this session even
        // if appending to the file fails.
        parties += f
        try {
            fichier.appendText(f.ligne() + "\n")
        } catch (_: Exception) {
        }
    }

    /**
     * Uses the same format that dateDe parses: the part before the first space is read as
     * dd/MM/yyyy.
     */
    fun maintenant(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

    /** Courbe d'Elo reconstituée en rejouant les parties (K=40), dans l'ordre. */
    fun courbeElo(avecAnalyse: Boolean = false): List<Int> {
        // Every replay starts at 1000. The result has one value per game, and skipped games repeat
        // the previous rating, so its indices line up with parties; evolution relies on this.
        var elo = 1000.0
        return parties.map { f ->
            // l'entraînement ne fait pas bouger l'Elo
            if (!f.entrainement && f.analyse == avecAnalyse) {
                // Logistic expected score. For example, with elo 1000 and eloIA 1200 it is
                // 1/(1+10^0.5) ≈ 0.24, so a win adds 40 × 0.76 ≈ 30 and gives about 1030.
                val attendu = 1.0 / (1.0 + 10.0.pow((f.eloIA - elo) / 400.0))
                // Maps resultat from -1, 0 or 1 onto 0, 0.5 or 1.
                val score = (f.resultat + 1) / 2.0 // défaite 0, nulle 0.5, victoire 1
                elo += 40 * (score - attendu)
                // Keeps the rating between 100 and 3000 after every update.
                elo = elo.coerceIn(100.0, 3000.0)
            }
            elo.roundToInt()
        }
    }

    /**
     * Returns null only when there are no games; otherwise it gives the last rating from games
     * played without analysis.
     */
    fun eloActuel(): Int? = courbeElo().lastOrNull()

    /** Elo sur les parties jouées avec analyse : null s'il n'y en a pas. */
    fun eloAvecAnalyse(): Int? =
        if (parties.any { it.analyse && !it.entrainement }) courbeElo(true).lastOrNull() else null

    data class BilanOuverture(
        val nom: String,
        val parties: Int,
        val gagnees: Int,
        val nulles: Int,
        val perdues: Int,
        val perte: Int,
    )

    /** Bilan par famille d'ouverture (la variante mise à part). */
    fun parOuverture(): List<BilanOuverture> =
        parties.filter { it.ouverture.isNotBlank() }
            .groupBy {
                // The family is the text after the first space, up to the first colon. For
                // example, "X Famille: variante" gives "Famille". A name with no space is used
                // whole up to its colon.
                val famille = it.ouverture.substringAfter(' ').substringBefore(":")
                if (Langue.actuelle == Langue.EN) famille else Ouvertures.traduire(famille)
            }
            .map { (nom, l) ->
                BilanOuverture(
                    nom = nom,
                    parties = l.size,
                    gagnees = l.count { it.resultat == 1 },
                    nulles = l.count { it.resultat == 0 },
                    perdues = l.count { it.resultat == -1 },
                    perte = l.sumOf { it.perteMoyenne } / l.size,
                )
            }
            .sortedByDescending { it.parties }

    // ── Évolution dans le temps ──

    /** Regroupement des parties dans le temps. */
    enum class Grain(private val fr: String, private val en: String) {
        JOUR("par jour", "daily"), SEMAINE("par semaine", "weekly"), MOIS("par mois", "monthly");

        val nom: String get() = tr(fr, en)
    }

    data class Point(
        val debut: LocalDate,
        val etiquette: String,
        val parties: Int,
        val gagnees: Int,
        val nulles: Int,
        val perdues: Int,
        val perte: Int?,
        val gaffes: Double?,
        val elo: Int?,
    )

    data class Evolution(val grain: Grain, val points: List<Point>, val tendance: String)

    /**
     * Returns null when the date cannot be parsed, so that game drops out of evolution.
     */
    private fun dateDe(f: FichePartie): LocalDate? = try {
        LocalDate.parse(f.date.substringBefore(' '), DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    } catch (_: Exception) {
        null
    }

    private fun debutDe(d: LocalDate, g: Grain): LocalDate = when (g) {
        Grain.JOUR -> d
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. A Thursday (4) steps back 3
        // days.
        Grain.SEMAINE -> d.minusDays((d.dayOfWeek.value - 1).toLong()) // lundi
        Grain.MOIS -> d.withDayOfMonth(1)
    }

    private fun suivant(d: LocalDate, g: Grain): LocalDate = when (g) {
        Grain.JOUR -> d.plusDays(1)
        Grain.SEMAINE -> d.plusWeeks(1)
        Grain.MOIS -> d.plusMonths(1)
    }

    private val months = arrayOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    )

    private val mois = arrayOf(
        "janv.", "févr.", "mars", "avr.", "mai", "juin", "juil.", "août", "sept.", "oct.", "nov.", "déc."
    )

    /**
     * Month buckets show a two-digit year, such as "mars 24". Day and week buckets order day and
     * month according to the current language.
     */
    private fun etiquette(d: LocalDate, g: Grain): String = when (g) {
        Grain.MOIS ->
            if (Langue.actuelle == Langue.EN) "${months[d.monthValue - 1]} ${d.year % 100}"
            else "${mois[d.monthValue - 1]} ${d.year % 100}"
        else ->
            if (Langue.actuelle == Langue.EN) "%02d/%02d".format(d.monthValue, d.dayOfMonth)
            else "%02d/%02d".format(d.dayOfMonth, d.monthValue)
    }

    /**
     * Évolution des résultats et de la précision sur la période « [jours] derniers jours » (null = tout
     * l'historique), au grain quotidien / hebdo / mensuel selon la longueur de la période.
     */
    fun evolution(jours: Int?, aujourdHui: LocalDate = LocalDate.now()): Evolution {
        // Les parties inscrites, datées, avec leur Elo reconstitué.
        val elos = courbeElo()
        // Each triple holds a date, its game and the rating at the same index in elos.
        val datees = parties.indices.mapNotNull { i -> dateDe(parties[i])?.let { Triple(it, parties[i], elos[i]) } }
        if (datees.isEmpty()) return Evolution(Grain.JOUR, emptyList(), "")
        val premier = datees.minOf { it.first }

        // The bounds are inclusive. With jours = 7 and today on the 10th, the period starts on the
        // 4th and t is 7. When jours is null, the period starts at the earliest dated game.
        val debutPeriode = if (jours == null) premier else aujourdHui.minusDays(jours.toLong() - 1)
        val t = ChronoUnit.DAYS.between(debutPeriode, aujourdHui) + 1
        // For example, 30 days gives daily buckets, 365 days gives weekly buckets and 401 days
        // gives monthly buckets.
        val g = when {
            t <= 45 -> Grain.JOUR
            t <= 400 -> Grain.SEMAINE
            else -> Grain.MOIS
        }

        // Elo « à date » : celui des dernières parties avant la période (point de départ de la courbe).
        var eloCourant = datees.lastOrNull { it.first < debutPeriode }?.third
        val points = mutableListOf<Point>()

        // The first bucket is aligned to a Monday or to the 1st of the month and can start before
        // debutPeriode. The filter below then excludes games dated earlier than the period.
        var d = debutDe(debutPeriode, g)
        while (!d.isAfter(aujourdHui)) {
            val fin = suivant(d, g)
            val ici = datees.filter { it.first >= d && it.first < fin && it.first >= debutPeriode }
            // Empty buckets carry the last known rating forward, so the curve has no gaps after
            // its first game.
            if (ici.isNotEmpty()) eloCourant = ici.last().third
            val n = ici.size
            points += Point(
                debut = d,
                etiquette = etiquette(d, g),
                parties = n,
                gagnees = ici.count { it.second.resultat == 1 },
                nulles = ici.count { it.second.resultat == 0 },
                perdues = ici.count { it.second.resultat == -1 },
                perte = if (n == 0) null else ici.sumOf { it.second.perteMoyenne } / n,
                gaffes = if (n == 0) null else ici.sumOf { it.second.gaffes }.toDouble() / n,
                elo = eloCourant,
            )
            d = fin
        }
        return Evolution(g, points, tendance(points))
    }

    private fun tendance(points: List<Point>): String {
        val joues = points.filter { it.parties > 0 }
        if (joues.isEmpty()) return tr("Aucune partie sur cette période.", "No games in this period.")
        val total = joues.sumOf { it.parties }
        val morceaux = mutableListOf(
            tr(
                "${total} partie${if (total > 1) "s" else ""} sur la période",
                "${total} game${if (total > 1) "s" else ""} in this period"
            )
        )

        // Direction de l'Elo : premier → dernier point rencontré.
        val elos = points.mapNotNull { it.elo }
        // Compares the first and last non-null ratings across all points, including ones carried
        // into empty buckets.
        if (elos.size >= 2) {
            val ecart = elos.last() - elos.first()
            morceaux += when {
                ecart > 0 -> tr("Elo en hausse de $ecart", "Elo up by $ecart")
                ecart < 0 -> tr("Elo en baisse de ${-ecart}", "Elo down by ${-ecart}")
                else -> tr("Elo stable", "Elo steady")
            } + " (${elos.first()} → ${elos.last()})"
        }

        // Précision : première moitié vs seconde moitié (sur les périodes actives).
        if (joues.size >= 2) {
            // With 5 active buckets, moitie is 2: the first 2 buckets are compared with the last
            // 3.
            val moitie = joues.size / 2
            val avant = joues.take(moitie).map { it.perte!! }.average()
            val apres = joues.drop(moitie).map { it.perte!! }.average()
            // A change of less than 5 in rounded average loss counts as stable accuracy.
            val diff = (apres - avant).roundToInt()
            morceaux += when {
                diff <= -5 -> tr(
                    "vos coups sont plus précis (perte moyenne ${avant.roundToInt()} → ${apres.roundToInt()})",
                    "your moves are more accurate (average loss ${avant.roundToInt()} → ${apres.roundToInt()})"
                )
                diff >= 5 -> tr(
                    "vos coups sont moins précis (perte moyenne ${avant.roundToInt()} → ${apres.roundToInt()})",
                    "your moves are less accurate (average loss ${avant.roundToInt()} → ${apres.roundToInt()})"
                )
                else -> tr(
                    "précision stable (perte moyenne ≈ ${apres.roundToInt()})",
                    "steady accuracy (average loss ≈ ${apres.roundToInt()})"
                )
            }
        }
        // Joins the game count, the rating trend and the accuracy trend, when present, into a
        // single sentence.
        return morceaux.joinToString(", ") + "."
    }
}
