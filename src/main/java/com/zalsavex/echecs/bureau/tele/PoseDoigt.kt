package com.zalsavex.echecs.bureau.tele

/** Pose des doigts : flexion [plie], ecartement [ecart] (0 par defaut) et [base]
 *  (par defaut egale a [plie]). */
class PoseDoigt(
    val plie: Double,
    val ecart: Double = 0.0,
    val base: Double = plie,
)
