/*
 * Draws a line chart of an integer list on a Swing panel, with the oldest value at the left and
 * the newest at the right, plus a title, a unit label, the range bounds and a five-line grid.
 * Assigning valeurs stores the list and repaints. Each paint recomputes its colours from the
 * current Habillage palette, so a theme change shows on the next repaint. Fewer than two values
 * show a text message instead of a curve.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JPanel

/**
 * Mini-graphique (courbe d'évolution) en Java2D.
 * Trace [valeurs] (la plus vieille à gauche, la dernière à droite)
 * avec titre, unité et valeurs extrêmes.
 *
 * [symetrique] : plage centrée sur 0 (valeurs possiblement négatives).
 */
class Courbe(private val titre: String, private val unite: String,
             private val couleur: Color = BLEU, private val symetrique: Boolean = false,
             private val suivreTheme: Boolean = true) : JPanel() {

    /**
     * Dark when the theme is followed and the palette is either not flat or has a top colour whose
     * channel average is 140 or less, e.g. (100, 120, 140) averages 120 and counts as dark.
     */
    private fun sombre(): Boolean {
        val p = Habillage.courante
        return suivreTheme && (!p.aplat ||
                (p.haut.red + p.haut.green + p.haut.blue) / 3 <= 140)
    }

    var valeurs: List<Int> = emptyList()
        set(v) { field = v; repaint() }

    init { preferredSize = Dimension(420, 170); background = Color.WHITE }

    override fun paintComponent(g0: Graphics) {
        val nuit = sombre()
        // En mode sombre hors palette par défaut, l'accent du thème ; sinon la couleur fournie.
        val vif = if (suivreTheme && Habillage.courante != Habillage.PAR_DEFAUT && nuit)
            Habillage.courante.accent else couleur
        val cTexte = if (nuit) Color(236, 238, 246) else Color(30, 30, 40)
        val cGris = if (nuit) Color(176, 180, 194) else GRIS
        // Set before super.paintComponent, which fills the panel with this background.
        background = if (nuit) Color(14, 16, 24) else Color.WHITE
        super.paintComponent(g0)
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 14)
        g.color = cTexte
        g.drawString(titre, 10, 18)
        // Plot area inside margins of 50 px left for range labels, 30 top for the title, 14 right
        // and 26 bottom for the unit; at the preferred 420x170 this gives w = 356 and h = 114.
        val x0 = 50; val y0 = 30; val w = width - x0 - 14; val h = height - y0 - 26

        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
        if (valeurs.size < 2) {
            g.color = cGris
            g.drawString(tr("Pas encore assez de données.",
                "Not enough data yet."), x0, y0 + h / 2)
            return
        }
        var mini = valeurs.min(); var maxi = valeurs.max()
        // Symmetric mode centres the range on zero and makes it at least ±100, e.g. values
        // -30..250 become -250..250.
        if (symetrique) { val m = maxOf(100, Math.abs(mini), Math.abs(maxi)); mini = -m; maxi = m }
        // A flat series is widened by 50 on each side so y() never divides by zero.
        if (maxi == mini) { maxi += 50; mini -= 50 }

        // grille + libellés d'axe
        g.color = if (nuit) Color(56, 60, 78) else Color(225, 225, 232)
        for (k in 0..4) { val yy = y0 + h * k / 4; g.drawLine(x0, yy, x0 + w, yy) }
        g.color = cGris
        g.drawString("$maxi", 4, y0 + 5); g.drawString("$mini", 4, y0 + h + 4)
        g.drawString(unite, x0, height - 6)

        fun x(i: Int) = x0 + (i.toDouble() / (valeurs.size - 1) * w).toInt()
        // Maps mini to the bottom edge and maxi to the top; with -250..250 and h = 114, the value
        // 0 lands at y0 + 57.
        fun y(v: Int) = y0 + h - (((v - mini).toDouble() / (maxi - mini)) * h).toInt()
        if (symetrique) { g.color = if (nuit) Color(214, 216, 228) else Color(170, 170, 180)
            g.drawLine(x0, y(0), x0 + w, y(0)) }   // repère du zéro
        g.color = vif; g.stroke = BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        for (i in 1 until valeurs.size) g.drawLine(x(i - 1), y(valeurs[i - 1]), x(i), y(valeurs[i]))
        val d = valeurs.last()
        // An 8 px dot centred on the last point marks the latest value.
        g.fillOval(x(valeurs.size - 1) - 4, y(d) - 4, 8, 8)
    }
}
