package com.zalsavex.echecs.bureau.tele

import java.awt.Color

/** Définition d'un dégradé SVG : ses arrêts (offset, couleur, opacité), parsés. `attrs` = attributs
 *  bruts du nœud. */
class DefDegrade(
    /** true = radialGradient, false = linearGradient. */
    val radial: Boolean,
    val attrs: Map<String, String>,
    val stops: List<Triple<Float, Color, Float>>,
)
