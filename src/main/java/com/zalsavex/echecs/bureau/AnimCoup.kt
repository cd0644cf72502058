package com.zalsavex.echecs.bureau

// ---------------------------------------------------------------------------
// Coup en cours d'animation : la pièce glisse de sa case à l'autre.
// ---------------------------------------------------------------------------
class AnimCoup(
    val de: Int, val vers: Int,
    val piece: Int, val prise: Int,          // type en jeu, et type capturé (VIDE sinon)
    val tour: Pair<Int, Int>?,               // tour accompagnatrice (roque), sinon null
    val debut: Long,
    val duJoueur: Boolean, val echec: Int, val cavalier: Boolean,
    val glisse: Double,       // durée du glissé, en secondes
    val spectacle: Boolean,
    val vitesse: Double,      // > 1 : lecture accélérée ; < 1 : ralenti
) {
    /** Constantes d'animation et durée du trajet. */
    companion object {
        const val REBOND = 0.16
        const val TREMBLE = 1.3

        /** Durée du trajet de [de] à [vers], selon la pièce et la prise. */
        fun trajet(de: Int, vers: Int, cavalier: Boolean, prise: Boolean = false): Double =
            if (prise) 0.85 + 0.03 * Bruits.distance(de, vers)
            else if (cavalier) 0.5142857142857143
            else (0.20 + 0.045 * Bruits.distance(de, vers)) / 0.7
    }
    /** Durée totale de l'animation, en secondes. */
    val duree: Double get() = glisse + (if (prise != 0 && spectacle) 0.8 else 0.5) / vitesse
    val impact: Double get() = if (prise != 0 && spectacle) 0.93 else 1.0
}
