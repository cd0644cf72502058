/*
 * Holds French and English label and explanation texts for each hardware profile; nom and
 * explication are getters, so each read calls tr again rather than keeping one chosen text.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr

// Profils matériels, du plus léger au plus complet.
enum class Profil(val fr: String, val en: String, val explFr: String, val explEn: String) {
    LEGER("léger", "light",
        "sans IA locale ni voix réalistes", "no local AI or realistic voices"),
    MOYEN("moyen", "medium",
        "voix réalistes possibles, sans IA locale", "realistic voices possible, no local AI"),
    FORT("fort", "strong",
        "tout est proposé", "everything is offered");

    val nom get() = tr(fr, en)
    val explication get() = tr(explFr, explEn)
}
