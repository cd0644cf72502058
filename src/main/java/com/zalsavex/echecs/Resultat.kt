package com.zalsavex.echecs

/** Résultat d'une recherche. */
data class Resultat(
    val meilleur: Coup?,
    val score: Int,
    val profondeur: Int,
    val variante: List<Coup>,
    val noeuds: Long
) {
    /** Distance au mat en coups (+ si on mate, − si on se fait mater), sinon null. */
    val matEn: Int? get() {
        // Scores within 500 of ±100000 are mates; for example, 99997 gives 3 half-moves, which is
        // mate in 2.
        if (kotlin.math.abs(score) < 99500) return null
        val demi = Recherche.MAT - kotlin.math.abs(score) // demi-coups jusqu'au mat
        val coups = (demi + 1) / 2
        return if (score > 0) coups else -coups
    }
}
