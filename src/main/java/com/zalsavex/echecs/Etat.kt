package com.zalsavex.echecs

/** État de la partie. */
enum class Etat {
    EN_COURS,
    MAT,
    /**
     * Stalemate has its own value, separate from the three draw states below.
     */
    PAT,

    /** Nulles : matériel insuffisant, règle des 50 coups, répétition. */
    NULLE_MATERIEL,
    NULLE_50_COUPS,
    NULLE_REPETITION
}
