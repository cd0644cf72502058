package com.zalsavex.echecs.bureau

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.accessibility.AccessibleContext
import javax.swing.JComponent
import kotlin.math.max

/** Texte d'une ligne qui réduit automatiquement sa taille pour tenir dans
 *  son espace, au lieu d'être tronqué par des "…". */
class TexteAjuste(texte: String = "", private val gras: Boolean = true) : JComponent() {
    var texte: String = texte
        set(value) {
            field = value
            repaint()
        }

    var couleur: Color? = null

    override fun getPreferredSize() = Dimension(200, 30)

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        // Start at 62% of the height, never below 9 points; a 30 px height gives 18 points.
        var taille = max(9, (height * 0.62).toInt())
        g.font = Font("SansSerif", if (gras) Font.BOLD else Font.PLAIN, taille)
        // Shrink one point at a time until the text fits with 4 px of margin on each side. The
        // loop stops at 9 points even if the text still overflows.
        while (taille > 9 && g.fontMetrics.stringWidth(texte) > width - 8) {
            taille--
            g.font = g.font.deriveFont(taille.toFloat())
        }
        g.color = couleur ?: run {
            // Si le parent est clair, l'encre du thème (souvent clair) ne se
            // verrait pas : on la remplace par une encre sombre.
            val t = Habillage.courante.texte
            val parent = parent?.background
            if (parent != null && Habillage.luminance(parent) > 0.55 && Habillage.luminance(t) > 0.55) Habillage.texteSur(parent) else t
        }
        val m = g.fontMetrics
        // This baseline centres the ascent-to-descent box vertically in the component.
        g.drawString(texte, 4, (height + m.ascent - m.descent) / 2)
    }

    override fun getAccessibleContext(): AccessibleContext {
        // The name is refreshed from texte on every query, so it follows text changes.
        val c = super.getAccessibleContext()
        c.accessibleName = texte
        return c
    }
}
