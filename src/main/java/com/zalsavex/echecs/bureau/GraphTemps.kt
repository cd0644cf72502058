/*
 * Draws a small line chart in a Swing panel: maj stores one label and one optional value per point
 * and requests a repaint, and paintComponent recomputes the vertical scale from the non-null
 * values on every paint. Null values get no dot, but the line joins the surrounding present points
 * across them.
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

/** Petit graphique dessiné : une courbe, un point par valeur, avec les dates sous l'axe. */
internal class GraphTemps(private val titre: String, private val couleur: Color,
                 private val decimales: Boolean = false) : JPanel() {
    private var etiquettes: List<String> = emptyList()   // une date par point de la courbe
    private var valeurs: List<Double?> = emptyList()
    init { preferredSize = Dimension(420, 190); background = Color.WHITE }

    /** Met à jour la courbe : [etiq] = une date par point, [v] = la valeur du même point. */
    fun maj(etiq: List<String>, v: List<Double?>) { etiquettes = etiq; valeurs = v; repaint() }

    override fun paintComponent(g0: Graphics) {
        super.paintComponent(g0)
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 14); g.color = TEXTE
        g.drawString(titre, 10, 18)
        // The plot area leaves 52 px on the left for the scale, 30 px at the top for the title and
        // 34 px at the bottom for the dates.
        val x0 = 52; val y0 = 30; val w = width - x0 - 16; val h = height - y0 - 34
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
        val presents = valeurs.filterNotNull()
        // At least two slots are needed because abscisse divides by valeurs.size - 1.
        if (presents.isEmpty() || valeurs.size < 2) {
            g.color = GRIS_AXE; g.drawString(tr("Pas encore assez de données.", "Not enough data yet."), x0, y0 + h / 2); return
        }
        var min = presents.min(); var max = presents.max()
        // Example without decimals: all values at 1500 give 1480..1520, then the 8% margin of 40
        // widens it to 1476.8..1523.2.
        if (max - min < 1e-6) { min -= if (decimales) 0.5 else 20.0; max += if (decimales) 0.5 else 20.0 }  // courbe plate : garde une plage lisible
        val marge = (max - min) * 0.08; min -= marge; max += marge
        if (decimales && min < 0.0) min = 0.0   // pas de graduation négative en mode décimal

        g.color = GRILLE
        // Five lines, from k = 0 at the top (max) to k = 4 at the bottom (min).
        for (k in 0..4) { val yy = y0 + h * k / 4; g.drawLine(x0, yy, x0 + w, yy) }
        g.color = GRIS_AXE
        for (k in 0..4) {
            val v = max - (max - min) * k / 4
            val t = if (decimales) String.format("%.1f", v) else v.toInt().toString()
            g.drawString(t, x0 - 6 - g.fontMetrics.stringWidth(t), y0 + h * k / 4 + 4)
        }
        dessinerDates(g, etiquettes, x0, w, y0 + h)

        // Index 0 falls on x0 and the last index on x0 + w.
        fun abscisse(i: Int) = x0 + (i.toDouble() / (valeurs.size - 1) * w).toInt()
        // Subtracted from the bottom because screen y grows downward.
        fun ordonnee(v: Double) = y0 + h - ((v - min) / (max - min) * h).toInt()
        g.color = couleur; g.stroke = BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        var prec: Int? = null
        for (i in valeurs.indices) {
            val v = valeurs[i] ?: continue
            prec?.let { p -> g.drawLine(abscisse(p), ordonnee(valeurs[p]!!), abscisse(i), ordonnee(v)) }
            prec = i
        }
        // Dots are drawn after the whole line so that they sit on top of it.
        for (i in valeurs.indices) valeurs[i]?.let { v -> g.fillOval(abscisse(i) - 3, ordonnee(v) - 3, 7, 7) }
    }
}
