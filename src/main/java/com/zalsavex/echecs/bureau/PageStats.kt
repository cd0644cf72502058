package com.zalsavex.echecs.bureau

import java.awt.Color

/** Couleurs de la page des statistiques. */
private val BLEU = Color(37, 99, 235)
/**
 * These colours are private and visible only inside this file.
 */
private val ORANGE = Color(234, 120, 20)
private val GRIS = Color(110, 110, 120)
private val FOND = Color(250, 250, 252)
