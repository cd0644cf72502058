/*
 * Swing slider look that reads the current Habillage palette on every paint. The track is a
 * translucent pill in the text colour across its full width, overlaid with an accent pill from the
 * track start to the thumb centre. The thumb is a filled accent circle ringed in a colour chosen
 * to contrast with the accent. Keyboard focus draws a dashed ring in paintThumb, so paintFocus
 * draws nothing.
 */
package com.zalsavex.echecs.bureau

/**
 * Présentation des curseurs aux couleurs du préréglage : piste de fond et partie remplie
 * à l'accent, pouce en cercle plein, contour de focus clavier.
 */
class CurseurColore(s: javax.swing.JSlider) : javax.swing.plaf.basic.BasicSliderUI(s) {
    override fun getThumbSize(): java.awt.Dimension = java.awt.Dimension(24, 24)

    override fun paintTrack(g0: java.awt.Graphics) {
        // Draws on a copy so the antialiasing hint and stroke do not leak to the caller; each copy
        // is disposed at the end.
        val g = g0.create() as java.awt.Graphics2D
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                           java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
        val p = com.zalsavex.echecs.bureau.Habillage.courante
        val cy = trackRect.y + trackRect.height / 2
        val h = 8
        // Alpha 90 of 255 lets the background show through the unfilled track.
        g.color = java.awt.Color(p.texte.red, p.texte.green, p.texte.blue, 90)
        g.fillRoundRect(trackRect.x, cy - h / 2, trackRect.width, h, h, h)
        g.color = p.accent
        // The width ends at the thumb centre, e.g. track x 10 with the thumb at x 60 and width 24
        // gives 62.
        g.fillRoundRect(trackRect.x, cy - h / 2,
                        thumbRect.x + thumbRect.width / 2 - trackRect.x, h, h, h)
        g.dispose()
    }

    override fun paintThumb(g0: java.awt.Graphics) {
        val g = g0.create() as java.awt.Graphics2D
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                           java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
        val p = com.zalsavex.echecs.bureau.Habillage.courante
        g.color = p.accent
        g.fillOval(thumbRect.x + 1, thumbRect.y + 1, 22, 22)
        g.color = com.zalsavex.echecs.bureau.Habillage.texteSur(p.accent)
        g.stroke = java.awt.BasicStroke(2.5f)
        g.drawOval(thumbRect.x + 2, thumbRect.y + 2, 20, 20)
        if (slider.hasFocus()) {
            // anneau pointillé autour du pouce au focus clavier
            g.color = p.texte
            g.stroke = java.awt.BasicStroke(2f, java.awt.BasicStroke.CAP_BUTT,
                java.awt.BasicStroke.JOIN_MITER, 10f, floatArrayOf(3f, 2f), 0f)
            // A 28 px circle sits 2 px outside the 24 px thumb bounds.
            g.drawOval(thumbRect.x - 2, thumbRect.y - 2, 28, 28)
        }
        g.dispose()
    }

    override fun paintFocus(g: java.awt.Graphics) { /* géré dans paintThumb */ }
}
