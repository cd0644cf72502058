package com.zalsavex.echecs.bureau

/** Un souvenir : un texte, la réponse donnée et le suivi de ses relances. */
class Souvenir(
    val date: Long,
    val texte: String,
    val reponse: String,
    var relances: Int = 0,   // combien de fois déjà rappelé
    var derniereRelance: Long = 0,
    var sansSuite: Boolean = false
)
