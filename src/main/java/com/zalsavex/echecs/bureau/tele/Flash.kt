/*
 * Immutable holder pairing a category string, a colour and a text.
 */
package com.zalsavex.echecs.bureau.tele

import java.awt.Color

class Flash(val categorie: String, val couleur: Color, val texte: String)
