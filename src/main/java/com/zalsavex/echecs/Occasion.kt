/*
 * Seven plain constants, carrying no data beyond name and ordinal.
 */
package com.zalsavex.echecs

/** Circonstance déclenchante. */
enum class Occasion {
    ACCUEIL, BON_COUP, FAIBLE_COUP, VICTOIRE_IA, DEFAITE_IA, NULLE, REPRISE
}
