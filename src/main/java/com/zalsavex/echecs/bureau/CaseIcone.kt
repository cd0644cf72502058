/*
 * Paints a 24 px checkbox from the current Habillage palette as a rounded square filled with
 * accent when checked, otherwise champ. The outline uses texte on flat palettes and darkened
 * accent otherwise. A round-capped tick is drawn only when checked, in a colour picked against the
 * fill.
 */
package com.zalsavex.echecs.bureau

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.Icon

/** Иконка флажка, нарисованная в цветах текущей палитры, а не системная. */
class CaseIcone(private val cochee: Boolean) : Icon {
    override fun getIconWidth(): Int = 24
    override fun getIconHeight(): Int = 24
    override fun paintIcon(c: Component, g0: Graphics, x: Int, y: Int) {
        // Works on a copy of the Graphics so the stroke and hints set here stay off the caller's
        // context, and disposes the copy at the end.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val p = Habillage.courante
        val fond = if (cochee) p.accent else p.champ
        g.color = fond; g.fillRoundRect(x + 1, y + 1, 21, 21, 8, 8)
        g.color = if (p.aplat) p.texte else Habillage.assombrir(p.accent, 0.2)
        g.stroke = BasicStroke(if (p.aplat) 3f else 2f)
        g.drawRoundRect(x + 1, y + 1, 21, 21, 8, 8)
        if (cochee) {
            g.color = Habillage.texteSur(fond)
            g.stroke = BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            val t = Path2D.Float()
            t.moveTo(x + 6.0, y + 12.5); t.lineTo(x + 10.5, y + 17.0); t.lineTo(x + 18.0, y + 7.0)
            g.draw(t)
        }
        g.dispose()
    }
}
