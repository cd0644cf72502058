package com.zalsavex.echecs.bureau

/** Une explication guidée pour l'écran : numéro, étapes et titre. */
data class Explication(val id: Int, val etapes: List<Etape>, val titre: String)
