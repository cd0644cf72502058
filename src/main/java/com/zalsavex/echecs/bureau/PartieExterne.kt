/*
 * Plain data holder for one external game: ratings, result, ending, opening and move count.
 */
package com.zalsavex.echecs.bureau

class PartieExterne(
    val date: Long, val cadence: String, val blancs: Boolean, val classement: Int,
    val adversaire: String, val classementAdversaire: Int, val resultat: Int,
    val fin: String, val eco: String, val ouverture: String, val coups: Int
)
