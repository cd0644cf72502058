package com.zalsavex.echecs.bureau

import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LayoutManager
import javax.swing.JPanel

/**
 * Le fond dégradé, peint d'un seul trait sur toute la surface.
 */
class PanneauDegrade(layout: LayoutManager) : JPanel(layout) {
    override fun paintComponent(g0: Graphics) {
        // Painting uses a copy, so paint and colour changes do not leak to the caller's Graphics.
        val g = g0.create() as Graphics2D
        // La palette courante est relue à chaque dessin.
        val p = Habillage.courante
        if (p.aplat) g.color = p.haut
        else g.paint = GradientPaint(0f, 0f, p.haut, 0f, height.toFloat(), p.bas)
        g.fillRect(0, 0, width, height)
        // Une fine ligne de bas de fenêtre, plus visible en couleur unie.
        g.color = if (p.aplat) p.accent else Habillage.assombrir(p.bas, 0.35)
        // The bottom line is 3 px high with a solid colour and 2 px with a gradient.
        g.fillRect(0, height - if (p.aplat) 3 else 2, width, if (p.aplat) 3 else 2)
        g.dispose()
    }
}
