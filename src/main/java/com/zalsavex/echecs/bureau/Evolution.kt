package com.zalsavex.echecs.bureau

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import kotlin.math.min

/** Palette de l'évolution : texte, grilles et axes. */
internal val TEXTE = Color(30, 30, 40)
internal val GRILLE = Color(225, 225, 232)
internal val GRIS_AXE = Color(110, 110, 120)

/** Dessine des dates sous l'axe X du graphique : au plus 7 étiquettes espacées
 *  uniformément, centrées sur leur abscisse. */
internal fun dessinerDates(g: Graphics2D, etiquettes: List<String>, x0: Int, w: Int, yAxe: Int) {
    if (etiquettes.isEmpty()) return
    g.color = GRIS_AXE
    g.font = Font("SansSerif", Font.PLAIN, 11)
    val n = etiquettes.size
    val nb = min(7, n)
    // Labels are picked evenly from first to last; with 10 labels this gives indices 0, 1, 3, 4,
    // 6, 7, 9.
    val indices = if (nb <= 1) listOf(0) else (0 until nb).map { i -> i * (n - 1) / (nb - 1) }.distinct()
    for (i in indices) {
        // A single label is centred, which also avoids dividing by zero.
        val x = if (n == 1) x0 + w / 2 else x0 + (i.toDouble() / (n - 1) * w).toInt()
        val t = etiquettes[i]
        g.drawString(t, x - g.fontMetrics.stringWidth(t) / 2, yAxe + 16)
    }
}
