package com.zalsavex.echecs.bureau

// Les personnages qui vouvoient le joueur.
fun vouvoie(idPerso: String): Boolean =
    idPerso in setOf("professeur", "historien", "sphinx")
