package com.zalsavex.echecs

/**
 * Un coup. promotion = 0 si aucune, sinon le type de pièce choisi
 * (2 cavalier, 3 fou, 4 tour, 5 dame).
 */
data class Coup(val de: Int, val vers: Int, val promotion: Int = 0) {
    override fun toString(): String {
        val base = nomCase(de) + nomCase(vers)
        // The piece letter is appended in lowercase. Any other value, including 0, adds nothing.
        val p = when (promotion) {
            2 -> "n"
            3 -> "b"
            4 -> "r"
            5 -> "q"
            else -> ""
        }
        return base + p
    }
}
