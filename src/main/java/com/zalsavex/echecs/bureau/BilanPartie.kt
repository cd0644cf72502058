/*
 * Holds the summary of one game: opponent, rating, outcome, move count, opening, per-quality
 * scores and aids used.
 */
package com.zalsavex.echecs.bureau

/** Le bilan d’une partie. */
class BilanPartie(
    val date: Long,
    val adversaire: String,
    val elo: Int,
    val issue: Int,
    val coups: Int,
    val ouverture: String,
    val notes: Map<QualiteJoueur, Double>,
    val aides: List<String>,
) {
    /**
     * True when the aids list has at least one entry.
     */
    val avecAides: Boolean get() = aides.isNotEmpty()
}
