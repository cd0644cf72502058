/*
 * Displays both players' clocks from one shared HorlogeLogique, using a CardLayout to switch
 * between a pair of digital dials (card "c") and a Pendule (card "p"). Setting modele to a
 * non-null value hands it to the pendule and shows that card, while null brings back the dials.
 * The dials hold no time of their own and read the logic's state on every paint, so the caller
 * must call rafraichir whenever time advances. The companion lists the selectable time controls,
 * where 0 seconds means elapsed time.
 */
package com.zalsavex.echecs.bureau.tele

import com.zalsavex.echecs.tr
import com.zalsavex.echecs.bureau.Pendule
import java.awt.CardLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/** Panneau-horloge des deux joueurs (Blancs / Noirs) ou pendule. */
class Horloge(val logique: HorlogeLogique) : JPanel(CardLayout()) {

    /**
     * Index 0 is the White dial and index 1 the Black dial, matching the player indices in
     * HorlogeLogique.
     */
    private val cadrans = Array(2) { Cadran(it) }
    private val classique = JPanel(GridLayout(1, 2, 10, 0)).apply { isOpaque = false }
    private val pendule = Pendule(logique)

    /**
     * The card names shown here must match the names used when the cards are added in init.
     */
    var modele: Pendule.Modele? = null
        set(v) { field = v
            if (v == null) (layout as CardLayout).show(this, "c")
            else { pendule.modele = v; (layout as CardLayout).show(this, "p") }
            repaint() }
    var couleurPendule: Int
        get() = pendule.couleur
        set(v) { pendule.couleur = v; repaint() }

    /** Cadrans numériques classiques. */
    private inner class Cadran(val k: Int) : JComponent() {
        init { preferredSize = Dimension(130, 46) }
        override fun paintComponent(g0: Graphics) {
            // Works on a copy so the hints, fonts and colours set below do not leak into the
            // caller's Graphics; the copy is disposed at the end.
            val g = g0.create() as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            val l = logique
            // The dial is highlighted only while its player's time is running, so not after a flag
            // fall or during a pause.
            val actif = l.actif == k && l.tombe == null && !l.pause
            // Low-time warning applies only when counting down, e.g. 15 000 ms left turns the
            // digits orange, the same 20 s threshold at which texte switches to tenths.
            val bas = !l.montante && l.ms[k] < 20_000 && l.ms[k] > 0 && actif
            val tombe = l.tombe == k
            val fond = if (k == 0) Color(0xEE, 0xE8, 0xDA) else Color(0x24, 0x22, 0x20)
            val clair = k == 0
            val texte = if (clair) Color(0x1E, 0x1C, 0x1A) else Color(0xF0, 0xEC, 0xE0)
            val cadre = if (actif) Color(0xE0, 0xA8, 0x28) else Color(0x46, 0x40, 0x38)
            // The outer rounded rectangle shows as a 3 px ring around the inner fill, gold for the
            // active player.
            g.color = cadre; g.fillRoundRect(0, 0, width, height, 18, 18)
            g.color = fond; g.fillRoundRect(3, 3, width - 6, height - 6, 15, 15)
            g.color = if (tombe) Color(0xC8, 0x32, 0x28) else if (bas) Color(0xD6, 0x5A, 0x28) else texte
            // Digits are half the dial height, e.g. 23 px at the preferred 46 px, smaller where the
            // text would not fit between 12 px margins.
            g.font = Font("Monospaced", Font.BOLD, (height * 0.50).toInt())
            val s = l.texte(k); val large = g.fontMetrics.stringWidth(s)
            if (large > width - 24) g.font = g.font.deriveFont(g.font.size2D * (width - 24) / large)
            val fm = g.fontMetrics
            // Right-aligns the digits 12 px from the edge and centres the baseline vertically,
            // shifted 3 px down to clear the colour label.
            g.drawString(s, width - fm.stringWidth(s) - 12, (height + fm.ascent - fm.descent) / 2 + 3)
            g.font = Font("SansSerif", Font.BOLD, 11)
            // Same colour as the digits at alpha 170, so the label looks faded.
            g.color = Color(texte.red, texte.green, texte.blue, 170)
            g.drawString(if (k == 0) tr("Blancs", "White") else tr("Noirs", "Black"), 10, 17)
            if (actif) { g.color = Color(0xE0, 0xA8, 0x28); g.fillOval(10, height - 16, 8, 8) }
            g.dispose()
        }
    }

    init {
        isOpaque = false; border = EmptyBorder(4, 6, 4, 6)
        for (c in cadrans) classique.add(c)
        add(classique, "c"); add(pendule, "p")
        getAccessibleContext().accessibleName = tr("Horloge d'échecs", "Chess clock")
    }

    fun rafraichir() { for (c in cadrans) c.repaint(); pendule.repaint() }

    /**
     * Fixed preferred size whichever card is shown.
     */
    override fun getPreferredSize() = Dimension(270, 52)

    companion object {
        // Index 2 (10 min) is HorlogeLogique's default, and the 0-second entry makes the clock
        // count up.
        val CADENCES = listOf(
            Cadence("Blitz 3 min + 2 s", "Blitz 3 min + 2 s", 180, 2),
            Cadence("Blitz 5 min", "Blitz 5 min", 300, 0),
            Cadence("Rapide 10 min", "Rapid 10 min", 600, 0),
            Cadence("Rapide 15 min + 10 s", "Rapid 15 min + 10 s", 900, 10),
            Cadence("Longue 30 min", "Long 30 min", 1800, 0),
            Cadence("Classique 90 min + 30 s", "Classical 90 min + 30 s", 5400, 30),
            Cadence("Sans limite (temps écoulé)", "Unlimited (elapsed time)", 0, 0),
        )
    }
}
