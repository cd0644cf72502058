/*
 * A text field that, only while its text is empty, paints indication in grey italic over its
 * normal rendering, just inside the left inset.
 */
package com.zalsavex.echecs.bureau

import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import javax.swing.JTextField

/** Текстовое поле с серой подсказкой внутри (placeholder): исчезает при вводе. */
class ChampIndice(var indication: String) : JTextField() {
    override fun paintComponent(g0: Graphics) {
        super.paintComponent(g0)
        if (text.isEmpty()) {
            val g = FeuillePartie.lisse(g0.create())
            g.color = Color(150, 150, 150)
            g.font = font.deriveFont(Font.ITALIC)
            val i = insets
            // A baseline of (height + ascent - descent) / 2 centres the glyphs vertically in the
            // field.
            g.drawString(indication, i.left + 2, (height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
            g.dispose()
        }
    }
}
