/*
 * Holds a fixed catalogue of nine character records, each built from an id, a display name, a hex
 * colour string and a keyword such as neutre, with only the sphinx passing an extra number.
 */
package com.zalsavex.echecs.bureau.tele

// ---------- les neuf personnages ----------
object Personnages {
    val LISTE = listOf(
        Fiche("professeur", "Le Professeur", "#b0615b", "neutre"),
        Fiche("camille",    "Camille, la coach", "#cf4f68", "content"),
        Fiche("mamie",      "Mamie Rose", "#d4727c", "content"),
        Fiche("gaston",     "Gaston le farceur", "#a9505a", "moqueur"),
        Fiche("general",    "Le Général", "#a85a52", "colere"),
        Fiche("champion",   "Le Champion", "#8a4040", "content"),
        Fiche("commentateur","Le Commentateur", "#b85c58", "surpris"),
        Fiche("historien",  "L'Historien", "#b0605a", "neutre"),
        Fiche("sphinx",     "Le Sphinx", "#8c3a2f", "pensif", 0.42),
    )
    /**
     * Looks up by id; an unknown id falls back to the first entry, the professeur.
     */
    fun fiche(id: String) = LISTE.firstOrNull { it.id == id } ?: LISTE[0]
}
