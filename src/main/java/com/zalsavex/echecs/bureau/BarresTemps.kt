/*
 * Draws a stacked bar chart of games per period, stacking won, drawn and lost counts from the
 * bottom up and scaling so the largest period total fills the plot height. maj swaps in new labels
 * and data and asks for a repaint, and paintComponent reads both fields to draw the legend, grid,
 * bars and date labels.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

/** Barres empilées d'activité : victoires (vert) / nulles (gris) / défaites (rouge) par période. */
class BarresTemps : JPanel() {
    private var etiquettes: List<String> = emptyList()
    /**
     * Each triple holds won, drawn and lost counts for one period, in the same order as
     * etiquettes.
     */
    private var donnees: List<Triple<Int, Int, Int>> = emptyList()   // gagnées, nulles, perdues

    init {
        preferredSize = Dimension(420, 190)
        background = Color.WHITE
    }

    fun maj(etiq: List<String>, d: List<Triple<Int, Int, Int>>) {
        etiquettes = etiq
        donnees = d
        repaint()
    }

    override fun paintComponent(g0: Graphics) {
        super.paintComponent(g0)
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.font = Font("SansSerif", Font.BOLD, 14)
        g.color = TEXTE
        g.drawString(tr("Parties jouées", "Games played"), 10, 18)
        // Légende
        val couleurs = arrayOf(Color(34, 160, 90), Color(160, 160, 170), Color(210, 60, 70))
        val noms = arrayOf(tr("gagnées", "won"), tr("nulles", "drawn"), tr("perdues", "lost"))
        g.font = Font("SansSerif", Font.PLAIN, 12)
        var lx = 130
        for (k in 0..2) {
            g.color = couleurs[k]; g.fillRect(lx, 8, 11, 11)
            g.color = TEXTE; g.drawString(noms[k], lx + 15, 18)
            lx += 22 + g.fontMetrics.stringWidth(noms[k])
        }
        // Zone
        val x0 = 52; val y0 = 30
        val w = width - x0 - 16; val h = height - y0 - 34
        // The floor of 1 keeps the division below from dividing by zero; totals 3, 7 and 2 give
        // maxi 7, so the 7-game bar spans the full height h.
        val maxi = maxOf(1, donnees.maxOfOrNull { it.first + it.second + it.third } ?: 0)
        if (donnees.isEmpty() || donnees.all { it.first + it.second + it.third == 0 }) {
            g.color = GRIS_AXE
            g.drawString(tr("Aucune partie sur cette période.", "No games in this period."), x0, y0 + h / 2)
            return
        }
        g.color = GRILLE
        for (k in 0..4) { val yy = y0 + h * k / 4; g.drawLine(x0, yy, x0 + w, yy) }
        g.color = GRIS_AXE
        g.drawString(maxi.toString(), x0 - 6 - g.fontMetrics.stringWidth(maxi.toString()), y0 + 4)
        g.drawString("0", x0 - 14, y0 + h + 4)
        val n = donnees.size
        // Each period gets an equal slot of width pas, and its bar fills 70% of that slot but is
        // never narrower than 2 px; w=352 and n=4 give pas=88 and larg=61.
        val pas = w.toDouble() / n
        val larg = maxOf(2, (pas * 0.7).toInt())
        for ((i, d) in donnees.withIndex()) {
            val cx = (x0 + pas * i + pas / 2).toInt()
            var bas = y0 + h
            for ((k, nombre) in listOf(d.first, d.second, d.third).withIndex()) {
                if (nombre == 0) continue
                // Each segment height is truncated on its own, so a stacked bar can end a few
                // pixels below its exact total.
                val hh = (nombre.toDouble() / maxi * h).toInt()
                g.color = couleurs[k]
                g.fillRect(cx - larg / 2, bas - hh, larg, hh)
                bas -= hh
            }
        }
        // The labels start at the centre of the first bar and span w - pas, which ends at the
        // centre of the last bar.
        dessinerDates(g, etiquettes, (x0 + pas / 2).toInt(), (w - pas).toInt(), y0 + h)
    }
}
