/*
 * Restyles a Swing combo box. The arrow button becomes a borderless, transparent button that
 * paints a filled triangle in `Habillage.courante.accent`. The current value is painted on the
 * combo's own background, with no selection tint.
 */
package com.zalsavex.echecs.bureau

import java.awt.Graphics
import java.awt.Rectangle
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D

import javax.swing.JButton
import javax.swing.plaf.basic.BasicComboBoxUI

/** Liste déroulante : flèche dessinée à la couleur d'accent de l'habillage, fond de valeur uni. */
class ComboColore : BasicComboBoxUI() {

    override fun createArrowButton(): JButton = object : JButton() {
        init {
            isOpaque = false; isContentAreaFilled = false; isBorderPainted = false
            isFocusable = false; border = null
        }

        override fun getPreferredSize() = Dimension(26, 20)

        override fun paintComponent(g: Graphics) {
            // Painting happens on a copy of the Graphics, so the antialiasing hint and colour set
            // here do not leak into later painting. The copy is disposed at the end.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = Habillage.courante.accent
            val t = Path2D.Float()
            val cx = width / 2f; val cy = height / 2f
            // The triangle points down and is centred: 12 px wide and 8 px tall. At the preferred
            // 26x20 size the centre is (13,10), so the corners are (7,7), (19,7) and (13,15).
            t.moveTo(cx - 6f, cy - 3f); t.lineTo(cx + 6f, cy - 3f); t.lineTo(cx, cy + 5f); t.closePath()
            g2.fill(t)
            g2.dispose()
        }
    }

    override fun paintCurrentValueBackground(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
        // Fond neutre : celui de la liste déroulante, sans teinte de sélection.
        g.color = comboBox.background
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height)
    }
}
