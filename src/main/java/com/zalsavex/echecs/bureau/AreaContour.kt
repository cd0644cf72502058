package com.zalsavex.echecs.bureau

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JTextArea

/**
 * Area à contour : trace un liseré dans une couleur contrastant avec le texte autour des glyphes,
 * pour qu'ils restent lisibles quelle que soit l'image dessous. Technique : on rejoue
 * paintComponent décalé d'un pixel dans les quatre directions derrière le texte. Ne s'active
 * que si le composant n'est pas opaque.
 */
class AreaContour : JTextArea() {
    /**
     * Read by getForeground. It is true only during the four offset passes.
     */
    private var peintContour = false
    // Pendant le tracé du liseré : noir ou blanc semi-transparent, opposé à la luminance du texte.
    override fun getForeground(): Color {
        val c = super.getForeground() ?: return Color.BLACK
        if (!peintContour) return c
        // Luma weights 0.299/0.587/0.114. For example, white text gives 1.0 > 0.5, so the halo is
        // black at alpha 190.
        val l = (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) / 255.0
        return if (l > 0.5) Color(0, 0, 0, 190) else Color(255, 255, 255, 190)
    }
    override fun paintComponent(g: Graphics) {
        // An opaque component would refill its background on every pass, and the final pass would
        // cover the halo.
        if (!isOpaque) {
            peintContour = true
            for ((dx, dy) in listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)) {
                // The passes draw on a copy, so translate never shifts the final real paint.
                val gg = g.create() as Graphics2D
                gg.translate(dx, dy)
                super.paintComponent(gg)
                gg.dispose()
            }
            peintContour = false
        }
        super.paintComponent(g)   // le vrai texte, avec la couleur d'encre réelle, par-dessus
    }
}
