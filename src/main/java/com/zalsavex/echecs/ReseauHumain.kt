package com.zalsavex.echecs

import kotlin.math.exp
import kotlin.random.Random

/**
 * Choix de coups « humains » à partir des scores du réseau neuronal :
 * softmax sur les coups légaux, puis tirage selon la distribution obtenue.
 */
class ReseauHumain(private val predicteur: Predicteur) {

    /**
     * Probabilité de jouer chaque coup légal, selon le réseau, triée par probabilité décroissante.
     *
     * [temperature] divise les scores avant le softmax (au moins 0,05).
     */
    fun probabilites(
        pos: Position,
        elo: Int,
        temperature: Double = 1.0,
        legaux: List<Coup> = pos.coupsLegaux()
    ): List<Pair<Coup, Double>> {
        val e = EntreeReseau.de(pos)
        val s = predicteur.scores(e.plateau, e.roques, e.priseEnPassant, elo.toFloat())

        // On ne garde que les coups sans promotion ou avec la promotion en dame ; s'il n'en reste aucun, tous les coups légaux.
        val retenus = legaux.filter { it.promotion == 0 || it.promotion == DAME }.ifEmpty { legaux }
        // Temperatures at or below 0.05, including zero and negative ones, act as 0.05, so the
        // division stays finite.
        val t = if (temperature <= 0.05) 0.05 else temperature
        // Softmax sur les coups retenus, stabilisé par le score maximal.
        val v = retenus.map { s[e.indice(it)] / t }
        // Subtracting the maximum keeps every exp at most 1, so large scores cannot overflow;
        // max() throws if there are no legal moves.
        val m = v.max()
        val w = v.map { exp(it - m) }
        val somme = w.sum()
        return retenus.indices.map { retenus[it] to w[it] / somme }.sortedByDescending { it.second }
    }

    /** Tire un coup selon cette distribution (échantillonnage). */
    fun choisir(pos: Position, elo: Int, temperature: Double = 1.0, hasard: Random = Random.Default): Pair<Coup, List<Pair<Coup, Double>>> {
        val p = probabilites(pos, elo, temperature)
        var tirage = hasard.nextDouble()
        // Subtracts each probability from the draw until it reaches zero.
        for ((c, q) in p) { tirage -= q; if (tirage <= 0) return c to p }
        // Rounding can leave a small remainder, and then the most probable move is returned.
        return p.first().first to p
    }
}
