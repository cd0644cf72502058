package com.zalsavex.echecs

/** Rapport sur un coup joué par l'IA. */
data class RapportIA(
    val elo: Int,
    val coup: Coup,
    val methode: String,
    val profondeur: Int,
    val noeuds: Long,
    val tempsMs: Long,
    val score: Int,
    val scoreMeilleur: Int,
    val variante: List<Coup>,
    val candidats: List<Triple<Coup, Int, Double>>,
    val temperature: Double,
    val probaGaffe: Double
)
