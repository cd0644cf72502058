/*
 * Possible outcomes of reading a move input, from a legal or ambiguous move to a pending
 * promotion, a rejection or no match.
 */
package com.zalsavex.echecs

// --- Intent / dialogue ---
sealed class Saisie {
    data class Valide(val coup: Coup) : Saisie()
    data class Ambigu(val candidats: List<Coup>) : Saisie()
    data class PromotionDemandee(val de: Int, val vers: Int) : Saisie()
    data class Illegal(val raison: String) : Saisie()
    data class AConfirmer(val coup: Coup) : Saisie()
    data object Incompris : Saisie()
}
