package com.zalsavex.echecs.bureau

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import javax.swing.Timer

/**
 * Bouton à habillage vivant : relief léger, retour d’appui, anneau de focus.
 *
 * Le **groupe** choisit sa couleur dans la palette de boutons de l’habillage courant.
 */
class BoutonColore(texte: String = "", private val groupe: Int = 4) : JButton(texte) {

    init {
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        isRolloverEnabled = true
        margin = java.awt.Insets(6, 12, 6, 12)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    /** Couleur de base : celle du groupe dans la palette courante. */
    fun couleurBase(): Color {
        val l = Habillage.courante.boutons
        // The modulo wraps the group onto the palette, so group 4 with a three-colour palette
        // takes index 1.
        return l[groupe % l.size]
    }

    // Pastille rouge portant un nombre (99 au plus).
    var pastille = 0
        set(v) { field = v; repaint() }

    override fun paint(g0: Graphics) {
        super.paint(g0)
        // The badge is drawn after super.paint so that it sits above the text, the border and any
        // child component.
        if (pastille <= 0) return
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val t = Math.min(pastille, 99).toString()
        g.font = Font("SansSerif", Font.BOLD, 12)
        // With the 20 px floor, a one-digit badge has width, height and arcs all at 20, which
        // makes it a circle.
        val w = Math.max(20, g.fontMetrics.stringWidth(t) + 10)
        g.color = Color(0xDC, 0x26, 0x26)
        g.fillRoundRect(width - w - 1, 1, w, 20, 20, 20)
        g.color = Color.WHITE
        g.drawRoundRect(width - w - 1, 1, w, 20, 20, 20)
        g.drawString(t, width - w - 1 + (w - g.fontMetrics.stringWidth(t)) / 2, 16)
        g.dispose()
    }

    /**
     * Écran étroit : ne montrer que l’icône. Le libellé complet est gardé dans la
     * propriété « texteComplet » et remis quand on revient au texte.
     */
    var iconeSeule = false
        set(v) {
            // Without an icon, hiding the text would leave a blank button, so the request is
            // ignored. The equality check keeps a second call from saving "" over the stored
            // label.
            if (v == field || icon == null) return
            field = v
            if (v) { putClientProperty("texteComplet", text); text = "" }
            else text = (getClientProperty("texteComplet") as? String) ?: text
        }

    /** Halo : anneaux qui respirent, redessinés toutes les 40 ms. */
    var halo: Color? = null
        set(v) { field = v; animHalo?.stop(); animHalo = if (v != null) Timer(40) { repaint() }.also { it.start() } else null; repaint() }
    /**
     * This is replaced on every halo change after the old timer is stopped, and it is null when
     * there is no halo. Without the stop, an old timer would keep repainting.
     */
    private var animHalo: Timer? = null

    /** Barre de niveaux (14 valeurs entre 0 et 1) dessinée dans le coin du bouton. */
    var niveaux: DoubleArray? = null
    var analyse = false
    fun pousserNiveau(v: Double) {
        val n = niveaux ?: DoubleArray(14).also { niveaux = it }
        // The values shift left by one slot so the newest level is always last. The length stays
        // at 14, fixed on the first push.
        System.arraycopy(n, 1, n, 0, n.size - 1)
        n[n.size - 1] = v.coerceIn(0.0, 1.0)
        repaint()
    }

    override fun paintComponent(g0: Graphics) {
        // This works on a copy, so the 1 px translate and the strokes do not reach the text that
        // super.paintComponent draws on g0.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        // Ombre d'appui : décale tout de 1 px quand on maintient le clic.
        if (model.isPressed && isEnabled) g.translate(0, 1)

        val p = Habillage.courante
        var c = couleurBase()
        when {
            // A disabled colour is averaged with mid grey, so a channel of 200 becomes 164.
            !isEnabled -> c = Color((c.red + 128) / 2, (c.green + 128) / 2, (c.blue + 128) / 2)
            model.isPressed -> c = Habillage.assombrir(c, 0.25)
            model.isRollover -> c = Habillage.eclaircir(c, 0.18)
        }

        // Halo animé : anneaux concentriques qui respirent.
        val h = halo
        // The 5 px margin leaves room for the rings, which reach up to 3.2 px beyond the body.
        val m = if (h != null) 5f else 1.5f
        if (h != null) {
            val t = System.currentTimeMillis() / 1000.0
            for (k in 0 until 5) {
                // Each ring lags the previous one by 0.9 rad, so the pulse travels outward. Ring
                // 0's alpha swings between about 22 and 220, and ring 4's between about 6 and 60.
                val onde = 0.55 + 0.45 * Math.sin(t * 4.0 - k * 0.9)
                val a = ((220 - k * 40) * onde).toInt().coerceIn(0, 255)
                val dec = k * 0.8f
                g.color = Color(h.red, h.green, h.blue, a)
                g.stroke = BasicStroke(2.6f)
                g.draw(RoundRectangle2D.Float(
                    m - 1f - dec, m - 1f - dec,
                    width - 2 * m + 2 + 2 * dec, height - 2 * m + 2 + 2 * dec,
                    18f + 2 * dec, 18f + 2 * dec))
            }
        }
        val r = RoundRectangle2D.Float(m, m, width - 2 * m, height - 2 * m, 16f, 16f)
        if (p.aplat) {
            // À plat, sans dégradé.
            g.color = c
        } else {
            g.paint = GradientPaint(0f, 0f, Habillage.eclaircir(c, 0.22),
                0f, height.toFloat(), Habillage.assombrir(c, 0.12))
        }
        g.fill(r)

        // Reflet clair sur la moitié haute (sauf style à plat).
        if (!p.aplat) {
            g.color = Color(255, 255, 255, 38)
            g.fill(RoundRectangle2D.Float(4f, 3f, width - 8f, height / 2.2f, 12f, 12f))
        }

        // Bord.
        g.stroke = BasicStroke(if (p.aplat) 3f else 1.5f)
        // The flat border is black when the palette's top colour has luminance above 0.5, and
        // white otherwise.
        g.color = if (p.aplat) (if (Habillage.luminance(p.haut) > 0.5) Color.BLACK else Color.WHITE)
                  else Habillage.assombrir(c, 0.4)
        g.draw(r)

        // Barres de niveaux en haut à droite ; pendant l'analyse, barres fixes qui clignotent.
        niveaux?.let { ns ->
            val bw = 2f
            val gap = 1f
            val hh = 12f
            // The bars are right-aligned: 14 bars at 3 px each take 42 px and end 6 px inside the
            // margin.
            val x0 = width - m - 6f - ns.size * (bw + gap)
            val y0 = m + 4f
            val clignote = analyse && (System.currentTimeMillis() / 250) % 2 == 0L
            for (i in ns.indices) {
                val v = (if (analyse) 0.35 else ns[i])
                // The 1.5 px floor keeps a zero level visible, and a level of 1 reaches the full
                // 12 px.
                val bh = 1.5f + v.toFloat() * (hh - 1.5f)
                g.color = if (clignote) Color(255, 255, 255, 120) else Color(255, 255, 255, 215)
                g.fill(Rectangle2D.Float(x0 + i * (bw + gap), y0 + (hh - bh) / 2f, bw, bh))
            }
        }

        // Anneau de focus : trait pointillé.
        if (hasFocus()) {
            g.color = Habillage.texteSur(c)
            val fs = floatArrayOf(4f, 3f)
            g.stroke = BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, fs, 0f)
            g.draw(RoundRectangle2D.Float(5f, 5f, width - 10f, height - 10f, 10f, 10f))
        }
        g.dispose()
        // This runs last so the label lands on top. Because the content area is not filled, super
        // paints no background.
        super.paintComponent(g0)   // dessine le texte par-dessus
    }
}
