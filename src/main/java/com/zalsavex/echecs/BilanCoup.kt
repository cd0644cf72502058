package com.zalsavex.echecs

/**
 * profondeurVerif stays 0 without verification. positions sums the nodes of every search. After
 * verification, scoreAvant is at least scoreApres.
 */
data class BilanCoup(
    val coup: Coup,
    val qualite: Qualite,
    /** Perte en centipions (0 si meilleur). */
    val perte: Int,
    val meilleur: Coup,
    /** Suite moteur après avoir joué [coup] (side-to-move relatif). */
    val suiteApres: List<Coup>,
    /** Meilleure suite possible depuis la position d'avant le coup. */
    val suiteMeilleure: List<Coup>,
    /** Score en centipions relatif au camp qui joue (négatif = mauvais). */
    val scoreAvant: Int,
    val scoreApres: Int,
    val dejaGagne: Boolean = false,
    /** Profondeur atteinte par la première recherche. */
    val profondeur: Int = 0,
    val profondeurVerif: Int = 0,
    val positions: Long = 0
)
