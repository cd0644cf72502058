package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Qualite
import com.zalsavex.echecs.tr
import java.awt.Color

/**
 * Les verdicts d'analyse : leur liste, leur couleur et leur nom traduit.
 */
object Verdicts {

    /** Les sept verdicts, du meilleur au pire. */
    val tous = listOf(
        "Excellent coup",
        "Bon coup",
        "Imprécision",
        "Occasion manquée",
        "Coup risqué",
        "Erreur",
        "Gaffe",
    )

    /** La couleur d'un verdict ; tout verdict inconnu prend celle de la gaffe. */
    fun couleur(v: String): Color = when (v) {
        "Excellent coup" -> c(0.42, 0.32, 0.85)
        "Occasion manquée" -> c(0.10, 0.55, 0.62)
        "Imprécision" -> c(0.80, 0.60, 0.05)
        "Bon coup" -> c(0.13, 0.60, 0.33)
        "Erreur" -> c(0.90, 0.45, 0.08)
        "Coup risqué" -> c(0.75, 0.30, 0.60)
        else -> c(0.82, 0.15, 0.15)
    }

    /** Le nom du verdict, dans la langue du joueur ; tout verdict inconnu devient la gaffe. */
    fun nom(v: String): String = when (v) {
        "Excellent coup" -> tr("Excellent coup", "Excellent move")
        "Bon coup" -> tr("Bon coup", "Good move")
        "Imprécision" -> tr("Imprécision", "Inaccuracy")
        "Erreur" -> tr("Erreur", "Mistake")
        "Coup risqué" -> tr("Coup risqué", "Risky move")
        "Occasion manquée" -> tr("Occasion manquée", "Missed chance")
        else -> tr("Gaffe", "Blunder")
    }

    /**
     * Le verdict d'un coup, d'après sa qualité ; un meilleur coup remarquable
     * devient un excellent coup.
     */
    fun de(q: Qualite, remarquable: Boolean): String = when (q) {
        // Only the best move can become an excellent move. This mapping never yields a missed
        // chance or a risky move.
        Qualite.MEILLEUR -> if (remarquable) "Excellent coup" else "Bon coup"
        Qualite.BON -> "Bon coup"
        Qualite.IMPRECISION -> "Imprécision"
        Qualite.ERREUR -> "Erreur"
        Qualite.GAFFE -> "Gaffe"
    }

    /**
     * Turns 0–1 components into 0–255 by truncation, so 0.42 gives 107. A component above 1 would
     * go past 255, which Color rejects.
     */
    private fun c(r: Double, g: Double, b: Double) =
        Color((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
}
