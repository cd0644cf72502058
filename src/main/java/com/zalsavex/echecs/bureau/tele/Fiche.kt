/*
 * Immutable record of four strings plus lidMin, defaulting to zero.
 */
package com.zalsavex.echecs.bureau.tele

class Fiche(
    val id: String, val nom: String, val levres: String, val humeur: String,
    val lidMin: Double = 0.0
)
