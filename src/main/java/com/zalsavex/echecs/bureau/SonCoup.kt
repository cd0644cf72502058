/*
 * Lists the move-sound choices with French and English labels; nom picks the label for the current
 * language through tr.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr

enum class SonCoup(val fr: String, val en: String) {
    AUCUN("Aucun son", "No sound"),
    BOIS("Pièce en bois", "Wooden piece"),
    CLOCHETTE("Clochette", "Little bell"),
    BIP("Double bip", "Double beep"),
    CARILLON("Carillon", "Chime"),
    GOUTTE("Goutte d'eau", "Water drop");

    /** Nom affiché dans la langue actuelle. */
    val nom: String get() = tr(fr, en)
}
