/*
 * One score-sheet move: the constructor fixes the move's facts; annotation fields start null and
 * lists start empty, to be filled later.
 */
package com.zalsavex.echecs.bureau

class EntreeFeuille(
    val numero: Int, val demi: Int, val blancs: Boolean,
    val duJoueur: Boolean, val piece: Int, val texte: String,
    val prise: Int, val echec: Boolean,
) {
    var verdict: String? = null
    var detail: String? = null
    var popularite: Int? = null
    var habitude: Pair<Boolean, Int>? = null
    var duree: Double? = null
    val paroles = ArrayList<String>()
    val notes = ArrayList<String>()
}
