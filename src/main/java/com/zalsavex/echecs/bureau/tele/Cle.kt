package com.zalsavex.echecs.bureau.tele

/**
 * Une clé datée [t] : pince, direction, paume et pose de la main.
 */
class Cle(
    val t: Long,
    val pince: V3,
    val dir: V3,
    val paume: V3,
    val main: PoseMain,
    val enMain: Boolean = false,
    val lacet: Double = 0.0,
    val roulis: Double = 0.0,
    val regard: Pair<Double, Double>? = null,
)
