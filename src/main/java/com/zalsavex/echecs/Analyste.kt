package com.zalsavex.echecs

import kotlin.math.abs

/**
 * L'analyste : évalue la qualité du coup joué par la perte en centipions par rapport au meilleur coup.
 *
 * Qualité selon la perte en centipions :
 *   ≤ 15 : Meilleur · ≤ 90 : Bon · ≤ 180 : Imprécision · ≤ 320 : Erreur · > 320 : Gaffe
 */
class Analyste(
    private val profondeur: Int = 6,
    private val noeudsMax: Long = 400_000,
    private val seuilVerif: Int = 60,
    private val verifMeilleur: Boolean = false
) {
    private val recherche = Recherche()

    fun analyser(pos: Position, coup: Coup, partie: List<Position> = emptyList()): BilanCoup {
        // 1) position de départ : meilleur coup connu + score au trait
        val avant = recherche.chercher(pos, profondeur, maxNoeuds = noeudsMax, partie = partie)
        // If the search returns no move, the played move stands in as best, so the loss becomes 0.
        var meilleur = avant.meilleur ?: coup
        // Variante principale « meilleure suite possible » : part de la position avant.
        var suiteMeilleure = avant.variante

        // 2) après le coup joué : score (au trait adverse → on le nie).
        val apresPos = pos.jouer(coup)
        // A position with no legal moves is not searched: mate scores -100000 for the side now to
        // move, and stalemate scores 0.
        val apres = if (apresPos.coupsLegaux().isEmpty())
            Resultat(null, if (apresPos.enEchec()) -Recherche.MAT else 0, 0, emptyList(), 0)
        else recherche.chercher(apresPos, profondeur - 1, maxNoeuds = noeudsMax, partie = partie + pos)
        val scoreApres = -apres.score

        // 3) Score du meilleur coup possible : si le coup joué EST le meilleur,
        //    même score, pas besoin de rechercher une seconde fois la position.
        val scoreMeilleur = if (coup == meilleur) scoreApres else {
            val pm = pos.jouer(meilleur)
            // These values are already from the mover's side, so they are not negated.
            if (pm.coupsLegaux().isEmpty()) (if (pm.enEchec()) Recherche.MAT else 0)
            else -recherche.chercher(pm, profondeur - 1, maxNoeuds = noeudsMax, partie = partie + pos).score
        }
        var noeudsTotaux = avant.noeuds + apres.noeuds
        var profVerif = 0
        var scoreAvantFinal = scoreMeilleur
        var scoreApresFinal = scoreApres
        // Clamped at 0 because the two separate searches can rate the best move below the played
        // one.
        var perte = if (coup == meilleur) 0 else maxOf(0, scoreMeilleur - scoreApres)

        // 4) Vérification plus profonde si le coup est reproché (seuil < perte < 400)
        //    ou, sur demande, s'il paraît bon.
        val verifReproche = coup != meilleur && perte > seuilVerif && perte < 400
        val verifBon = verifMeilleur && !verifReproche && perte <= seuilVerif
        // Depth 10 or more skips verification, which keeps it at most 11 plies.
        if ((verifReproche || verifBon) && profondeur < 10) {
            // A separate instance, so the verification searches do not share state with the main
            // one.
            val verif = Recherche()
            // With the default limit, 400000 × 4 gives 1600000 nodes per verification search.
            val bonus = noeudsMax * 4   // ×4 nœuds
            // Recherche plus profonde du meilleur coup depuis la position de départ.
            if (verifBon) {
                val rVerif = verif.chercher(pos, profondeur + 2, maxNoeuds = bonus, partie = partie)
                noeudsTotaux += rVerif.noeuds
                rVerif.meilleur?.let { autre ->
                    meilleur = autre
                    suiteMeilleure = rVerif.variante
                }
            }
            // If the deeper search agrees with the played move, the loss becomes 0.
            if (meilleur != coup) {
                // Compare le coup joué et le meilleur coup à profondeur + 1.
                val rJoue = if (apresPos.coupsLegaux().isEmpty()) null
                    else verif.chercher(apresPos, profondeur + 1, maxNoeuds = bonus, partie = partie + pos)
                val scoreJoueV = if (rJoue != null) -rJoue.score
                    else if (apresPos.enEchec()) Recherche.MAT else 0
                val pM = pos.jouer(meilleur)
                val rMeil = if (pM.coupsLegaux().isEmpty()) null
                    else verif.chercher(pM, profondeur + 1, maxNoeuds = bonus, partie = partie + pos)
                val scoreMeilleurV = if (rMeil != null) -rMeil.score
                    else if (pM.enEchec()) Recherche.MAT else 0
                noeudsTotaux += (rJoue?.noeuds ?: 0L) + (rMeil?.noeuds ?: 0L)
                // Adds 1 for the root move. A position with no legal moves counts as reaching
                // depth + 1.
                profVerif = 1 + minOf(rJoue?.profondeur ?: (profondeur + 1),
                    rMeil?.profondeur ?: (profondeur + 1))
                scoreApresFinal = scoreJoueV
                // Keeps scoreAvant at or above scoreApres, because the played move may score
                // better than the earlier best.
                scoreAvantFinal = maxOf(scoreMeilleurV, scoreJoueV)
                perte = maxOf(0, scoreMeilleurV - scoreJoueV)
            } else perte = 0 // meilleur coup : pas de comparaison
        }

        // Déprécier si la position était déjà largement gagnante après le coup
        val dejaGagne = scoreApresFinal >= 500
        val qualite = when {
            coup == meilleur || perte <= 15 -> Qualite.MEILLEUR
            // Placed before the loss bands, so a winning position limits any loss to BON. The
            // MEILLEUR check still comes first.
            dejaGagne -> Qualite.BON
            perte <= 90 -> Qualite.BON
            perte <= 180 -> Qualite.IMPRECISION
            perte <= 320 -> Qualite.ERREUR
            else -> Qualite.GAFFE
        }
        // suiteApres always comes from the first search and is empty when the move ends the game.
        return BilanCoup(coup, qualite, perte, meilleur, apres.variante, suiteMeilleure,
            scoreAvantFinal, scoreApresFinal, dejaGagne,
            avant.profondeur, profVerif, noeudsTotaux)
    }

    /** Évalue une position au score ABSOLU (positif = avantage Blancs). */
    fun scorePourBlancs(pos: Position, partie: List<Position> = emptyList()): Int {
        return if (pos.coupsLegaux().isEmpty()) {
            // A mate with White to move is scored -100000.
            if (pos.enEchec()) (if (pos.traitAuxBlancs) -Recherche.MAT else Recherche.MAT) else 0
        } else recherche.chercher(pos, profondeur, maxNoeuds = noeudsMax, partie = partie).let { r ->
            if (pos.traitAuxBlancs) r.score else -r.score
        }
    }

    /** Évaluation de la position en une phrase. */
    fun evaluationParlee(pos: Position, partie: List<Position> = emptyList()): String {
        val r = recherche.chercher(pos, profondeur, maxNoeuds = noeudsMax, partie = partie)
        val pourBlancs = if (pos.traitAuxBlancs) r.score else -r.score
        // A mate score takes priority over the centipawn bands.
        r.matEn?.let { m -> // positif = le camp au trait mate en m
            val blancsMatent = (m > 0) == pos.traitAuxBlancs
            return tr(
                "Mat en ${kotlin.math.abs(m)} pour ${if (blancsMatent) "les blancs" else "les noirs"}.",
                "Mate in ${kotlin.math.abs(m)} for ${if (blancsMatent) "White" else "Black"}."
            )
        }
        // Bands use the absolute score. For example, -150 gives "Black has a clear advantage".
        return when (abs(pourBlancs)) {
            in 0..40 -> tr("La position est équilibrée.", "The position is balanced.")
            in 41..120 -> tr(
                "${if (pourBlancs > 0) "Les blancs" else "Les noirs"} sont un peu mieux.",
                "${if (pourBlancs > 0) "White" else "Black"} is slightly better.")
            in 121..300 -> tr(
                "${if (pourBlancs > 0) "Les blancs" else "Les noirs"} ont un net avantage.",
                "${if (pourBlancs > 0) "White" else "Black"} has a clear advantage.")
            else -> tr(
                "${if (pourBlancs > 0) "Les blancs" else "Les noirs"} sont en train de gagner.",
                "${if (pourBlancs > 0) "White" else "Black"} is winning.")
        }
    }
}
