package com.zalsavex.echecs

/**
 * Multilingue. Par défaut l'interface est en français ; l'anglais peut être
 * choisi à la place.
 *
 * Le texte affiché est écrit sur place, en paires `tr(fr, en)`, sans fichier
 * de traduction séparé.
 */
enum class Langue(val code: String, val nom: String) {
    FR("fr", "Français"),
    EN("en", "English");

    companion object {
        /** Langue courante de l'interface, lue par [tr]. */
        @Volatile
        var actuelle: Langue = FR

        /** Depuis un code de langue ("fr", "en-GB"…) ; inconnue ou nulle -> anglais. */
        fun depuisCode(c: String?): Langue {
            // Only the first two letters count, lowercased: "en-GB" and "EN" both give "en".
            val cible = c?.lowercase()?.take(2)
            // Unmatched or null codes fall back to English, not to the French default.
            return entries.firstOrNull { it.code == cible } ?: EN
        }
    }
}

/** Le texte dans la langue active : version française ou anglaise. */
fun tr(fr: String, en: String): String = if (Langue.actuelle == Langue.EN) en else fr
