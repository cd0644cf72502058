package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr

/**
 * Son joué quand une pièce est déplacée.
 * AUCUN = silence. Le choix est mémorisé dans les préférences.
 */
enum class SonDeplacement(val fr: String, val en: String, val fichier: String?) {
    AUCUN("Aucun son", "No sound", null),
    BOIS_FEUTRE("Bois feutré", "Felted wood", "1-bois-feutre"),
    BOIS_CLAIR("Bois clair", "Light wood", "2-bois-clair"),
    MARBRE("Marbre", "Marble", "3-marbre"),
    GLISSE_ET_POSE("Glissé et posé", "Slide and set down", "4-glisse-et-pose"),
    FEUTRINE("Feutrine", "Felt", "5-feutrine"),
    VERRE("Verre", "Glass", "6-verre"),
    MAGNETIQUE("Magnétique", "Magnetic", "7-magnetique"),
    BULLE("Bulle", "Bubble", "8-bulle");

    /** Nom affiché dans la langue actuelle. */
    val nom: String get() = tr(fr, en)

    companion object {
        // The choice is saved as an ordinal, so reordering or inserting constants changes what
        // saved values mean. An out-of-range value falls back to BOIS_FEUTRE.
        var choix: SonDeplacement
            get() = entries.getOrElse(Prefs.int_("sonDeplacement", BOIS_FEUTRE.ordinal)) { BOIS_FEUTRE }
            set(v) = Prefs.mettre("sonDeplacement", v.ordinal)
    }
}
