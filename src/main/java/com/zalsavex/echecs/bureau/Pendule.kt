package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.bureau.tele.HorlogeLogique
import com.zalsavex.echecs.tr
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GradientPaint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.QuadCurve2D
import java.time.LocalTime
import java.util.Random
import javax.swing.JPanel
import kotlin.math.cos
import kotlin.math.sin

/** Pendule d'échecs dessinée à partir de l'horloge du jeu : trois modèles
 *  de boîtier, teinte réglable, et un rôle qui choisit ce qu'elle affiche.
 *  Les chiffres sont dessinés en 7 segments (LED, LCD) ou sous forme de
 *  cadrans à aiguilles (ANALOGIQUE).
 *
 *  Paramètres (public var) :
 *  - modele : LED (boîtier noir), LCD (boîtier en plastique, écran
 *    vert-gris), ANALOGIQUE (cadrans, boîtier en bois).
 *  - couleur : teinte des chiffres et du voyant LED (sans effet en LCD
 *    et en ANALOGIQUE).
 *  - halo : lueur autour des segments allumés (LED seulement).
 *  - role : pendules des blancs et des noirs, de l'un des deux seulement,
 *    heure réelle ou temps écoulé depuis la création de la pendule. */
class Pendule(private val logique: HorlogeLogique) : JPanel() {

    enum class Modele(val fr: String, val en: String) {
        LED("LED rouge, boîtier noir", "Red LED, black case"),
        LCD("LCD, boîtier en plastique", "LCD, plastic case"),
        ANALOGIQUE("Analogique, boîtier en bois", "Analogue, wooden case"),
    }

    enum class Role(val fr: String, val en: String) {
        DEUX("Blancs et Noirs", "White and Black"),
        BLANCS("Blancs", "White"),
        NOIRS("Noirs", "Black"),
        HEURE("Heure réelle", "Real time"),
        PARTIE("Durée de la partie", "Game time"),
    }

    var modele: Modele = Modele.LED
    var role: Role = Role.DEUX
    /**
     * This is an RGB value, 0xRRGGBB. Color(Int) ignores the top byte.
     */
    var couleur: Int = 0xFF3B1F
    var halo: Boolean = true

    /** Si faux, les deux-points clignotent (alternance toutes les 500 ms). */
    var deuxPoints: Boolean = true

    /**
     * The start time for the Partie role is set once, at construction.
     */
    private val debutPartie = System.currentTimeMillis()

    init {
        // Not opaque, because the rounded case leaves the corners of the panel unpainted.
        isOpaque = false
        preferredSize = Dimension(220, 70)
        getAccessibleContext().accessibleName = tr("Pendule", "Clock")
    }

    private fun texteDe(k: Int): String =
        logique.texte(k)

    private fun lignes(): List<Pair<String, String>> = when (role) {
        Role.DEUX -> listOf(
            tr("Blancs", "White") to texteDe(0),
            tr("Noirs", "Black") to texteDe(1),
        )
        Role.BLANCS -> listOf(tr("Blancs", "White") to texteDe(0))
        Role.NOIRS -> listOf(tr("Noirs", "Black") to texteDe(1))
        Role.HEURE -> {
            val h = LocalTime.now()
            listOf(tr("Heure", "Time") to String.format("%02d:%02d", h.hour, h.minute))
        }
        Role.PARTIE -> {
            // Elapsed time is counted from when this Pendule was built. Minutes are not wrapped,
            // so after 75 min 3 s it shows "75:03".
            val s = ((System.currentTimeMillis() - debutPartie) / 1000).toInt()
            listOf(tr("Durée", "Elapsed") to String.format("%d:%02d", s / 60, s % 60))
        }
    }

    override fun paintComponent(gfx: Graphics) {
        // Drawing goes to a copy, so the hints, paint and stroke set here never leak into the
        // Graphics Swing passes in. Both copies are disposed at the end.
        val g = gfx.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The case margin is 7.5 % of the shorter side, kept between 4 and 12. At the preferred
        // 220×70 size, 70 × 0.075 = 5.25, so m = 5.
        val m = (minOf(width, height) * 0.075).toInt().coerceIn(4, 12)
        boitier(g, m)
        // lw and lh must be set here, before corps runs, because corps, dessinerLigne and
        // dessinerAnalogiques all size themselves from these fields rather than from width and
        // height.
        lw = width - 2 * m; lh = height - 2 * m
        // The child Graphics moves the origin to (m, m) and clips to the screen area, so
        // everything corps draws uses coordinates from 0..lw and 0..lh.
        val g2 = g.create(m, m, lw, lh) as Graphics2D
        corps(g2)
        g2.dispose()
        g.dispose()
    }

    private var lw = 0; private var lh = 0

    private fun degrade(y0: Int, y1: Int, a: Color, b: Color) =
        GradientPaint(0f, y0.toFloat(), a, 0f, y1.toFloat(), b)

    private fun boitier(g: Graphics2D, m: Int) {
        val w = width; val h = height
        when (modele) {
            Modele.ANALOGIQUE -> {
                g.paint = degrade(0, h, Color(0xB87C42), Color(0x704220))
                g.fillRoundRect(0, 0, w, h, 14, 14)
                // Veines du bois : courbes pseudo-aléatoires, toujours les mêmes (graine fixe)
                val r = Random(7)
                g.stroke = BasicStroke(1f)
                for (i in 0 until 26) {
                    val y = r.nextInt(h)
                    g.color = Color(90, 48, 18, 28 + r.nextInt(30))
                    g.draw(QuadCurve2D.Double(
                        0.0, y.toDouble(), w / 2.0, y + r.nextDouble() * 8 - 4,
                        w.toDouble(), y.toDouble()))
                }
                // Vernis : reflet du bord + liseré autour de l'écran
                g.color = Color(255, 236, 200, 90)
                g.stroke = BasicStroke(2f)
                g.drawRoundRect(1, 1, w - 3, h - 3, 13, 13)
                g.color = Color(40, 22, 10, 160)
                g.stroke = BasicStroke(1.5f)
                // This border is drawn just outside the screen rectangle that starts at (m, m),
                // framing it.
                g.drawRoundRect(m - 2, m - 2, w - 2 * m + 3, h - 2 * m + 3, 8, 8)
            }
            Modele.LCD -> {
                g.paint = degrade(0, h, Color(0xE8E0CA), Color(0xBCB29A))
                g.fillRoundRect(0, 0, w, h, 14, 14)
                g.color = Color(255, 255, 255, 140)
                g.stroke = BasicStroke(2f)
                g.drawLine(6, 2, w - 8, 2); g.drawLine(2, 6, 2, h - 8)
                g.color = Color(90, 80, 60, 150)
                g.drawLine(8, h - 3, w - 6, h - 3); g.drawLine(w - 3, 8, w - 3, h - 6)
                for (i in 0..2) {
                    // Three buttons, each 11 px wide and 16 px apart, sit in the bottom margin
                    // near the centre.
                    val bx = w / 2 - 22 + i * 16
                    g.paint = degrade(h - m + 1, h - 1, Color(0x787060), Color(0x504A3E))
                    g.fillRoundRect(bx, h - m + 1, 11, m - 3, 4, 4)
                }
            }
            Modele.LED -> {
                g.paint = degrade(0, h, Color(0x46464A), Color(0x18181B))
                g.fillRoundRect(0, 0, w, h, 16, 16)
                g.color = Color(255, 255, 255, 50)
                g.stroke = BasicStroke(2f)
                g.drawRoundRect(1, 1, w - 3, h - 3, 15, 15)
                g.color = Color(0, 0, 0, 160)
                // Five slots are cut into the bottom-right margin.
                for (i in 0..4) g.fillRoundRect(w - m - 38 + i * 7, h - m + 1, 4, m - 3, 3, 3)
                val base = Color(couleur)
                g.color = Color(base.red, base.green, base.blue, 200)
                g.fillOval(m + 2, h - m + 1, 4, 4)
            }
        }
    }

    private fun corps(g: Graphics2D) {
        val l = lignes(); val n = l.size
        if (modele == Modele.ANALOGIQUE) { dessinerAnalogiques(g, l); return }
        // Fond de l'écran : LCD vert-gris ou noir LED
        if (modele == Modele.LCD) {
            g.paint = GradientPaint(0f, 0f, Color(0xB0BEA0), 0f, lh.toFloat(), Color(0x96A688))
            g.fillRoundRect(0, 0, lw, lh, 10, 10)
            g.color = Color(0x46503C); g.drawRoundRect(0, 0, lw - 1, lh - 1, 10, 10)
        } else {
            g.color = Color(0x0E0A0A); g.fillRoundRect(0, 0, lw, lh, 14, 14)
        }
        // lignes always returns one or two entries, so n is never 0. At 220×70, lh = 60 and two
        // rows get (60 − 8) / 2 = 26 px each.
        val hLigne = (lh - 8) / n
        l.forEachIndexed { i, (titre, texte) ->
            dessinerLigne(g, titre, texte, 6, 4 + i * hLigne, lw - 12, hLigne - 2)
        }
    }

    private fun dessinerLigne(g: Graphics2D, titre: String, texte: String, x: Int, y: Int, w: Int, h: Int) {
        val lcd = modele == Modele.LCD
        val teinte = if (lcd) Color(0x1C2218) else Color(couleur)
        // The label font is 28 % of the row height, kept between 9 and 14 pt.
        g.font = g.font.deriveFont(Font.BOLD, (h * 0.28f).coerceIn(9f, 14f))
        g.color = Color(teinte.red, teinte.green, teinte.blue, if (lcd) 200 else 150)
        val largEtiq = g.fontMetrics.stringWidth(titre) + 10
        g.drawString(titre, x + 4, y + (h + g.fontMetrics.ascent) / 2 - 2)
        // Zone chiffres
        val zx = x + largEtiq; val zw = w - largEtiq
        // Largeur du texte en unités : les séparateurs sont plus étroits qu'un chiffre
        val unites = texte.sumOf { if (it == '.' || it == ':') 0.45 else 1.0 }
        val zoneH = (h - 4).toDouble()
        // The cell width is the smaller of two limits: the 0.62 width-to-height ratio allowed by
        // the row height, and an even share of the digit zone. Text is floored at one unit.
        val cw = minOf(zoneH * 0.62, (zw - 4) / unites.coerceAtLeast(1.0))
        // The digit height follows the cell width, keeping the 0.62 ratio, and never exceeds the
        // zone height.
        val ch = minOf(zoneH, cw / 0.62)
        val zoneY = y + 2 + (zoneH - ch) / 2
        // The text is right-aligned, so its last character ends at the right edge of the zone.
        var cx = zx + (zw - unites * cw)
        val allume = teinte
        val eteint = if (lcd) Color(28, 34, 24, 22)
            else Color(couleur).let { Color(it.red, it.green, it.blue, 28) }
        for (c in texte) {
            when (c) {
                '.', ':' -> {
                    // '.' is always lit. ':' is lit when deuxPoints is true; otherwise it
                    // alternates every 500 ms of wall-clock time, taken at each repaint.
                    val on = c == '.' || deuxPoints || (System.currentTimeMillis() / 500 % 2 == 0L)
                    g.color = if (on) allume else eteint
                    val r = (cw * 0.12).coerceAtLeast(1.5)
                    if (c == ':') {
                        g.fill(Ellipse2D.Double(cx + cw * 0.18, zoneY + ch * 0.3, r * 2, r * 2))
                        g.fill(Ellipse2D.Double(cx + cw * 0.18, zoneY + ch * 0.64, r * 2, r * 2))
                    } else g.fill(Ellipse2D.Double(cx + cw * 0.18, zoneY + ch * 0.86, r * 2, r * 2))
                    cx += cw * 0.45
                }
                else -> { chiffre(g, c, cx, zoneY, cw * 0.82, ch * 0.92, allume, eteint); cx += cw }
            }
        }
    }

    /** Cadrans analogiques, un par ligne affichée : lunette grise, cadran
     *  ivoire gradué, aiguilles sombres (la fine en rouge hors mode Heure),
     *  étiquette et texte en bas. */
    private fun dessinerAnalogiques(g: Graphics2D, l: List<Pair<String, String>>) {
        val n = l.size
        // Each dial gets its own column, lw / n pixels wide.
        val cw = lw / n
        l.forEachIndexed { i, (etiq, txt) ->
            val (a, b) = lireCadran(txt)
            val hautEtiq = (lh * 0.18).toInt().coerceIn(11, 16)
            // The dial diameter never drops below 20 px, even when the column or the height is
            // smaller.
            val d = minOf(cw - 8, lh - hautEtiq - 6).coerceAtLeast(20)
            val cx = i * cw + cw / 2.0; val cy = 4 + d / 2.0
            val r = d / 2.0
            // Lunette : dégradé gris clair → gris
            g.paint = GradientPaint((cx - r).toFloat(), (cy - r).toFloat(), Color(240,240,244), (cx + r).toFloat(), (cy + r).toFloat(), Color(110,110,118))
            g.fill(Ellipse2D.Double(cx - r - 2.5, cy - r - 2.5, d + 5.0, d + 5.0))
            // Cadran : dégradé radial ivoire
            g.paint = RadialGradientPaint(cx.toFloat(), cy.toFloat(), r.toFloat(),
                floatArrayOf(0f, 1f), arrayOf(Color(252,250,244), Color(226,220,205)))
            g.fill(Ellipse2D.Double(cx - r, cy - r, d.toDouble(), d.toDouble()))
            // Bord sombre du cadran
            g.color = Color(60, 50, 40)
            g.stroke = BasicStroke((r * 0.07).toFloat().coerceAtLeast(1.5f))
            g.draw(Ellipse2D.Double(cx - r, cy - r, d.toDouble(), d.toDouble()))
            // Graduations : traits courts, ceux des 5e sont plus longs et plus marqués
            for (k in 0 until 60) {
                // Subtracting 90° puts step 0 at 12 o'clock. Because screen y grows downwards,
                // increasing angles run clockwise.
                val ang = Math.toRadians(k * 6.0 - 90)
                val long = r * 0.95
                val rInt = if (k % 5 == 0) r * 0.80 else r * 0.90
                g.stroke = BasicStroke(if (k % 5 == 0) (r * 0.04).toFloat().coerceAtLeast(1.2f) else 1f)
                g.color = Color(60, 50, 40)
                g.draw(Line2D.Double(cx + rInt * cos(ang), cy + rInt * sin(ang), cx + long * cos(ang), cy + long * sin(ang)))
            }
            // Aiguilles (degré 0 = 12 h, sens horaire)
            val heure = role == Role.HEURE
            // In Heure mode, "14:30" gives (2 + 0.5) × 30 = 75°. In the other modes, a is taken
            // modulo 60, so "12:34" gives (12 + 34/60) × 6 ≈ 75.4°.
            val grande = if (heure) (a % 12 + b / 60.0) * 30.0 else (a % 60 + b / 60.0) * 6.0
            val fine = b * 6.0
            val couleurAiguilles = Color(40, 34, 28)  // brun très sombre
            if (heure) {
                // Aiguille des heures courte et épaisse, aiguille des minutes plus longue et plus fine
                dessAiguille(g, cx, cy, grande, r * 0.50, r * 0.08, couleurAiguilles)
                dessAiguille(g, cx, cy, fine, r * 0.78, r * 0.05, couleurAiguilles)
            } else {
                // Aiguille des minutes sombre, aiguille des secondes rouge et fine
                dessAiguille(g, cx, cy, grande, r * 0.62, r * 0.08, couleurAiguilles)
                dessAiguille(g, cx, cy, fine, r * 0.84, r * 0.035, Color(200, 40, 30))
            }
            // Bouton central
            g.color = couleurAiguilles
            g.fill(Ellipse2D.Double(cx - r * 0.06, cy - r * 0.06, r * 0.12, r * 0.12))
            g.font = g.font.deriveFont(Font.BOLD, (hautEtiq - 2).toFloat())
            g.color = Color(255, 244, 224)
            val fm = g.fontMetrics
            val t = "$etiq  $txt"
            g.drawString(t, (cx - fm.stringWidth(t) / 2.0).toFloat(), (lh - 3).toFloat())
        }
    }

    /** Une aiguille : trait à bouts ronds, prolongé derrière le centre de
     *  15 % de sa longueur. */
    private fun dessAiguille(g: Graphics2D, cx: Double, cy: Double, deg: Double, lon: Double, ep: Double, c: Color) {
        // The same offset as the dial marks, so 0° points to 12 o'clock.
        val ang = Math.toRadians(deg - 90)
        g.color = c
        g.stroke = BasicStroke(ep.toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.draw(Line2D.Double(
            cx - lon * 0.15 * cos(ang), cy - lon * 0.15 * sin(ang),
            cx + lon * cos(ang), cy + lon * sin(ang)))
    }

    private fun chiffre(g: Graphics2D, c: Char, x: Double, y: Double, w: Double, h: Double, allume: Color, eteint: Color) {
        // A character missing from SEG, such as '-' or a space, draws every segment unlit but
        // still takes a full cell.
        val on = SEG[c] ?: ""
        val t = (w * 0.16).coerceAtLeast(2.0)
        val segs = mapOf(
            'a' to chiffreHor(x, t, w, y + t / 2),
            'g' to chiffreHor(x, t, w, y + h / 2),
            'd' to chiffreHor(x, t, w, y + h - t / 2),
            'f' to chiffreVer(t, x + t / 2, y, y + h / 2),
            'b' to chiffreVer(t, x + w - t / 2, y, y + h / 2),
            'e' to chiffreVer(t, x + t / 2, y + h / 2, y + h),
            'c' to chiffreVer(t, x + w - t / 2, y + h / 2, y + h),
        )
        for ((k, s) in segs) {
            if (on.contains(k)) {
                // The halo is a wide, translucent stroke drawn before the fill, so the solid
                // segment covers its centre. The stroke is then reset to 1 px.
                if (halo && modele == Modele.LED) {
                    g.color = Color(allume.red, allume.green, allume.blue, 40)
                    g.stroke = BasicStroke((t * 1.8).toFloat())
                    g.draw(s)
                    g.stroke = BasicStroke(1f)
                }
                g.color = allume
            } else g.color = eteint
            g.fill(s)
        }
    }

    private fun chiffreHor(x: Double, t: Double, w: Double, yy: Double) =
        Path2D.Double().apply {
            // The segments are hexagons with pointed ends. The 0.6·t inset at each end leaves a
            // small gap where segments meet.
            moveTo(x + t * 0.6, yy); lineTo(x + t * 1.4, yy - t / 2)
            lineTo(x + w - t * 1.4, yy - t / 2); lineTo(x + w - t * 0.6, yy)
            lineTo(x + w - t * 1.4, yy + t / 2); lineTo(x + t * 1.4, yy + t / 2)
            closePath()
        }

    private fun chiffreVer(t: Double, xx: Double, y0: Double, y1: Double) =
        Path2D.Double().apply {
            moveTo(xx, y0 + t * 0.6); lineTo(xx + t / 2, y0 + t * 1.4)
            lineTo(xx + t / 2, y1 - t * 1.4); lineTo(xx, y1 - t * 0.6)
            lineTo(xx - t / 2, y1 - t * 1.4); lineTo(xx - t / 2, y0 + t * 1.4)
            closePath()
        }

    companion object {
        /** "m:ss", "h:mm:ss" (a = h × 60 + mm) or "ss.d" (a = 0, b = ss) → (a, b). Missing or
         *  non-numeric fields read as 0. For example, "75:03" gives a = 75 and b = 3. */
        internal fun lireCadran(txt: String): Pair<Int, Int> {
            val parts = (if ('.' in txt) "0:" + txt.substringBefore('.') else txt).split(':')
            return parts.dropLast(1).fold(0) { s, x -> s * 60 + (x.toIntOrNull() ?: 0) } to (parts.last().toIntOrNull() ?: 0)
        }

        var COULEURS_UNUSED: Int = 0
            private set

        /**
         * These values use the same RGB format as couleur.
         */
        val COULEURS = listOf("Rouge" to 0xFF3B1F, "Vert" to 0x35F25A, "Ambre" to 0xFFB000, "Bleu glacier" to 0x4FD2FF, "Blanc" to 0xF2F2F2)

        // Segments allumés par chiffre (a haut, b/c droite, d bas, e/f gauche, g milieu)
        private val SEG = mapOf(
            '0' to "abcdef", '1' to "bc", '2' to "abdeg", '3' to "abcdg", '4' to "bcfg",
            '5' to "acdfg", '6' to "acdefg", '7' to "abc", '8' to "abcdefg", '9' to "abcdfg",
        )
    }
}
