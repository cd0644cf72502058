/*
 * Draws a 2D mouth with Java2D, mirrored about x = 200, from an opening amount, a width (negative
 * rounds the mouth, positive stretches it), a smile amount, a smirk, a lip colour and a
 * ProfilVisage. peindre first works out the corner heights, the half-width and the opening height.
 * If the opening is under 1 px tall it hands off to fermee, which draws closed lips. Otherwise it
 * builds an outline from two cubic Béziers, fills a dark interior, and paints a shadow, tongue and
 * teeth clipped to that outline. It then strokes the lips and a highlight on top. yHaut maps an x
 * to the y of the top curve, so the teeth, joints and enamel dots follow that curve. All drawing
 * uses copies of the caller's Graphics2D, so hints, clips, strokes and translations never leak
 * back to the caller.
 */
package com.zalsavex.echecs.bureau.tele

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.GeneralPath
import java.awt.geom.Line2D
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Bouche 2D : ouverture en courbes de Bézier lisses, remplie quand elle s'ouvre :
 *  fond bordeaux profond, halo intérieur, langue rose, rangée de dents avec
 *  joints et reflets, reflet humide sous la lèvre. Fermée = lèvres seules.
 *  Rendu Java2D avec antialias. */
object Bouche2D {

    /**
     * Alpha is clamped to 0..255 before it reaches the Color constructor, which rejects values
     * outside that range.
     */
    private fun c(hex: String, a: Int = 255): Color {
        val (r, g, b) = Svg0.hex(hex)
        return Color(r.toInt(), g.toInt(), b.toInt(), a.coerceIn(0, 255))
    }

    fun peindre(g0: Graphics2D, ouv: Double, larg: Double, s: Double, smirk: Double, levres: String, p: ProfilVisage) {
        // Work on a copy so the antialias hints set here stay local; each exit path disposes it.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // Only one of these is non-zero: a negative larg gives rond (narrower, rounder), a
        // positive larg gives etire (wider, flatter).
        val rond = max(0.0, -larg)
        val etire = max(0.0, larg)
        // Y grows downward, so a larger s raises both corners and a positive smirk lowers the left
        // corner and raises the right, e.g. s = 1, smirk = 0.5 gives lc = 244, rc = 239.
        val lc = 248 - 6 * s + smirk * 4
        val rc = 248 - 6 * s - smirk * 6
        val my = 250 + 12 * s
        // Example: larg = 0, ouv = 1 gives demi = 22 * 0.94 = 20.68, so xl = 179.32 and xr =
        // 220.68.
        val demi = (22 + 3 * etire - 10 * rond) * (1 - 0.06 * ouv)
        val xl = 200 - demi
        val xr = 200 + demi
        // Example: ouv = 1, larg = 0 gives h = 27; ouv = 0.03 gives h = 0.81, which takes the
        // closed-mouth branch.
        val h = ouv * 27 * (1 - 0.12 * etire) + rond * ouv * 4
        val L = c(levres)
        val LH = c(Details.nuance(levres, -0.12))
        val D1 = c(Details.nuance(levres, -0.42))
        val lw = 3.0 + 2.2 * p.pulpe

        if (h < 1.0) {
            fermee(g, xl, xr, lc, rc, my, L, LH, D1, p)
            g.dispose(); return
        }

        // Horizontal inset of the Bézier control points; a rounder mouth shrinks it so the ends
        // become more pointed.
        val a = demi * (0.55 - 0.45 * rond)
        val moy = (lc + rc) / 2
        val hautC = my - 1.5 - h * 0.16
        val basC = my - 1.5 + h * 0.84
        // With both control points at yh, the cubic's value at t = 0.5 is 0.25 * moy + 0.75 * yh,
        // so solving gives a curve whose midpoint (at x = 200) lands exactly on hautC; e.g. h =
        // 27, my = 250, moy = 248 gives hautC = 244.18 and yh ≈ 242.91.
        val yh = (hautC - 0.25 * moy) / 0.75 // contrôle haut (garde la courbe lisse)
        val yb = (basC - 0.25 * moy) / 0.75

        // Silhouette de l'ouverture (2 courbes Bézier)
        val ouverture = GeneralPath(GeneralPath.WIND_NON_ZERO).apply {
            moveTo(xl, lc)
            curveTo(xl + a, yh, xr - a, yh, xr, rc)
            curveTo(xr - a, yb, xl + a, yb, xl, lc)
            closePath()
        }
        // The dark fill is painted before any clipped content, so every opened mouth shows it even
        // when the tongue and teeth are skipped.
        g.color = c("#3d0d12"); g.fill(ouverture) // fond sombre (toujours)

        // Contenu clipé à l'ouverture : dégradé d'ombre + langue + dents
        val gi = g.create() as Graphics2D
        // Everything drawn through gi stays inside the opening; gi is disposed before the lips so
        // the lip strokes can spill past the outline.
        gi.clip(ouverture)
        // The radius is floored at 2 because RadialGradientPaint throws on a non-positive radius.
        gi.paint = RadialGradientPaint(200f, (basC - h * 0.3).toFloat(), (demi * 0.9).toFloat().coerceAtLeast(2f),
            floatArrayOf(0f, 1f), arrayOf(Color(20, 4, 6, 200), Color(20, 4, 6, 0)))
        gi.fill(Ellipse2D.Double(200 - demi, basC - h * 0.75, demi * 2, h * 0.9))

        // Langue rose (si l'ouverture est assez grande)
        if (h > 8) {
            val lt = demi * (0.85 - 0.2 * rond)
            val ht = h * 0.38
            gi.color = c("#c9666f")
            gi.fill(Ellipse2D.Double(200 - lt, basC - ht * 0.8, lt * 2, ht * 1.4))
            gi.color = Color(255, 190, 196, 70)
            gi.fill(Ellipse2D.Double(200 - lt * 0.6, basC - ht * 0.75, lt * 1.2, ht * 0.5))
            gi.color = Color(150, 60, 70, 120); gi.stroke = BasicStroke(0.7f)
            gi.draw(Line2D.Double(200.0, basC - ht * 0.6, 200.0, basC - ht * 0.1))
        }

        // Rangée de dents (suit le bord haut) + joints
        val hd = min(7.5, h * 0.48) * (1 - 0.45 * rond)
        // Example: h = 27, rond = 0 gives hd = min(7.5, 12.96) = 7.5; a tiny or very round opening
        // drops below 0.8 and skips all tooth drawing.
        if (hd > 0.8) {
            val dents = GeneralPath()
            val n = 24
            for (k in 0..n) { // bord haut des dents
                val x = xl + (xr - xl) * k / n
                // The top edge is sampled at 25 points (k = 0..24) along the upper curve rather
                // than stroked as a Bézier, so the bottom edge can vary per sample.
                val y = yHaut(lc, yh, rc, xl, a, xr, x) - 1  // 1 px au-dessus de la courbe haute
                if (k == 0) dents.moveTo(x, y) else dents.lineTo(x, y)
            }
            for (k in n downTo 0) { // retour : bas des dents, plus long au milieu
                val x = xl + (xr - xl) * k / n
                // bord is 1 at x = 200 and 0 at the corners, so tooth depth runs from hd in the
                // centre down to 0.55 * hd at the ends.
                val bord = 1 - abs(x - 200) / demi
                dents.lineTo(x, yHaut(lc, yh, rc, xl, a, xr, x) + hd * (0.55 + 0.45 * bord))
            }
            dents.closePath()
            gi.color = c(p.dents) // remplissage uni (couleur des dents du profil)
            gi.fill(dents)
            gi.color = c(Details.nuance(p.dents, -0.28), 210); gi.stroke = BasicStroke(0.6f) // couleur des joints
            var x = 200.0; var l = 7.2
            val dec = doubleArrayOf(0.3, -0.4, 0.2, -0.2, 0.4, -0.3)
            // Joints entre les dents (traits fins), de plus en plus serrés vers les coins
            val bords = mutableListOf(200.25)
            // Each step adds a mirrored pair of joints, jittered by dec, with spacing shrinking by
            // 0.84: the first pair sits at 207.5 and 193.0, the next step is 6.048 wide; 11
            // candidates in total.
            for (k in 0 until 5) { x += l; bords.add(x + dec[k]); bords.add(400 - x + dec[(k + 2) % 6]); l *= 0.84 }
            // Joints closer than 1.5 px to a corner are dropped so narrow mouths do not get lines
            // crammed into the ends.
            for (b in bords) if (b > xl + 1.5 && b < xr - 1.5) {
                val y0 = yHaut(lc, yh, rc, xl, a, xr, b)
                gi.draw(Line2D.Double(b, y0 + 0.4, b + 0.15, y0 + hd * 0.8))
            }
            // Ombres latérales des coins
            gi.paint = LinearGradientPaint(xl.toFloat(), 0f, xr.toFloat(), 0f, floatArrayOf(0f, 0.25f, 0.75f, 1f),
                arrayOf(Color(60, 30, 25, 140), Color(60, 30, 25, 0), Color(60, 30, 25, 0), Color(60, 30, 25, 140)))
            // The same teeth shape is filled again with a horizontal gradient that is opaque only
            // in the outer quarters, darkening the corners.
            gi.fill(dents)
            // Arc d'ombre le long du bord haut
            gi.color = Color(58, 28, 20, 75); gi.stroke = BasicStroke(1.6f)
            // This retraces the upper curve 0.5 px lower, shading the gum line just under the
            // teeth' top edge.
            val arc = GeneralPath().apply { moveTo(xl, lc); curveTo(xl + a, yh + 0.5, xr - a, yh + 0.5, xr, rc) }
            gi.draw(arc)
            // Points d'émail blancs (reflets humides) au sommet des dents
            gi.color = Color(255, 255, 255, 225)
            // The three enamel dots use fixed x positions near the centre, with y read from the
            // top curve so they sit on the teeth.
            gi.fill(Ellipse2D.Double(195.0, yHaut(lc, yh, rc, xl, a, xr, 196.2) + 1.2, 2.4, 1.3))
            gi.color = Color(255, 255, 255, 170)
            gi.fill(Ellipse2D.Double(202.7, yHaut(lc, yh, rc, xl, a, xr, 203.4) + 1.9, 1.5, 0.9))
            gi.color = Color(255, 255, 255, 140)
            gi.fill(Ellipse2D.Double(189.4, yHaut(lc, yh, rc, xl, a, xr, 189.8) + 1.3, 0.8, 0.8))
            // Dents du bas esquissées (bandeau teinté des dents)
            if (h > 16) {
                // The lower-teeth band only appears once h exceeds 16 and is at most 4 px tall.
                val hb = min(4.0, h * 0.16)
                val bas = GeneralPath().apply {
                    moveTo(xl + a * 0.6, basC - 1.0 - (basC - moy) * 0.5)
                    curveTo(200 - demi * 0.3, basC - hb - 1, 200 + demi * 0.3, basC - hb - 1, xr - a * 0.6, basC - 1.0 - (basC - moy) * 0.5)
                    lineTo(xr - a * 0.6, basC + 2); lineTo(xl + a * 0.6, basC + 2); closePath()
                }
                gi.color = c(Details.nuance(p.dents, -0.12)); gi.fill(bas)
            }
        }
        gi.dispose()

        // Lèvres : trait haut, trait bas décalé, contour de l'ouverture
        g.stroke = BasicStroke((lw * 0.85).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = LH
        val haut = GeneralPath().apply {
            moveTo(xl, lc); curveTo(xl + a, yh, xr - a, yh, xr, rc)
        }
        g.draw(haut)
        val gb = g.create() as Graphics2D
        // The lower lip is shifted down by 18% of the lip width and stroked thicker (1.25 vs 0.85
        // of lw), so it reads as fuller than the upper lip.
        gb.translate(0.0, lw * 0.18)
        gb.stroke = BasicStroke((lw * 1.25).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        gb.color = L
        val bas = GeneralPath().apply {
            moveTo(xr, rc); curveTo(xr - a, yb, xl + a, yb, xl, lc)
        }
        gb.draw(bas)
        gb.dispose()
        // A thin, partly transparent outline in the darkest lip shade sharpens the edge between
        // lips and interior.
        g.stroke = BasicStroke(0.7f); g.color = Color(D1.red, D1.green, D1.blue, 140); g.draw(ouverture)
        // Brillance : petite ligne de reflet sous la lèvre basse
        val yr = basC + lw * 0.55
        g.stroke = BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(255, 255, 255, (255 * p.brillant).toInt())
        g.draw(GeneralPath().apply { moveTo(200 - demi * 0.25, yr); quadTo(200.0, yr + 1.2, 200 + demi * 0.25, yr) })
        g.dispose()
    }

    /** Y de la courbe haute à l'abscisse donnée (cherche t par dichotomie). */
    private fun yHaut(lc: Double, yh: Double, rc: Double, xl: Double, a: Double, xr: Double, x: Double): Double {
        var lo = 0.0; var hi = 1.0
        // Bisection on t assumes the curve's x rises from xl to xr; 18 halvings narrow t to about
        // 4e-6.
        repeat(18) {
            val t = (lo + hi) / 2
            val bx = (1 - t) * (1 - t) * (1 - t) * xl + 3 * (1 - t) * (1 - t) * t * (xl + a) + 3 * (1 - t) * t * t * (xr - a) + t * t * t * xr
            if (bx < x) lo = t else hi = t
        }
        val t = (lo + hi) / 2
        // The y cubic is evaluated at the same t, using lc, yh, yh, rc as its control values.
        return (1 - t) * (1 - t) * (1 - t) * lc + 3 * (1 - t) * (1 - t) * t * yh + 3 * (1 - t) * t * t * yh + t * t * t * rc
    }

    /** Bouche fermée : lèvre supérieure + inférieure. */
    private fun fermee(g: Graphics2D, xl: Double, xr: Double, lc: Double, rc: Double, my: Double, L: Color, LH: Color, D: Color, p: ProfilVisage) {
        // Lip fullness (pulpe) scales the height of both lip shapes, the peaks at x = 194 and 206,
        // and the height of the highlight.
        val hh = p.pulpe
        val haut = GeneralPath(GeneralPath.WIND_NON_ZERO).apply {
            moveTo(xl, lc); curveTo(xl + 10.0, lc - 3.2 * hh, 194.0, my - 4.6 * hh, 200.0, my - 3.1 * hh)
            curveTo(206.0, my - 4.6 * hh, xr - 10.0, rc - 3.2 * hh, xr, rc); quadTo(200.0, my, xl, lc); closePath()
        }
        // The lower lip lies between a shallow quad just under the lip line and a deeper quad 10 *
        // hh below my.
        val bas = GeneralPath().apply { moveTo(xl + 1, lc + 0.5); quadTo(200.0, my + 0.7, xr - 1, rc + 0.5); quadTo(200.0, my + 10 * hh, xl + 1, lc + 0.5); closePath() }
        g.color = LH; g.fill(haut); g.color = L; g.fill(bas)
        g.color = D; g.stroke = BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.draw(GeneralPath().apply { moveTo(xl, lc); quadTo(200.0, my, xr, rc) })
        g.color = Color(D.red, D.green, D.blue, 128)
        // Half-transparent dots soften the two mouth corners.
        g.fill(Ellipse2D.Double(xl - 0.6, lc - 1.1, 2.2, 2.2)); g.fill(Ellipse2D.Double(xr - 1.6, rc - 1.1, 2.2, 2.2))
        val yr = my + 3.4 * hh + 1
        g.stroke = BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(255, 255, 255, (255 * p.brillant).toInt())
        g.draw(GeneralPath().apply { moveTo(195.0, yr); quadTo(200.0, yr + 1.2, 205.0, yr) })
    }
}
