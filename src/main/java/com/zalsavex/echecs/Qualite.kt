package com.zalsavex.echecs

/** Qualité d'un coup joué. */
enum class Qualite(private val fr: String, private val en: String) {
    /**
     * Declared from best to worst; reordering changes each constant's ordinal and compareTo
     * result.
     */
    MEILLEUR("Meilleur coup", "Best move"),
    BON("Bon coup", "Good move"),
    IMPRECISION("Imprécision", "Inaccuracy"),
    ERREUR("Erreur", "Mistake"),
    GAFFE("Gaffe", "Blunder");

    /** Libellé à prononcer (dans la langue courante). */
    val parle: String get() = tr(fr, en)
}
