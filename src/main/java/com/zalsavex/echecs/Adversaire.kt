package com.zalsavex.echecs

import kotlin.random.Random

/**
 * Adversaire calibré à un niveau Elo. Il combine :
 *   - la profondeur de recherche (qu'il "lit" les combinaisons ou non),
 *   - une probabilité de gaffe délibérée (coup légal au hasard),
 *   - un tirage parmi les meilleurs coups perçus.
 */
class Adversaire(
    val elo: Int,
    private val aleatoire: Random = Random.Default,
) {
    private val recherche = Recherche()

    /** Dernier raisonnement de l'IA. */
    var dernierRapport: RapportIA? = null
        private set

    /** Réseau humain optionnel : quand il est fourni, il joue à la place du moteur.
     *  Au premier échec il est retiré et le moteur reprend la main. */
    var reseau: ReseauHumain? = null

    /** Appelée quand le réseau a été désactivé après une erreur. */
    var surRepli: ((Throwable) -> Unit)? = null

    /** Température de tirage passée à ReseauHumain.choisir. */
    var temperatureReseau: Double = 1.0

    private data class Reglage(
        val profondeur: Int,
        val noeuds: Long,
        /** Température de tirage : plus elle est haute, plus on joue au hasard entre les bons coups. */
        val temperature: Double,
        /** Probabilité de jouer n'importe quel coup légal (gaffe). */
        val gaffe: Double,
    )

    private val reglage: Reglage = when {
        elo < 800  -> Reglage(1, 2_000L, 180.0, 0.20)
        elo < 1000 -> Reglage(2, 5_000L, 120.0, 0.12)
        elo < 1200 -> Reglage(2, 10_000L, 80.0, 0.07)
        elo < 1400 -> Reglage(3, 20_000L, 50.0, 0.04)
        elo < 1600 -> Reglage(3, 50_000L, 30.0, 0.02)
        elo < 1800 -> Reglage(4, 100_000L, 18.0, 0.01)
        elo < 2000 -> Reglage(5, 250_000L, 8.0, 0.0)
        else -> Reglage(64, 600_000L, 0.0, 0.0)
    }

    /** Filet anti-gaffe : le coup tiré par le réseau est vérifié par le moteur,
     *  avec une profondeur et un seuil qui dépendent de l'Elo. */
    var filetActif: Boolean = true
    /**
     * Derived from the Elo at construction; below 1400 it is null and network moves go unchecked.
     */
    var filet: Filet? = filetPour(elo)

    data class Filet(val profondeur: Int, val seuil: Int, val noeuds: Long)

    /** Vérifie le coup tiré par le réseau ; s'il est une gaffe, tire parmi les coups
     *  envisagés ACCEPTABLES selon la probabilité du réseau (à défaut, meilleur coup
     *  calculé). null = coup tiré OK. */
    private fun verifier(pos: Position, partie: List<Position>, tire: Coup, probas: List<Pair<Coup, Double>>,
        f: Filet,
    ): Triple<Coup, String, Int>? {
        // The reference search gets four times the node budget of the per-move scoring.
        val ref = recherche.chercher(pos, f.profondeur, 1_000L, f.noeuds * 4, partie)
        val meilleur = ref.score
        // Coups envisagés : les plus probables, au plus 10 ou jusqu'à 97 % de probabilité cumulée.
        val envisages = ArrayList<Pair<Coup, Double>>()
        var cumul = 0.0
        for (x in probas) {
            // The limits are checked before adding, so the move that crosses 97 % is still kept.
            // For 0.6, 0.3 and 0.08, all three are kept (cumulative 0.98).
            if (envisages.size >= 10 || cumul >= 0.97) break
            envisages.add(x)
            cumul += x.second
        }
        // Le coup tiré est toujours évalué.
        if (envisages.none { it.first == tire }) {
            probas.firstOrNull { it.first == tire }?.let { envisages.add(it) }
        }
        val scores = recherche.evaluerCertainsCoups(pos, envisages.map { it.first }, f.profondeur, partie, f.noeuds,
            maintenantMs() + FILET_MAX_MS,
        ).toMap()
        // The reference search and the per-move scoring run under different limits, so the higher
        // of the two is used as the benchmark.
        val meilleurConnu = maxOf(meilleur, scores.values.maxOrNull() ?: meilleur)
        // Un coup passe s'il ne perd pas plus que le seuil face au meilleur score connu.
        fun passe(c: Coup) = (scores[c] ?: -1_000_000) >= meilleurConnu - f.seuil
        if (passe(tire)) return null
        val restants = envisages.filter { passe(it.first) }
        if (restants.isEmpty()) {
            // If the reference search found no move, the drawn move is kept.
            val secours = ref.meilleur ?: return null
            return Triple(secours, tr("filet anti-gaffe : meilleur coup calculé", "blunder check: best computed move"), meilleur)
        }
        // The passing moves' probabilities no longer sum to 1, so the draw is scaled to their own
        // total.
        var r = aleatoire.nextDouble() * restants.sumOf { it.second }
        var choisi = restants.first().first
        for ((c, p) in restants) {
            r -= p
            if (r <= 0.0) { choisi = c; break }
        }
        return Triple(choisi, tr("réseau humain + filet anti-gaffe", "human network + blunder check"), scores[choisi] ?: meilleur)
    }

    /** Choisit un coup. Renvoie null si aucun coup légal. [partie] = positions déjà jouées,
     *  transmises à la recherche. */
    fun choisir(pos: Position, partie: List<Position> = emptyList(), tempsMs: Long = 0L): Coup? {
        val coups = pos.coupsLegaux()
        if (coups.isEmpty()) return null
        val debut = maintenantMs()
        // Coup forcé : aucune décision d'IA à raconter.
        if (coups.size == 1) return choisirRapport(debut, reglage, coups[0], tr("seul coup possible", "only legal move"), 0, 0, 0, listOf(coups[0]), emptyList())

        // Réseau humain (probabilités du jeu humain).
        val rn = reseau
        if (rn != null) {
            try {
                val (tire, probas) = rn.choisir(pos, elo, temperatureReseau, aleatoire)
                val f = filet
                if (f != null && filetActif) {
                    val verdict = verifier(pos, partie, tire, probas, f)
                    if (verdict != null) {
                        val (c, methode, score) = verdict
                        return choisirRapport(debut, reglage, c, methode, f.profondeur, score, score, listOf(c), probas.take(8).map { Triple(it.first, 0, it.second) })
                    }
                }
                return choisirRapport(debut, reglage, tire,
                    if (tire == probas.first().first) tr("réseau humain (coup le plus probable)", "human network (most likely move)")
                    else tr("réseau humain (tirage selon l'Elo)", "human network (draw by Elo)"),
                    0, 0, 0, listOf(tire), probas.take(8).map { Triple(it.first, 0, it.second) })
            } catch (e: Throwable) {
                reseau = null
                surRepli?.invoke(e)
            }
        }

        // Zero temperature would divide by zero in the softmax, so this level takes plain search
        // instead. Only Elo 2000 and above gets zero.
        if (reglage.temperature == 0.0) {
            val r = recherche.chercher(pos, reglage.profondeur, tempsMs, reglage.noeuds, partie)
            val c = r.meilleur ?: coups[0]
            return choisirRapport(debut, reglage, c, tr("meilleur coup", "best move"), r.profondeur, r.score, r.score, r.variante, listOf(Triple(c, r.score, 1.0)))
        }

        val notes = recherche.evaluerCoups(pos, reglage.profondeur, partie)
        val meilleur = notes.first().second

        // Distribution softmax sur les scores.
        val poids = notes.map { (_, s) -> Math.exp((s - meilleur) / reglage.temperature) }
        val total = poids.sum()
        // Each move's share mixes softmax and uniform weight: with gaffe 0.20 and 10 moves, every
        // move shows at least 0.02 even when its softmax weight is near zero.
        val liste = notes.mapIndexed { i, (c, s) -> Triple(c, s, (1 - reglage.gaffe) * poids[i] / total + reglage.gaffe / notes.size) }.sortedByDescending { it.third }

        // Mat trouvé : on le joue toujours, même au Elo bas.
        if (meilleur >= 99_998) return choisirRapport(debut, reglage, notes.first().first, tr("mat en un", "mate in one"), reglage.profondeur, meilleur, meilleur, listOf(notes.first().first), liste)

        // Gaffe volontaire : coup légal au hasard.
        if (aleatoire.nextDouble() < reglage.gaffe) {
            val c = coups[aleatoire.nextInt(coups.size)]
            return choisirRapport(debut, reglage, c, tr("gaffe volontaire", "deliberate blunder"), reglage.profondeur, notes.first { it.first == c }.second, meilleur, listOf(c), liste)
        }

        // Tirage pondéré parmi les coups perçus.
        var r = aleatoire.nextDouble() * total
        // If rounding leaves r just above zero after the loop, the first entry is played.
        var choisi = notes.first()
        for ((i, m) in poids.withIndex()) {
            r -= m
            if (r <= 0) { choisi = notes[i]; break }
        }
        val methode = if (choisi.first == notes.first().first) tr("meilleur coup (tirage pondéré)", "best move (weighted draw)") else tr("tirage pondéré", "weighted draw")
        return choisirRapport(debut, reglage, choisi.first, methode, reglage.profondeur, choisi.second, meilleur, listOf(choisi.first), liste)
    }

    private fun choisirRapport(debut: Long, reglage: Reglage, coup: Coup, methode: String, profondeur: Int,
        score: Int, meilleur: Int, variante: List<Coup>, candidats: List<Triple<Coup,
            Int, Double>>,
    ): Coup {
        dernierRapport = RapportIA(
        elo = elo, coup = coup, methode = methode, profondeur = profondeur,
        noeuds = recherche.noeudsExamines, tempsMs = maintenantMs() - debut,
        score = score, scoreMeilleur = meilleur, variante = variante, candidats = candidats,
        temperature = reglage.temperature, probaGaffe = reglage.gaffe,
        )
        return coup
    }

    companion object {
        /** Niveaux Elo de référence. */
        val NIVEAUX = listOf(600, 800, 1000, 1200, 1400, 1600, 1800, 2000, 2200)

        /** Délai maximal accordé à l'évaluation du filet anti-gaffe, en millisecondes. */
        const val FILET_MAX_MS = 2000L

        /**
         * Clamps to 600..2200, so 2500 becomes 2200 and 300 becomes 600.
         */
        fun eloValide(e: Int): Int = maxOf(600, minOf(2200, e))

        /** Filet par paliers d'Elo : aucun filet sous 1400 ; plus l'Elo monte, plus la
         *  recherche est profonde et plus le seuil d'acceptation est bas. */
        fun filetPour(elo: Int): Filet? = when {
            elo < 1400 -> null
            elo < 1600 -> Filet(2, 400, 3_000L)
            elo < 1800 -> Filet(2, 250, 5_000L)
            elo < 2000 -> Filet(3, 120, 15_000L)
            elo < 2200 -> Filet(4, 100, 30_000L)
            else -> Filet(6, 40, 150_000L)
        }
    }
}
