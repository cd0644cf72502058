package com.zalsavex.echecs.bureau

/** Palette active : chaque couleur est relue dans le thème actuel à chaque accès. */
object Teinte {
    /**
     * Getters rather than stored values, so a theme change shows up on the next access.
     */
    val encre get() = Themes.actuel.encre
    val doux get() = Themes.actuel.doux
    val or get() = Themes.actuel.or
    val argent get() = Themes.actuel.argent
    val papier get() = Themes.actuel.papier
    val papierBas get() = Themes.actuel.papierBas
    val bordure get() = Themes.actuel.bordure
    val bulle get() = Themes.actuel.bulle
}
