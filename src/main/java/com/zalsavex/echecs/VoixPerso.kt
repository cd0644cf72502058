package com.zalsavex.echecs

/**
 * Voix d'un personnage : voix [a], voix [b] facultative avec son poids [poidsB].
 * Le [genre] est le premier caractère de [a].
 */
data class VoixPerso(
    val a: String,
    val b: String? = null,
    val poidsB: Double = 0.0,
) {
    /**
     * Throws StringIndexOutOfBoundsException when a is empty.
     */
    val genre: Char get() = a[0]
}
