package com.zalsavex.echecs.bureau

/** Mesures système : CPU, mémoire, GPU. */
class MesureSysteme(
    val cpuSysteme: Double,
    val cpuJeu: Double,
    val ramTotaleMo: Long,
    val ramLibreMo: Long,
    val vramTotaleMo: Long,
    val vramUtiliseeMo: Long,
    val modeles: List<Pair<String, Long>>,
    val gpu: String,
)
