package com.zalsavex.echecs.bureau

import java.awt.Color

/** Un thème de couleurs complet : le fond de la fenêtre, le papier des cartes
 *  et les accents. */
class ThemeCouleurs(
    val nom: String, val en: String, val sombre: Boolean,
    val fondHaut: Color, val fondBas: Color,
    val encre: Color, val doux: Color,
    val papier: Color, val papierBas: Color, val bordure: Color,
    val bulle: Color, val carte: Color,
    val or: Color, val argent: Color,
    val boutons: List<Color>,
)
