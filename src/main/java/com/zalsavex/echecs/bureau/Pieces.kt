/*
 * Builds six chess-piece silhouettes as Java2D areas on a 100×100 design grid, exports them as SVG
 * path data inside a JSON string, and paints them into a square cell. A piece code carries colour
 * in its sign and type in its magnitude. dessiner maps the grid onto the cell, then layers a
 * shadow, a gradient body, highlights, an outline and the details. When the current jeu is marbre
 * and high contrast is off, it hands the same scaled Graphics2D to dessinerMarbre instead. That
 * path draws a per-pixel lit image from corpsMarbre, which is cached under a lock and keyed by
 * type, colour, size and the marble level.
 */
package com.zalsavex.echecs.bureau

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Area
import java.awt.geom.CubicCurve2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Gestionnaire de pièces : les silhouettes sont dessinées en code (chemins 2D),
 * rendues à la volée via Java2D (anti-aliasing, dégradé, ombre, contour).
 *
 * Les silhouettes sont aussi exportées en chemins SVG via [json].
 */
object Pieces {

    /** Un jeu de pièces : nom et dégradés des blancs et des noirs. */
    class Jeu(
        val nom: String,
        val b: Array<Color>,   // 3 couleurs de dégradé : clair, milieu, sombre
        val n: Array<Color>,
        /** Jeu "Marbre" : rendu marbre procédural (textures + relief + reflets). */
        val marbre: Boolean = false
    )

    /**
     * Each array holds three colours, used as the stops at fractions 0, 0.45 and 1 by the
     * LinearGradientPaint in dessiner; LinearGradientPaint requires as many colours as fractions.
     * Only the last entry sets marbre.
     */
    val JEUX: List<Jeu> = listOf(
        Jeu("Ivoire et ébène",
            arrayOf(Color(255, 255, 255), Color(240, 233, 218), Color(176, 165, 145)),
            arrayOf(Color(112, 112, 124), Color(42, 42, 50), Color(4, 4, 6))),
        Jeu("Or et argent",
            arrayOf(Color(255, 248, 200), Color(240, 200, 80), Color(168, 120, 20)),
            arrayOf(Color(235, 238, 245), Color(170, 176, 190), Color(92, 98, 112))),
        Jeu("Corail et bleu nuit",
            arrayOf(Color(255, 214, 190), Color(240, 130, 100), Color(170, 60, 40)),
            arrayOf(Color(110, 130, 190), Color(40, 56, 120), Color(12, 20, 60))),
        Jeu("Verre",
            arrayOf(Color(250, 255, 255), Color(205, 232, 245), Color(140, 180, 205)),
            arrayOf(Color(150, 120, 170), Color(70, 50, 100), Color(30, 18, 52))),
        Jeu("Vert et bordeaux",
            arrayOf(Color(225, 245, 215), Color(130, 185, 110), Color(60, 110, 50)),
            arrayOf(Color(190, 90, 100), Color(110, 30, 45), Color(55, 10, 20))),
        Jeu("Marbre",
            arrayOf(Color(253, 251, 246), Color(235, 231, 223), Color(178, 172, 164)),
            arrayOf(Color(104, 106, 118), Color(44, 46, 54), Color(10, 10, 14)),
            marbre = true),
    )

    @Volatile
    var jeu: Jeu = JEUX[0]

    // ---------------------------------------------------------------------
    // Géométrie
    // ---------------------------------------------------------------------
    private class Dessin(
        val forme: Area,                       // contour principal (ligne unique)
        val details: List<Shape>,              // traits internes
        val pointsPleins: List<Shape> = emptyList() // détails remplis
    )

    /**
     * Wrapping the shape in an Area lets pieces be merged with add and cut with subtract; r is
     * used for both the arc width and the arc height.
     */
    private fun rr(x: Double, y: Double, w: Double, h: Double, r: Double = 6.0) =
        Area(RoundRectangle2D.Double(x, y, w, h, r, r))

    /**
     * A circle of radius r centred on (cx, cy), in grid units.
     */
    private fun ov(cx: Double, cy: Double, r: Double) =
        Area(Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2))

    /**
     * Runs the builder on a fresh path and closes it before wrapping it in an Area, so builders
     * can stop at their last vertex without returning to the start.
     */
    private fun chemin(f: Path2D.Double.() -> Unit): Area {
        val p = Path2D.Double().apply(f); p.closePath(); return Area(p)
    }

    /**
     * Open segments like this are only ever stroked as details, never filled.
     */
    private fun ligne(x1: Double, y1: Double, x2: Double, y2: Double): Shape = Line2D.Double(x1, y1, x2, y2)

    /**
     * A two-tier base: the lower slab spans x 17..83 and y 81..93, and the upper one spans x
     * 25..75 and y 73..82. The one-unit overlap lets the union merge into a single outline.
     */
    private fun socle(): Area {
        val a = rr(17.0, 81.0, 66.0, 12.0, 7.0)
        a.add(rr(25.0, 73.0, 50.0, 9.0, 5.0))
        return a
    }

    /** Corps effilé commun (col → base). [haut] ordonnée du col, [demiHaut] demi-largeur col, [demiBas] base. */
    private fun corps(haut: Double, demiHaut: Double, demiBas: Double) = chemin {
        // Symmetric about x = 50. For example, corps(63, 16, 22) runs from a neck at x 34..66 (y
        // 63) down to a base at x 28..72 (y 75), which lands inside the socle's upper tier. The
        // control points bulge 2 units past the base.
        moveTo(50 - demiHaut, haut)
        curveTo(50 - demiHaut, haut + 10, 50 - demiBas - 2, 68.0, 50 - demiBas, 75.0)
        lineTo(50 + demiBas, 75.0)
        curveTo(50 + demiBas + 2, 68.0, 50 + demiHaut, haut + 10, 50 + demiHaut, haut)
    }

    /**
     * Mutates a in place: it adds a collar band at y 56..64 and a tapered body starting at y 63.
     * DAME and ROI both use it.
     */
    private fun couronneEtCorps(a: Area) {
        a.add(rr(28.0, 56.0, 44.0, 8.0, 4.0))
        a.add(corps(63.0, 16.0, 22.0))
    }

    /**
     * The head, collar and body are unioned with the base into one Area, so dessiner strokes only
     * the outer outline. The detail line at y 82 marks the join between the two base tiers.
     */
    private val PION = Dessin(
        forme = socle().apply {
            add(ov(50.0, 28.0, 13.5))
            add(rr(35.0, 41.0, 30.0, 8.0, 5.0))
            add(corps(48.0, 9.0, 21.0))
        },
        details = listOf(ligne(31.0, 82.0, 69.0, 82.0))
    )

    /**
     * The trunk is a trapezoid that widens from 32 units at y 36 to 40 units at y 75.
     */
    private val TOUR = Dessin(
        forme = socle().apply {
            add(chemin {
                moveTo(34.0, 36.0); lineTo(66.0, 36.0); lineTo(70.0, 75.0); lineTo(30.0, 75.0)
            })
            // créneau (tête) : rectangle percé de 2 encoches
            val tete = rr(27.0, 14.0, 46.0, 24.0, 4.0)
            // The notches start at y 13, one unit above the head's top edge at y 14. The cut
            // therefore opens fully through that edge and leaves no sliver.
            tete.subtract(Area(Rectangle2D.Double(37.0, 13.0, 7.5, 9.0)))
            tete.subtract(Area(Rectangle2D.Double(55.5, 13.0, 7.5, 9.0)))
            add(tete)
            add(rr(29.0, 35.0, 42.0, 7.0, 3.0))
        },
        details = listOf(
            ligne(30.0, 42.0, 70.0, 42.0),
            ligne(32.0, 67.0, 68.0, 67.0),
            ligne(31.0, 82.0, 69.0, 82.0),
        )
    )

    /**
     * A spindle from y 13 to y 52, topped by a ball of radius 5.5 centred at y 10 that covers its
     * tip. The slanted detail line crosses the spindle.
     */
    private val FOU = Dessin(
        forme = socle().apply {
            add(chemin {   // corps en fuseau avec mitre
                moveTo(50.0, 13.0)
                curveTo(67.0, 25.0, 69.0, 42.0, 61.0, 52.0)
                lineTo(39.0, 52.0)
                curveTo(31.0, 42.0, 33.0, 25.0, 50.0, 13.0)
            })
            add(ov(50.0, 10.0, 5.5))
            add(rr(35.0, 50.0, 30.0, 8.0, 5.0))
            add(corps(57.0, 8.0, 19.0))
        },
        details = listOf(ligne(56.0, 26.0, 46.0, 40.0), ligne(31.0, 82.0, 69.0, 82.0))
    )

    /**
     * Uses only the lower slab, without the socle's upper tier. The horse path ends at y 82 inside
     * the slab, so the closing segment stays hidden in the union. The outline is asymmetric, which
     * is why corpsMarbre treats type 2 apart.
     */
    private val CAVALIER = Dessin(
        forme = rr(17.0, 81.0, 66.0, 12.0, 7.0).apply {
            add(chemin {
                // silhouette du cheval : du pied gauche, par la tête, jusqu'au pied droit
                moveTo(27.0, 82.0)
                curveTo(26.0, 70.0, 34.0, 61.0, 47.0, 56.0)
                curveTo(42.0, 55.0, 36.0, 57.0, 31.0, 59.0)
                curveTo(24.0, 61.0, 16.0, 58.0, 16.0, 51.0)
                curveTo(16.0, 45.0, 22.0, 40.0, 29.0, 33.0)
                curveTo(33.0, 28.0, 37.0, 22.0, 40.0, 17.0)
                // oreille
                lineTo(43.0, 6.0); lineTo(50.0, 16.0)
                curveTo(66.0, 15.0, 79.0, 29.0, 79.0, 48.0)   // dos de la tête
                curveTo(79.0, 61.0, 76.0, 72.0, 74.0, 82.0)
            })
        },
        // crinière + trait du socle
        details = listOf(
            CubicCurve2D.Double(52.0, 20.0, 64.0, 24.0, 71.0, 36.0, 72.0, 52.0),
            ligne(31.0, 82.0, 69.0, 82.0),
        ),
        pointsPleins = listOf(
            ov(36.0, 32.0, 3.2),                 // œil
            ov(21.0, 51.0, 1.8),                 // naseau
        )
    )

    /**
     * Five spikes rise from a toothed band, and a ball of radius 4.6 sits on each tip.
     */
    private val DAME = Dessin(
        forme = socle().apply {
            add(chemin {   // couronne : pointes sur base dentée
                moveTo(31.0, 58.0); lineTo(21.0, 24.0); lineTo(35.5, 41.0); lineTo(36.0, 18.0)
                lineTo(45.5, 38.0); lineTo(50.0, 13.0); lineTo(54.5, 38.0); lineTo(64.0, 18.0)
                lineTo(64.5, 41.0); lineTo(79.0, 24.0); lineTo(69.0, 58.0)
            })
            // These centres repeat the spike tips of the path above, so each sharp tip ends up
            // rounded.
            listOf(21.0 to 24.0, 36.0 to 18.0, 50.0 to 13.0, 64.0 to 18.0, 79.0 to 24.0)
                .forEach { (cx, cy) -> add(ov(cx, cy, 4.6)) }
            couronneEtCorps(this)
        },
        details = listOf(ligne(31.0, 50.0, 69.0, 50.0), ligne(31.0, 82.0, 69.0, 82.0))
    )

    private val ROI = Dessin(
        forme = socle().apply {
            // The cross is a vertical bar at x 46.5..53.5, y 2..23, and a horizontal bar at y
            // 7.5..14.5 that overlaps it.
            add(Area(Rectangle2D.Double(46.5, 2.0, 7.0, 21.0)))   // croix
            add(Area(Rectangle2D.Double(40.0, 7.5, 20.0, 7.0)))
            // Two side lobes and a middle arch; closing the path returns from (70, 58) to (30,
            // 58).
            add(chemin {   // couronne en lunette
                moveTo(30.0, 58.0)
                curveTo(16.0, 44.0, 22.0, 24.0, 40.0, 30.0)
                curveTo(43.0, 22.0, 57.0, 22.0, 60.0, 30.0)
                curveTo(78.0, 24.0, 84.0, 44.0, 70.0, 58.0)
            })
            couronneEtCorps(this)
        },
        details = listOf(ligne(50.0, 30.0, 50.0, 55.0), ligne(31.0, 82.0, 69.0, 82.0))
    )

    /** Dessin d'un type de pièce (1 pion, 2 cavalier, 3 fou, 4 tour, 5 dame, sinon roi). */
    private fun dessin(type: Int): Dessin = when (type) {
        // Every other value, including 0 and anything above 6, falls to ROI, so both json and
        // dessiner always get a drawing.
        1 -> PION
        2 -> CAVALIER
        3 -> FOU
        4 -> TOUR
        5 -> DAME
        else -> ROI
    }

    // ---------------------------------------------------------------------
    // Export SVG
    // ---------------------------------------------------------------------
    private fun nombre(v: Double) = String.format(Locale.ROOT, "%.1f", v).removeSuffix(".0")

    /**
     * Walks the untransformed path. Coordinates are printed with one decimal; Locale.ROOT forces a
     * dot as the separator, and removeSuffix trims a whole number, so 82.0 gives "82" and 13.54
     * gives "13.5".
     */
    private fun Shape.versSvg(): String {
        val it = getPathIterator(null)
        // currentSegment fills two, four or six slots depending on the segment type.
        val c = DoubleArray(6)
        val sb = StringBuilder()
        while (!it.isDone) {
            when (it.currentSegment(c)) {
                PathIterator.SEG_MOVETO -> sb.append("M${nombre(c[0])} ${nombre(c[1])}")
                PathIterator.SEG_LINETO -> sb.append("L${nombre(c[0])} ${nombre(c[1])}")
                PathIterator.SEG_QUADTO -> sb.append("Q${nombre(c[0])} ${nombre(c[1])} ${nombre(c[2])} ${nombre(c[3])}")
                // Inside this lambda, it is the index 0..5 and shadows the iterator.
                PathIterator.SEG_CUBICTO -> sb.append("C${(0..5).joinToString(" ") { nombre(c[it]) }}")
                PathIterator.SEG_CLOSE -> sb.append("Z")
            }
            // Moves to the next segment after the current one has been read.
            it.next()
        }
        return sb.toString()
    }

    /**
     * Produces keys "1" to "6". Each holds f (outline), d (stroked details) and p (filled dots).
     * The path strings contain only command letters, digits, spaces, dots and minus signs, so they
     * are quoted without escaping.
     */
    fun json(): String = (1..6).joinToString(",", "{", "}") { t ->
        val d = dessin(t)
        val f = d.forme.versSvg()
        val det = d.details.joinToString(",") { "\"${it.versSvg()}\"" }
        val pl = d.pointsPleins.joinToString(",") { "\"${it.versSvg()}\"" }
        "\"$t\":{\"f\":\"$f\",\"d\":[$det],\"p\":[$pl]}"
    }

    // ---------------------------------------------------------------------
    // Rendu Java2D
    // ---------------------------------------------------------------------

    /** Dessine la pièce [piece] (1-6 blanches, -1..-6 noires) dans le rectangle (x,y,taille). */
    fun dessiner(g0: Graphics2D, piece: Int, x: Int, y: Int, taille: Int, contrasteFort: Boolean, echelle: Double = 0.94) {
        // Works on a copy so that the translate, scale, stroke and hints do not reach the caller.
        // The copy is disposed on both exits.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // Piece 0 maps to ROI, and since 0 is not positive it is drawn as black.
        val d = dessin(abs(piece))
        val blanc = piece > 0

        // Jeu "Marbre" : rendu procédural dédié (ombre + corps épaissi + matière texturée).
        // En contraste fort on retombe sur le rendu standard (bord doré bien visible).
        if (jeu.marbre && !contrasteFort) {
            // dessinerMarbre applies its own translate and scale to the copy.
            dessinerMarbre(g, d, piece, x, y, taille, echelle)
            g.dispose(); return
        }
        // Mise à l'échelle autour du centre.
        val s = taille * echelle / 100.0
        val dx = x + (taille - 100 * s) / 2
        val dy = y + (taille - 100 * s) / 2 - taille * 0.010
        g.translate(dx, dy); g.scale(s, s)

        // Ombre portée douce, déportée vers le bas-droite (source de lumière en haut-gauche).
        for (i in 3 downTo 1) {
            // The three passes use offsets of 3.9, 3.0 and 2.1 units (×1.2 vertically), each at
            // alpha 22, and darken where they overlap. Each translate is undone at once. In high
            // contrast, alpha 0 makes the passes invisible.
            val off = 1.2 + i * 0.9
            g.translate(off, off * 1.2)
            g.color = Color(0, 0, 0, if (contrasteFort) 0 else 22)
            g.fill(d.forme)
            g.translate(-off, -off * 1.2)
        }

        // Corps : dégradé linéaire (clair en haut-gauche).
        val fr = floatArrayOf(0f, 0.45f, 1f)
        // Only white pieces turn flat white in high contrast; black pieces keep the jeu.n
        // gradient.
        g.paint = if (blanc && contrasteFort)
            Color.WHITE
        else if (blanc)
            LinearGradientPaint(18f, 6f, 82f, 96f, fr, jeu.b)
        else
            LinearGradientPaint(18f, 6f, 82f, 96f, fr, jeu.n)
        g.fill(d.forme)
        // Reflet spéculaire (dégradé radial clair en haut-gauche)
        if (!contrasteFort) {
            // The radial gradient is centred at (36, 26) with radius 46. It is opaque at 150 on
            // white pieces and 70 on black ones, fading to transparent.
            g.paint = RadialGradientPaint(36f, 26f, 46f, floatArrayOf(0f, 1f),
                arrayOf(Color(255, 255, 255, if (blanc) 150 else 70), Color(255, 255, 255, 0)))
            g.fill(d.forme)
            // Ombre portée sur le corps (bas)
            g.paint = LinearGradientPaint(0f, 70f, 0f, 94f, floatArrayOf(0f, 1f),
                arrayOf(Color(0, 0, 0, 0), Color(0, 0, 0, if (blanc) 55 else 90)))
            g.fill(d.forme)
        }

        // Contour : sombre (blancs) / noir (noirs) / or (contraste fort).
        val contour = when {
            blanc -> Color(38, 32, 26)
            contrasteFort -> Color(255, 215, 0)
            else -> Color(0, 0, 0)
        }
        // Widths are in grid units and get scaled by s; for example, 5 units at s = 0.752 comes to
        // about 3.8 px.
        g.stroke = BasicStroke(if (contrasteFort) 5f else 2.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = contour
        g.draw(d.forme)
        // Bord intérieur brillant (noirs seulement)
        if (!blanc && !contrasteFort) {
            g.stroke = BasicStroke(0.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.color = Color(255, 255, 255, 55)
            // Composed, the two transforms map a point p to 0.985·p + 0.015·c, where c is the
            // centre of the bounds. This shrinks the outline toward its own centre: x = 17 with a
            // centre of 50 becomes 17.495.
            val inner = AffineTransform.getScaleInstance(0.985, 0.985)
            val bb = d.forme.bounds2D
            val inner2 = AffineTransform.getTranslateInstance(bb.centerX * 0.015, bb.centerY * 0.015)
            inner2.concatenate(inner)
            g.draw(inner2.createTransformedShape(d.forme))
        }

        // Traits internes + points pleins (détails)
        g.color = when {
            blanc -> Color(70, 60, 50)
            contrasteFort -> Color(255, 215, 0)
            else -> Color(190, 190, 200)
        }
        g.stroke = BasicStroke(if (contrasteFort) 2.6f else 1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // Details are stroked and dots are filled, both in the colour set above.
        d.details.forEach { g.draw(it) }
        d.pointsPleins.forEach { g.fill(it) }

        g.dispose()
    }

    // ---------------------------------------------------------------------
    // Jeu "Marbre" : matière procédurale
    // ---------------------------------------------------------------------

    // Corps pré-rendus, mis en cache : (type, blanc, px * 10 + niveau) -> image px×px.
    private val corps = HashMap<Triple<Int, Boolean, Int>, BufferedImage>()

    /**
     * Relief d'un corps de pièce : on extrait le masque alpha de la silhouette, on calcule
     * les normales (cylindre analytique pour les figures de révolution, gradient de relief sinon),
     * puis éclairage Blinn-Phong + texture de marbre modulée.
     */
    private fun corpsMarbre(type: Int, blanc: Boolean, px: Int, d: Dessin): BufferedImage {
        // Both the cache lookup and the full build run under this lock. Two callers asking for the
        // same key do not both compute it, and the HashMap is touched by one thread at a time.
        synchronized(corps) {
            // texture selon la couleur et le niveau de marbre des pièces
            val tex = Marbres.image(if (blanc) Marbres.Sorte.CARRARE else Marbres.Sorte.ANTHRACITE, Marbres.niveauPieces)
            // Packs the size and level into one key; for example, px 75 at level 3 gives 753.
            val cle = Triple(type, blanc, px * 10 + Marbres.niveauPieces)
            corps[cle]?.let { return it }
            // 1) masque de couverture anti-aliasé
            val masque = BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB)
            masque.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                scale(px / 100.0, px / 100.0); color = Color.WHITE; fill(d.forme); dispose()
            }
            // Coverage from 0 to 1, stored row-major at index y·px + x.
            val alpha = DoubleArray(px * px) { ((masque.getRGB(it % px, it / px) ushr 24) and 0xFF) / 255.0 }

            // 2) normales
            val sym = type != 2                          // tout sauf le cavalier : corps de révolution
            val rayon = DoubleArray(px)
            if (sym) {
                // demi-largeur de la silhouette par rangée
                val brut = DoubleArray(px) { y ->
                    var m = 0.0
                    for (xx in 0 until px) if (alpha[y * px + xx] > 0.5) {
                        m = maxOf(m, abs(xx + 0.5 - px / 2.0))
                    }
                    m
                }
                // lissage vertical du rayon sur 5 rangées
                for (y in 0 until px) {
                    var s = 0.0; var n = 0
                    for (dy in -2..2) { s += brut[(y + dy).coerceIn(0, px - 1)]; n++ }
                    rayon[y] = s / n
                }
            }
            // For sym pieces, lisse is just alpha and the normal code never reads it.
            val lisse = if (sym) alpha else {
                // cavalier : relief tiré du masque adouci (3 flous en boîte ≈ gaussien)
                var cur = alpha
                // The blur radius is at least 2. With px 90 it is 10, giving a kernel of 21
                // samples.
                val w = maxOf(2, px / 9)
                // Each pass is a separable box blur, horizontal into tmp and then vertical into
                // out. Its running sum adds the incoming sample and drops the outgoing one, so the
                // cost does not depend on w.
                repeat(3) {
                    val tmp = DoubleArray(px * px)
                    for (yy in 0 until px) {
                        var s = 0.0
                        for (k in -w..w) s += cur[yy * px + k.coerceIn(0, px - 1)]
                        for (xx in 0 until px) {
                            tmp[yy * px + xx] = s / (2 * w + 1)
                            // After writing xx, the window slides right: sample xx + w + 1 enters
                            // and xx − w leaves, with indices clamped at the borders.
                            s += cur[yy * px + (xx + w + 1).coerceIn(0, px - 1)] - cur[yy * px + (xx - w).coerceIn(0, px - 1)]
                        }
                    }
                    val out = DoubleArray(px * px)
                    for (xx in 0 until px) {
                        var s = 0.0
                        for (k in -w..w) s += tmp[k.coerceIn(0, px - 1) * px + xx]
                        for (yy in 0 until px) {
                            out[yy * px + xx] = s / (2 * w + 1)
                            s += tmp[(yy + w + 1).coerceIn(0, px - 1) * px + xx] - tmp[(yy - w).coerceIn(0, px - 1) * px + xx]
                        }
                    }
                    cur = out
                }
                cur
            }

            // 3) éclairage Blinn-Phong + texture de marbre
            val lx = -0.55; val ly = 0.58; val lz = 0.60
            // The light vector has length √0.9989 ≈ 0.9994, so normalising barely changes it.
            val ln = sqrt(lx * lx + ly * ly + lz * lz).let { Triple(lx / it, ly / it, lz / it) }
            // The half vector is the light direction plus the view direction (0, 0, 1); it is
            // normalised through hn at the specular step.
            val hx = ln.first; val hy = ln.second; val hz = ln.third + 1.0   // demi-vecteur (vue de face)
            val hn = sqrt(hx * hx + hy * hy + hz * hz)
            // These colours are used only when tex is null.
            val base = if (blanc) doubleArrayOf(247.0, 244.0, 237.0) else doubleArrayOf(56.0, 58.0, 68.0)
            // Black pieces get a stronger specular weight than white ones.
            val spec = if (blanc) 0.55 else 0.85

            val out = BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB)
            for (y in 0 until px) for (x in 0 until px) {
                val a = alpha[y * px + x]
                // Uncovered pixels stay fully transparent and skip the lighting.
                if (a <= 0.0) continue
                var nx: Double; var ny: Double; var nz: Double
                if (sym) {
                    // A floor of 1 avoids dividing by zero on empty rows. For example, r = 20 at
                    // 10 px from the axis gives nx = 0.5 and nz ≈ 0.866. ny comes from the radius
                    // change across ±2 rows, scaled by 0.9.
                    val r = maxOf(rayon[y], 1.0)
                    nx = ((x + 0.5 - px / 2.0) / r).coerceIn(-1.0, 1.0)
                    nz = sqrt(1 - nx * nx)
                    val drdy = (rayon[(y + 2).coerceAtMost(px - 1)] - rayon[(y - 2).coerceAtLeast(0)]) / 4.0
                    ny = (-drdy / r) * nz * 0.90
                } else {
                    // Takes a central-difference gradient of the blurred mask, scaled by px/7 so
                    // that the slope does not depend on resolution. The normal points against the
                    // gradient: a flat interior faces the viewer, and the edges tilt outward.
                    val gx = (lisse[y * px + minOf(x + 1, px - 1)] - lisse[y * px + maxOf(x - 1, 0)]) * 0.5 * (px / 7.0)
                    val gy = (lisse[minOf(y + 1, px - 1) * px + x] - lisse[maxOf(y - 1, 0) * px + x]) * 0.5 * (px / 7.0)
                    nx = -gx * 1.6; ny = -gy * 1.6; nz = 1.0
                }
                // The 1e-9 term keeps the division finite for a zero vector.
                val nn = sqrt(nx * nx + ny * ny + nz * nz) + 1e-9
                nx /= nn; ny /= nn; nz /= nn
                val lamb = (nx * ln.first + ny * ln.second + nz * ln.third).coerceIn(0.0, 1.0)
                val sp = ((nx * hx + ny * hy + nz * hz) / hn).coerceIn(0.0, 1.0)
                // Combines a tight highlight (exponent 60, weighted by spec) with a broad sheen
                // (exponent 8, weighted by 0.16).
                val s = spec * sp.pow(60.0) + 0.16 * sp.pow(8.0)
                // 0 where the surface faces the viewer, rising toward 1 as nz goes to 0.
                val rim = (1 - nz).coerceIn(0.0, 1.0).pow(2.0)           // assombrissement des bords
                // Ranges from 0.52 to 1.20, so fully lit pixels can exceed the base colour and are
                // clamped later.
                val clair = 0.52 + 0.68 * lamb

                // couleur de base, ou texture de marbre (projection cylindrique pour les corps de révolution)
                var pr = base[0]; var pg = base[1]; var pb = base[2]
                if (tex != null) {
                    // Samples a window 16% of the texture width. For sym pieces, asin turns the
                    // offset into an angle around the cylinder, mapped to 0..1, so the veins wrap
                    // around the piece.
                    val fen = tex.width * 0.16
                    val u = if (sym) (asin(((x + 0.5 - px / 2.0) / maxOf(rayon[y], 1.0)).coerceIn(-1.0, 1.0)) / PI + 0.5) * fen
                    else x.toDouble() / px * fen
                    val v = y.toDouble() / px * fen
                    // The offset depends on the type, so each piece shows a different region; type
                    // 3 shifts u by 501. The modulo by size − 2 keeps the index inside the image.
                    val tx = ((u + type * 137.0 + 90) % (tex.width - 2)).toInt()
                    val ty = ((v + type * 71.0 + 60) % (tex.height - 2)).toInt()
                    val texel = tex.getRGB(tx, ty)
                    pr = (texel shr 16 and 0xFF).toDouble()
                    pg = (texel shr 8 and 0xFF).toDouble()
                    pb = (texel and 0xFF).toDouble()
                }
                val col = doubleArrayOf(pr, pg, pb)
                // For each channel, the shaded colour is dimmed by up to 30% at the rim, the
                // specular white is added, the result is dimmed by up to 12% where the surface is
                // unlit, and the value is clamped to 0..255.
                val canaux = IntArray(3) { k ->
                    (((col[k] * clair) * (1 - 0.30 * rim) + 255.0 * s) * (1 - 0.12 * (1 - lamb)))
                        .toInt().coerceIn(0, 255)
                }
                // The pixel's alpha comes from mask coverage, so the image keeps the antialiased
                // edge.
                out.setRGB(x, y, ((a * 255).toInt() shl 24) or (canaux[0] shl 16) or (canaux[1] shl 8) or canaux[2])
            }
            // While tex is null, the image is rebuilt on every call.
            if (tex != null) corps[cle] = out   // ne met en cache que si la texture est disponible
            return out
        }
    }

    /** Rendu du jeu "Marbre" : ombre portée dédiée + masse épaissie + corps texturé. */
    private fun dessinerMarbre(g: Graphics2D, d: Dessin, piece: Int, x: Int, y: Int, taille: Int, echelle: Double) {
        // Receives the caller's copy of the Graphics2D, which the caller disposes. The offset and
        // scale follow the same formula as dessiner.
        val blanc = piece > 0
        val s = taille * echelle / 100.0
        g.translate(x + (taille - 100 * s) / 2, y + (taille - 100 * s) / 2 - taille * 0.010)
        g.scale(s, s)
        // ombre portée dédiée : ellipse large et diffuse sous la pièce
        g.color = Color(0, 0, 0, 70)
        // A flat ellipse spanning x 24..82 and y 84..94 in grid units, under the base.
        g.fill(Ellipse2D.Double(24.0, 84.0, 58.0, 10.0))
        // contact AO : ombre diffuse derrière le corps
        for (i in 4 downTo 1) {
            // The four passes shift right and up, with offsets of 6.7, 5.4, 4.1 and 2.8 units,
            // each at alpha 18.
            val off = 1.5 + i * 1.3
            g.translate(off, -off * 0.7)
            g.color = Color(0, 0, 0, 18)
            g.fill(d.forme)
            g.translate(-off, off * 0.7)
        }
        // épaisseur de matière : halo clair autour de la silhouette
        for (i in 6 downTo 1) {
            // Six strokes from 10.2 down to 2.7 units wide; their translucent white builds up
            // nearest the silhouette.
            g.stroke = BasicStroke(1.2f + i * 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.color = Color(255, 255, 255, if (blanc) 20 else 30)
            g.draw(d.forme)
        }
        // corps procédural (pré-rendu à la résolution d'affichage)
        val px = maxOf(24, (taille * echelle).toInt())
        // Bilinear interpolation smooths the small rescale between px and the grid mapped to the
        // cell.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Drawn across the whole 0..100 grid, which the scale turns into about px pixels.
        g.drawImage(corpsMarbre(abs(piece), blanc, px, d), 0, 0, 100, 100, null)
        // contour sombre + liseré clair décalé
        g.stroke = BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = if (blanc) Color(60, 56, 54) else Color(0, 0, 0)
        g.draw(d.forme)
        g.stroke = BasicStroke(0.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(255, 255, 255, if (blanc) 90 else 70)
        // A thin light line offset 0.8 units to the left and down.
        g.draw(AffineTransform.getTranslateInstance(-0.8, 0.8).createTransformedShape(d.forme))
        // détails
        g.color = if (blanc) Color(80, 74, 70) else Color(200, 200, 212)
        g.stroke = BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // Details are stroked and dots filled in one colour, as in dessiner.
        d.details.forEach { g.draw(it) }
        d.pointsPleins.forEach { g.fill(it) }
    }
}
