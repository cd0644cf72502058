package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.Position

/**
 * Une étape : la position, le coup éventuel, la couleur de sa flèche,
 * le texte et ce qui s'affiche (le texte par défaut).
 */
data class Etape(
    val position: Position,
    val coup: Coup?,
    val couleur: CouleurFleche,
    val texte: String,
    val affiche: String = texte,
)
