package com.zalsavex.echecs.bureau.tele

import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.QuadCurve2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Cinématique inverse du bras humanoïde et dessin de la manche, de l'avant-bras et de la main.
 *
 * COUDE : IK des deux sphères.
 * MAIN  : paume + 5 doigts. Chaque doigt = 3 phalanges chaînées,
 *         chaque phalange orientée selon le repère de paume tourné par la flexion.
 */
class Bras(
    val epaule: V3,
    val coteDroit: Boolean,
    val peau: Color,
    val manche: Color,
    val chemise: Color,
    /** Longueurs par défaut du bras et de l'avant-bras. */
    val haut: Double = 264.0,
    val avantBras: Double = 207.0,
    val echelleMain: Double = 1.0,
) {
    class Etat(
        val poignet: V3,
        val main: PoseMain,
        // Repère de main {f, n} si connu. Sinon f suit l'avant-bras
        // et la paume se déduit par Gram-Schmidt.
        val dirMain: V3? = null,
        val paume: V3? = null,
    )

    // Primitive de dessin portant sa profondeur, pour le tri avant peinture.
    private class Piece(val z: Double, val dessin: (Graphics2D) -> Unit)

    // ============================================================
    // COUDE : IK 2 sphères
    // ============================================================
    fun coude(w: V3): V3 {
        val a = haut; val b = avantBras
        var d = (w - epaule).norme
        /**
         * The reach is capped 1 below full extension so the arm keeps a slight bend. With the
         * defaults that is 470.
         */
        if (d > a + b - 1.0) d = a + b - 1.0
        /**
         * The elbow cannot close tighter than 35°, so by the law of cosines the wrist stays at
         * least dmin from the shoulder. With the defaults, sqrt(264² + 207² − 2·264·207·cos35°) ≈
         * 151.7.
         */
        val dmin = sqrt(a * a + b * b - 2 * a * b * cos(Math.toRadians(35.0)))
        if (d < dmin) d = dmin
        /**
         * The direction comes from the unclamped wrist, so an out-of-reach wrist still aims the
         * arm at it and only the distance is clamped.
         */
        val u = (w - epaule).unite()
        /**
         * The pole's x sign is mirrored per side so both elbows bend outward symmetrically.
         */
        val pole = V3(if (coteDroit) -0.10 else 0.10, 0.90, 0.50)
        var perp = pole - u * pole.dot(u)
        perp = perp.unite()
        /**
         * x is the distance along u from the shoulder to the foot of the elbow's height, and h is
         * the offset along perp. For d = 400, x = (160000 + 69696 − 42849) / 800 ≈ 233.6 and h ≈
         * 123.0.
         */
        val x = (d * d + a * a - b * b) / (2 * d)
        val h = sqrt(max(0.0, a * a - x * x))
        return epaule + u * x + perp * h
    }

    // ============================================================
    // PROJECTION & DESSIN
    // ============================================================
    private fun proj(v: V3): Triple<Double, Double, Double> {
        // Perspective with the eye at z = 700, centred on (200, 200). z = 0 gives scale 1 and z =
        // 350 gives scale 2. The scale grows without bound as z nears 700.
        val s = 1.0 / (1.0 - v.z / 700.0)
        return Triple(200 + (v.x - 200) * s, 200 + (v.y - 200) * s, s)
    }

    private fun capsule(g: Graphics2D, a: V3, b: V3, la: Double, lb: Double, c: Color, contour: Color) {
        val aire = aireCapsule(a, b, la, lb)
        g.color = c; g.fill(aire)
        g.color = contour; g.stroke = BasicStroke(1.6f); g.draw(aire)
    }

    /** Aire 2D projetée d'une capsule entre deux points 3D (largeurs la en a, lb en b). */
    private fun aireCapsule(a: V3, b: V3, la: Double, lb: Double): Area {
        val (x1, y1, s1) = proj(a); val (x2, y2, s2) = proj(b)
        val r1 = la / 2 * s1; val r2 = lb / 2 * s2
        val dx = x2 - x1; val dy = y2 - y1
        val n = hypot(dx, dy)
        // When both ends project to the same point, a fixed normal (0, 1) avoids dividing by zero.
        val nx = if (n < 1e-6) 0.0 else -dy / n; val ny = if (n < 1e-6) 1.0 else dx / n
        val p = Path2D.Double()
        p.moveTo(x1 + nx * r1, y1 + ny * r1); p.lineTo(x2 + nx * r2, y2 + ny * r2)
        p.lineTo(x2 - nx * r2, y2 - ny * r2); p.lineTo(x1 - nx * r1, y1 - ny * r1)
        p.closePath()
        val aire = Area(p)
        aire.add(Area(Ellipse2D.Double(x1 - r1, y1 - r1, 2 * r1, 2 * r1)))
        aire.add(Area(Ellipse2D.Double(x2 - r2, y2 - r2, 2 * r2, 2 * r2)))
        return aire
    }

    private fun modele(g: Graphics2D, aire: Area, c: Color, contour: Color, epaisseur: Float = 1.5f) {
        val b = aire.bounds2D
        val clair = Color(min(255, c.red + 14), min(255, c.green + 12), min(255, c.blue + 10))
        val fonce = Color(max(0, c.red - 22), max(0, c.green - 24), max(0, c.blue - 22))
        g.paint = GradientPaint(b.x.toFloat(), b.y.toFloat(), clair, (b.x + b.width).toFloat(), (b.y + b.height).toFloat(), fonce)
        g.fill(aire)
        g.color = contour; g.stroke = BasicStroke(epaisseur, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); g.draw(aire)
    }

    fun peindre(g0: Graphics2D, e: Etat) {
        // Drawing happens on a copy, so the hints, paint and stroke set here do not leak to the
        // caller.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val w = e.poignet
        val el = coude(w)
        val avant = (w - el).unite()
        val ombre = Color(max(0, peau.red - 45), max(0, peau.green - 45), max(0, peau.blue - 40))
        val ombM = Color(max(0, manche.red - 40), max(0, manche.green - 40), max(0, manche.blue - 40))

        // Chaque primitive du bras (manche, peau du poignet, main)
        // porte une profondeur : tout est trié ENSEMBLE, puis peint.
        val pieces = ArrayList<Piece>()

        // --- Manche : bras + avant-bras jusqu'à la manchette ---
        val manchette = w.minus(avant * 9.0)
        val zManche = (epaule.z + el.z + w.z) / 3
        // The sleeve is capped just below the cuff shadow (w.z − 0.7) and the wrist skin (w.z −
        // 0.6), so it is always painted before them.
        pieces.add(Piece(min(zManche, w.z - 1.0)) { gg ->
            val a = aireCapsule(epaule, el, 60.0, 60.0)
            a.add(aireCapsule(el, manchette, 64.0, 48.0))
            modele(gg, a, manche, ombM, 1.4f)
            // pli du coude
            val (ex, ey, _) = proj(el); val (mx, my, _) = proj(el.mix(manchette, 0.18))
            gg.color = Color(ombM.red, ombM.green, ombM.blue, 140); gg.stroke = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            gg.draw(QuadCurve2D.Double(ex - 12, ey, (ex + mx) / 2, (ey + my) / 2 + 6, mx + 12, my))
        })

        // --- Peau du poignet ---
        val (p1x, p1y, _) = proj(manchette); val (p2x, p2y, _) = proj(w)
        val deCote = hypot(p2x - p1x, p2y - p1y) / 9.0
        pieces.add(Piece(w.z - 0.6) { gg ->
            modele(gg, aireCapsule(manchette, w + avant * 6.0, 40.0, 42.0), peau,
                Color(max(0, peau.red - 70), max(0, peau.green - 80), max(0, peau.blue - 80)))
        })
        // --- Ombre sous la manchette ---
        pieces.add(Piece(w.z - 0.7) { gg ->
            val (cx, cy, sc) = proj(manchette - avant * 4.0)
            val r = 25.0 * sc
            gg.color = Color(40, 30, 22, 160); gg.fill(Ellipse2D.Double(cx - r, cy - r * 0.8, 2 * r, 1.6 * r))
        })

        // --- Main : paume + 5 doigts × 3 phalanges ---
        mainPieces(e, w, avant, pieces, ombre)

        // Tri global du fond vers le devant
        pieces.sortBy { it.z }
        for (p in pieces) p.dessin(g)
        g.dispose()
    }

    // Repère de la main {f, n} (tendu vers les doigts / paume) :
    // fourni par l'état si connu, sinon déduit de la verticale,
    // puis torsion + flexion du poignet.
    private fun repere(e: Etat, avant: V3): Pair<V3, V3> {
        val dirMain = e.dirMain ?: avant
        var f = dirMain.unite()
        var n = e.paume ?: run {
            // Verticale rendue perpendiculaire à f, puis tournée du rouleau.
            val ref = V3(0.0, 0.0, 1.0)
            (ref - f * (ref.dot(f))).unite().tourne(f, e.main.rouleau)
        }
        // This re-orthogonalises n against f even when paume is supplied, so {f, n} stays
        // orthonormal.
        n = (n - f * n.dot(f)).unite()
        if (e.main.poignet != 0.0) {
            // Flexion turns f and n together about their common perpendicular, which keeps them
            // orthogonal.
            val ax = f.cross(n).unite()
            f = f.tourne(ax, e.main.poignet)
            n = n.tourne(ax, e.main.poignet)
        }
        return f to n
    }

    /** Géométrie 3D de la main : coins de paume, segments (capsules) et bouts des doigts. */
    class GeoMain(val coins: List<V3>, val segments: List<Seg>, val bouts: List<V3>, val f: V3, val n: V3) {
        /** Une capsule entre deux points 3D. */
        class Seg(val a: V3, val b: V3, val la: Double, val lb: Double, val doigt: Int, val rang: Int, val cache: Boolean)
        val zPaume get() = coins.map { it.z }.average()
    }

    /** Géométrie main 3D : 6 coins de paume + 15 capsules (3 par doigt). Source unique du dessin. */
    fun geometrie(e: Etat): GeoMain {
        val w = e.poignet
        val el = coude(w)
        val avant = (w - el).unite()
        val (f, n) = repere(e, avant)
        val k = echelleMain
        // Axe latéral de la paume ; le pouce est du côté -s
        val s = f.cross(n).unite() * (if (coteDroit) 1.0 else -1.0)

        val paumeLong = 86.0 * k; val paumeLarge = 68.0 * k
        // Bases des doigts sur le bord de paume. Pouce = cas à part (segments[0]).
        val pos = listOf(-0.50, -0.36, -0.12, 0.12, 0.36)
        val baseLong = doubleArrayOf(0.0, 0.97, 1.00, 0.97, 0.88)
        // longueurs phalanges (proximale, moyenne, distale) - échelle appliquée ensuite
        val longs = listOf(
            doubleArrayOf(39.0, 27.0, 20.0),   // pouce
            doubleArrayOf(30.0, 17.0, 13.0),   // index
            doubleArrayOf(33.0, 20.0, 14.0),   // médius
            doubleArrayOf(31.0, 19.0, 13.0),   // annulaire
            doubleArrayOf(24.0, 14.0, 12.0),   // auriculaire
        )
        val larg = doubleArrayOf(17.0, 15.5, 15.5, 14.5, 12.5)

        val signe = if (coteDroit) 1.0 else -1.0
        // 6 coins de la paume
        val coins = listOf(
            w + s * (-paumeLarge * 0.34),                                 // 0 poignet, radial
            w + s * (paumeLarge * 0.34),                                  // 1 poignet, ulnaire
            w + f * (paumeLong * 0.88) + s * (paumeLarge * 0.52),         // 2 tête auriculaire
            w + f * (paumeLong) + s * (paumeLarge * 0.12),                // 3 tête du doigt central
            w + f * (paumeLong * 0.97) + s * (-paumeLarge * 0.44),        // 4 tête de l'index
            w + f * (paumeLong * 0.45) + s * (-paumeLarge * 0.56),        // 5 base du pouce
        )

        val segs = ArrayList<GeoMain.Seg>()
        val bouts = ArrayList<V3>()
        for (id in 0 until 5) {
            val d = e.main.doigts[id]
            val pl = longs[id].map { it * k }
            // --- départ + direction du premier segment ---
            val orig: V3; var dir: V3
            if (id == 0) {
                orig = w + f * (paumeLong * 0.27) + s * (-paumeLarge * 0.30)
                // The thumb starts 0.45 rad off f toward −s and opens by a further 0.5 rad at full
                // base flexion, with a slight tilt along n.
                dir = ((f * cos(0.45 + 0.50 * d.base)) + (s * (-sin(0.45 + 0.50 * d.base))) + (n * 0.10)).unite()
            } else {
                orig = w + f * (paumeLong * baseLong[id]) + s * (paumeLarge * pos[id])
                dir = f.tourne(n, d.ecart * signe)   // écart latéral autour de la normale de paume
            }
            // --- 3 phalanges chaînées ---
            val angles = if (id == 0) doubleArrayOf(1.90, 0.96, 1.40) else doubleArrayOf(1.57, 1.83, 1.40)
            var p0 = orig
            for (j in 0 until 3) {
                // The first joint uses base and the other two use plie. Both are scaled by the
                // joint's angle.
                val pliure = (if (j == 0) d.base else d.plie) * angles[j]
                val vers = if (id == 0) {
                    if (j == 0) (n * 0.90 + s * 0.45).unite() else (n * 0.45 + s * 0.90).unite()
                } else n
                dir = if (id == 0 && j == 0) {
                    // La base du pouce tourne autour de l'axe f de la main,
                    // dans un sens fixé par l'orientation de la paume.
                    val axeF = f
                    val par = axeF * dir.dot(axeF)
                    val perp = dir - par
                    val normale = axeF.cross(perp).unite()
                    // The sign follows whether f × perp points along n. This makes a given base
                    // flexion curl the thumb the same way relative to the palm on either hand.
                    val sensRot = if (normale.dot(n) < 0.0) -1.0 else 1.0
                    (par + perp.tourne(axeF, sensRot * pliure)).unite()
                } else (dir * cos(pliure) + vers * sin(pliure)).unite()
                val p1 = p0 + dir * pl[j]
                if (id == 0 && j == 0) {
                    // Base du pouce : capsule cachée, dessinée avec la paume.
                    segs.add(GeoMain.Seg(p0, p1, 30.0 * k, 22.0 * k, 0, 0, true))
                } else {
                    // Les phalanges s'affinent vers le bout du doigt.
                    val jj = if (id == 0) j - 1 else j
                    // Each rank narrows by 8% of the base width. For the index at scale 1 this
                    // gives 15.5 → 14.26 → 13.02 → 11.78.
                    segs.add(GeoMain.Seg(p0, p1, larg[id] * k * (1.0 - 0.08 * jj), larg[id] * k * (1.0 - 0.08 * (jj + 1)), id, j, false))
                }
                p0 = p1
            }
            // bouts is indexed by finger: 0 is the thumb and 1 is the index.
            bouts.add(p0)
        }
        return GeoMain(coins, segs, bouts, f, n)
    }

    /** Point de pincement = milieu des bouts du pouce et de l'index. */
    fun pincement(e: Etat): V3 {
        val g = geometrie(e); return g.bouts[0].mix(g.bouts[1], 0.5)
    }

    /** Ouverture du pincement (distance pouce-index). */
    fun ecartPince(e: Etat): Double {
        val g = geometrie(e); return (g.bouts[0] - g.bouts[1]).norme
    }

    /** IK main-sur-objet : déplace le poignet pour pincer le point [cible]
     *  (4 itérations). */
    fun placerPince(e: Etat, cible: V3): Etat {
        var w = e.poignet
        for (i in 0 until 4) {
            // When dirMain is given, the hand frame does not depend on the wrist position, so the
            // first step is already exact. Otherwise the forearm direction shifts with the wrist,
            // and further steps are needed.
            val p = pincement(Etat(w, e.main, e.dirMain, e.paume))
            w += cible - p
        }
        return Etat(w, e.main, e.dirMain, e.paume)
    }

    /**
     * Calibre pouce et index pour fermer le pincement : recherche en grille
     * sur les flexions, affinée à chaque passe.
     */
    fun calibrerPince(dirMain: V3, paume: V3, autres: Double = 0.85): PoseMain {
        // Score d'une pose : ouverture pouce-index, pénalisée par la flexion de l'index.
        fun essai(tb: Double, tp: Double, ib: Double, ip: Double): Pair<Double, PoseMain> {
            val doigts = arrayOf(
                PoseDoigt(tp, base = tb), PoseDoigt(ip, base = ib),
                PoseDoigt(autres), PoseDoigt(autres + 0.05), PoseDoigt(autres + 0.10))
            val pm = PoseMain(doigts.toList())
            val w = V3(0.0, 0.0, 0.0)
            // The gap does not depend on where the wrist is placed, so the origin serves for every
            // candidate. Each unit of index flexion costs 6 units of gap, which favours closing
            // with the thumb.
            val score = ecartPince(Etat(w, pm, dirMain, paume)) + 6.0 * (ip + ib)
            return score to pm
        }

        var meilleur = PoseMain.PINCE
        var dMin = Double.MAX_VALUE
        var c = doubleArrayOf(0.5, 0.5, 0.5, 0.5)
        // Starting from 0.5, the ±3 steps of 0.10 reach 0.2–0.8 in the first pass.
        var pas = 0.10
        repeat(4) {
            // The grid stays centred on the best point of the previous pass, even when c changes
            // during this one.
            val c0 = c.copyOf()
            // There are 7⁴ = 2401 candidates per pass. The step goes 0.10, 0.04, 0.016, 0.0064
            // over the four passes.
            for (a in -3..3) for (b in -3..3) for (cc in -3..3) for (d in -3..3) {
                // v holds (tb, tp, ib, ip) in that order. Candidates outside [0, 1] are skipped.
                val v = doubleArrayOf(c0[0] + a * pas, c0[1] + b * pas, c0[2] + cc * pas, c0[3] + d * pas)
                if (v.all { it in 0.0..1.0 }) {
                    val (sc, pm) = essai(v[0], v[1], v[2], v[3])
                    if (sc < dMin) { dMin = sc; meilleur = pm; c = v }
                }
            }
            pas /= 2.5
        }
        return meilleur
    }

    /**
     * Pièces de la main : la paume (enveloppe convexe des coins et de leur
     * dos, plus la base du pouce), puis chaque doigt avec ses plis et son ongle.
     */
    private fun mainPieces(e: Etat, w: V3, avant: V3, pieces: ArrayList<Piece>, ombre: Color) {
        val geo = geometrie(e)
        val c = peau
        val contour = Color(max(0, c.red - 70), max(0, c.green - 80), max(0, c.blue - 80))
        val zPaume = geo.zPaume
        // The back of the hand counts as facing the viewer when −n has a z component above 0.15.
        val dosVisible = (geo.n * -1.0).z > 0.15
        // Coins reportés sur le dos de la main, pour l'épaisseur de la paume
        val dos = geo.coins.map { it - geo.n * (24.0 * echelleMain) }
        // This is the thumb's first segment, the only hidden one. It is merged into the palm
        // outline.
        val thenar = geo.segments.first { it.cache }
        pieces.add(Piece(zPaume) { g ->
            val pts = (geo.coins + dos).map { proj(it) }.map { Point2D.Double(it.first, it.second) }
            // The outline is the hull of the 12 projected points: the six corners and their copies
            // on the back of the hand.
            val env = enveloppe(pts)
            val p = Path2D.Double()
            p.moveTo(env[0].x, env[0].y)
            for (i in 1 until env.size) p.lineTo(env[i].x, env[i].y)
            p.closePath()
            val aire = Area(p)
            aire.add(aireCapsule(thenar.a, thenar.b, thenar.la, thenar.lb))
            modele(g, aire, c, contour)
            if (dosVisible) {
                // Reflets des jointures sur le dos de la main
                g.color = Color(255, 255, 255, 45)
                for (i in 1 until 5) {
                    val sg = geo.segments.first { it.doigt == i && it.rang == 0 }
                    val (x, y, sc) = proj(sg.a)
                    g.fill(Ellipse2D.Double(x - 5 * sc, y - 4 * sc, 10 * sc, 8 * sc))
                }
            }
        })
        for (i in 0 until 5) {
            val segs = geo.segments.filter { it.doigt == i && !it.cache }
            if (segs.isEmpty()) continue
            // The +0.3 makes a finger paint over the palm when their depths are close.
            val z = segs.map { (it.a.z + it.b.z) / 2 }.average() + 0.3
            pieces.add(Piece(z) { g ->
                val aire = Area()
                segs.forEach { aire.add(aireCapsule(it.a, it.b, it.la, it.lb)) }
                modele(g, aire, c, contour)
                // Plis des articulations
                g.color = Color(contour.red, contour.green, contour.blue, 110)
                g.stroke = BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                // Creases are drawn only at the inner joints, from the second visible segment
                // onward.
                for (k in 1 until segs.size) {
                    val (x, y, sc) = proj(segs[k].a)
                    val (x2, y2, _) = proj(segs[k].b)
                    val dx = x2 - x; val dy = y2 - y
                    val nn = hypot(dx, dy).coerceAtLeast(1e-6)
                    val px = -dy / nn; val py = dx / nn
                    val r = segs[k].la * sc * 0.32
                    g.draw(Line2D.Double(x - px * r, y - py * r, x + px * r, y + py * r))
                }
                // Ongle sur la dernière phalange, s'il est tourné vers la vue
                val last = segs.last()
                val (ax, ay, sa) = proj(last.a)
                val (bx, by, _) = proj(last.b)
                val dirOngle = (last.b - last.a).unite()
                // This is the back-of-hand direction made perpendicular to the distal phalanx,
                // i.e. the way the nail faces.
                val faceOngle = (geo.n * -1.0 - dirOngle * ((geo.n * -1.0).dot(dirOngle))).unite()
                if (faceOngle.z > 0.2 || dosVisible) {
                    val L = hypot(bx - ax, by - ay)
                    // Nails are skipped on phalanges shorter than 4 px on screen.
                    if (L > 4.0) {
                        val ang = atan2(by - ay, bx - ax)
                        val gn = g.create() as Graphics2D
                        // The nail is centred at 62% of the way along the tip. Its length is 62%
                        // of the projected length and its width 62% of the tip width.
                        gn.translate(ax + (bx - ax) * 0.62, ay + (by - ay) * 0.62)
                        gn.rotate(ang)
                        val lo = L * 0.62
                        val la = last.lb * sa * 0.62
                        val ongle = RoundRectangle2D.Double(-lo / 2, -la / 2, lo, la, la * 0.9, la * 0.9)
                        gn.color = Color(246, 214, 204); gn.fill(ongle)
                        gn.color = Color(contour.red, contour.green, contour.blue, 150)
                        gn.stroke = BasicStroke(1.0f); gn.draw(ongle)
                        gn.color = Color(255, 255, 255, 120)
                        gn.fill(Ellipse2D.Double(-lo / 2 + 1.5, -la / 2 + 1.0, lo * 0.35, la * 0.35))
                        gn.dispose()
                    }
                }
            })
        }
    }

    /** Projection 2D (x, y, échelle) d'un point 3D - pour aligner les pièces hors-main. */
    fun projeter(v: V3): Triple<Double, Double, Double> = proj(v)

    /** Enveloppe convexe d'un ensemble de points 2D (monotone chain). */
    private fun enveloppe(points: List<Point2D.Double>): List<Point2D.Double> {
        fun cr(o: Point2D.Double, a: Point2D.Double, b: Point2D.Double) =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

        val p = points.sortedWith(compareBy({ it.x }, { it.y }))
        val bas = ArrayList<Point2D.Double>()
        // A cross product ≤ 0 drops collinear points as well as right turns.
        for (q in p) { while (bas.size >= 2 && cr(bas[bas.size - 2], bas.last(), q) <= 0.0) bas.removeAt(bas.size - 1); bas.add(q) }
        val haut = ArrayList<Point2D.Double>()
        for (q in p.reversed()) { while (haut.size >= 2 && cr(haut[haut.size - 2], haut.last(), q) <= 0.0) haut.removeAt(haut.size - 1); haut.add(q) }
        // The last point of each chain is the first of the other, so it is dropped to avoid
        // duplicates.
        return bas.dropLast(1) + haut.dropLast(1)
    }

    // Points épaule, coude, poignet
    fun squelette(w: V3): List<V3> = listOf(epaule, coude(w), w)
}
