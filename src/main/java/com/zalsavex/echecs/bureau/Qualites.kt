package com.zalsavex.echecs.bureau

import java.awt.Color

/** Couleur et symbole d'un coup selon son rang de qualité. */
object Qualites {
    // Couleur d'un coup selon sa qualité.
    fun couleur(rang: Int): Color = when (rang) {
        // Any rank outside 0–3, negatives and values above 4 included, gets the blunder red.
        0 -> Color(0x21,0x99,0x54)                    // excellent — vert
        1 -> Color(0x46,0x8C,0xC8)                    // bon — bleu
        2 -> Color(0xCC,0x99,0x0D)                    // imprécision — jaune
        3 -> Color(0xE6,0x73,0x14)                    // erreur — orange
        else -> Color(0xD1,0x26,0x26)                 // gaffe — rouge
    }

    /** Symbole accolé au coup selon sa qualité. */
    fun icone(rang: Int): String = when (rang) {
        // Ranks 0, 1 and any unknown value get no symbol, whereas couleur paints unknown ranks
        // red.
        2 -> "?!"     // imprécision
        3 -> "?"      // erreur
        4 -> "??"     // gaffe
        else -> ""    // bon/excellent : rien
    }
}
