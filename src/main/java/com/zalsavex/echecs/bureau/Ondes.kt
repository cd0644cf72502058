package com.zalsavex.echecs.bureau

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Line2D
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import kotlin.math.sin

/**
 * Effets visuels translucides : des flèches qui « poussent » du départ vers
 * l'arrivée, et des ondes fluorescentes qui se propagent autour des rois.
 * Tout est peint dans un calque hors-écran, posé ensuite en semi-transparence
 * (AlphaComposite).
 */
object Ondes {

    val VERT = Color(0x39, 0xFF, 0x14)       // vert « fluo »
    val ROUGE = Color(0xFF, 0x1E, 0x6E)      // rouge/rose fluo
    val BLEU = Color(0x00, 0xEB, 0xFF)       // cyan fluo
    val ORANGE = Color(0xFF, 0xAF, 0x00)     // orange vif fluo
    const val ALPHA = 0.50f                   // réglage de translucidité (0..1)

    fun fluo(c: CouleurFleche): Color = when (c) {
        CouleurFleche.VERT -> VERT
        CouleurFleche.ROUGE -> ROUGE
        CouleurFleche.BLEU -> BLEU
        CouleurFleche.ORANGE -> ORANGE
    }

    /** Une flèche : un chemin de centres de cases + sa couleur + son avancement (0..1). */
    class Fleche(val centres: List<Point2D.Double>, val couleur: Color, val avancement: Double = 1.0)

    private fun pousse(p: Point2D.Double, q: Point2D.Double, d: Double): Point2D.Double {
        /**
         * When the points coincide the divisor becomes 1, and since q − p is zero the point stays
         * where it is.
         */
        val l = p.distance(q).let { if (it > 0) it else 1.0 }
        return Point2D.Double(p.x + (q.x - p.x) / l * d, p.y + (q.y - p.y) / l * d)
    }

    private var cacheTout: java.awt.image.BufferedImage? = null
    private var cacheHalo: java.awt.image.BufferedImage? = null

    private fun melange(a: Color, b: Color, k: Double): Color = Color(
        (a.red + (b.red - a.red) * k).toInt().coerceIn(0, 255),
        (a.green + (b.green - a.green) * k).toInt().coerceIn(0, 255),
        (a.blue + (b.blue - a.blue) * k).toInt().coerceIn(0, 255))

    /**
     * [s] = taille d'une case. Une flèche = tube fluo net sur un halo diffus de même
     * couleur, parcouru par une onde de luminosité qui défile vers la pointe ;
     * un roi = disque plein + anneaux d'onde qui s'évasent.
     */
    fun dessiner(
        g: Graphics2D, x0: Int, y0: Int, cote: Int, s: Double,
        fleches: List<Fleche>, rois: List<Point2D.Double>, temps: Double,
    ) {
        if (cote <= 0 || (fleches.isEmpty() && rois.isEmpty())) return
        // Halo peint à résolution réduite (1/red) puis flouté ; le fil reste net
        // à pleine résolution par-dessus, dans le calque `tout`.
        val red = 4
        val tout = cacheTout?.takeIf { it.width == cote && it.height == cote }
            ?: java.awt.image.BufferedImage(cote, cote, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                .also { cacheTout = it }
        val hw = (cote / red).coerceAtLeast(1)
        // The halo image is always square, so checking the width is enough.
        val halo = cacheHalo?.takeIf { it.width == hw }
            ?: java.awt.image.BufferedImage(hw, hw, java.awt.image.BufferedImage.TYPE_INT_ARGB_PRE)
                .also { cacheHalo = it }
        effacer(tout); effacer(halo)
        val gh = halo.createGraphics(); val gl = tout.createGraphics()
        for (gg in arrayOf(gh, gl)) {
            gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            gg.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        }
        // Scale comes first, so the translate works in unscaled units. An absolute x of 180 with
        // x0 = 100 and red = 4 lands at halo pixel 20.
        gh.scale(1.0 / red, 1.0 / red); gh.translate(-x0.toDouble(), -y0.toDouble())
        gl.translate(-x0.toDouble(), -y0.toDouble())
        // gl translaté (coords absolues) ; gh translaté ET scalé en /red (résolution réduite).
        val coeur = mutableListOf<() -> Unit>()
        for (f in fleches) {
            if (f.avancement <= 0.0 || f.centres.size < 2) continue
            val pts = f.centres.map { Point2D.Double(it.x, it.y) }.toMutableList()
            // Each end is moved 0.47·s towards its neighbour, which is 37.6 px when s = 80, so the
            // arrow starts and stops near the edge of its square.
            pts[0] = pousse(pts[0], pts[1], 0.47 * s)
            pts[pts.size - 1] = pousse(pts[pts.size - 1], pts[pts.size - 2], 0.47 * s)
            val longueurs = pts.zipWithNext { p, q -> p.distance(q) }
            val total = longueurs.sum(); if (total <= 0.5) continue
            // reste is the visible length. With avancement 0.5 and a total of 200 px, it is 100
            // px.
            var reste = total * f.avancement.coerceIn(0.0, 1.0)
            val vis = mutableListOf(pts[0]); var ux = 0.0; var uy = 0.0
            for ((i1, l) in longueurs.withIndex()) {
                // Zero-length segments are skipped, so ux and uy keep the last real direction, and
                // the arrowhead uses it.
                val p = pts[i1]; val q = pts[i1 + 1]; if (l <= 0.0) continue
                ux = (q.x - p.x) / l; uy = (q.y - p.y) / l
                if (reste >= l) { vis.add(q); reste -= l } else { vis.add(Point2D.Double(p.x + ux * reste, p.y + uy * reste)); break }
            }
            val chemin = java.awt.geom.Path2D.Double().apply { moveTo(vis[0].x, vis[0].y); for (p in vis.drop(1)) lineTo(p.x, p.y) }
            val bout = vis.last(); val col = f.couleur; val pp = 0.44 * s
            // With s = 80 (pp = 35.2), the tip sits 19.4 px beyond `bout`. The base is 8.8 px
            // behind it and reaches 19.4 px to each side.
            val tip = Point2D.Double(bout.x + ux * pp * 0.55, bout.y + uy * pp * 0.55)
            val tri = java.awt.geom.Path2D.Double().apply {
                moveTo(tip.x, tip.y)
                lineTo(bout.x - uy * pp * 0.55 - ux * pp * 0.25, bout.y + ux * pp * 0.55 - uy * pp * 0.25)
                lineTo(bout.x + uy * pp * 0.55 - ux * pp * 0.25, bout.y - ux * pp * 0.55 - uy * pp * 0.25) ; closePath()
            }
            // Fond diffus (calque flouté) : tube plein + pointe semi-transparente.
            gh.color = col; gh.stroke = BasicStroke((0.42 * s).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            gh.draw(chemin); gh.color = Color(col.red, col.green, col.blue, 200); gh.fill(tri)
            // The sharp strokes are deferred so they run only after the blurred halo has been
            // drawn into `tout`. Drawing them straight away would let the halo cover them.
            coeur.add {
                gl.color = col; gl.stroke = BasicStroke((0.20 * s).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); gl.draw(chemin)
                val sombre = Color((col.red * 0.55).toInt(), (col.green * 0.55).toInt(), (col.blue * 0.55).toInt())
                val clairC = melange(col, Color.WHITE, .75)
                // Le long du tracé, la luminosité suit une onde sinusoïdale de sombre à clair
                // qui défile vers la pointe ; chaque segment est dessiné en petits
                // sous-segments de couleur variable.
                val lam = 0.70 * s; val vit = 1.6 * s
                // Sous-segments d'au moins 2 px.
                val pas = (s / 30).coerceAtLeast(2.0)
                gl.stroke = BasicStroke((0.13 * s).toFloat(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND)
                // u0 is the distance already covered along the visible path, so the wave phase
                // carries on without a jump from one segment to the next.
                var u0 = 0.0
                for ((p, q) in vis.zipWithNext()) {
                    val l = p.distance(q); if (l <= 0.0) continue
                    val n = maxOf(2, (l / pas).toInt())
                    for (k in 0 until n) {
                        val a = k.toDouble() / n; val b = (k + 1).toDouble() / n
                        val u = u0 + l * (a + b) / 2
                        // The wavelength is 0.7·s and crests move 1.6·s per time unit towards
                        // larger u, which is towards the tip. A full cycle takes 0.7/1.6 ≈ 0.44
                        // time units.
                        val kk = 0.5 + 0.5 * sin(2 * Math.PI * (u - vit * temps) / lam)   // 0 sombre → 1 clair
                        gl.color = melange(sombre, clairC, kk)
                        // Each sub-segment runs 0.35/n past its end so it overlaps the next one,
                        // and the clamp stops it before q.
                        val b2 = minOf(1.0, b + 0.35 / n) // overlap → joints lissés
                        gl.draw(Line2D.Double(p.x + (q.x - p.x) * a, p.y + (q.y - p.y) * a,
                                              p.x + (q.x - p.x) * b2, p.y + (q.y - p.y) * b2))
                    }
                    u0 += l
                }
                // Renflements sombres aux bouts + pointe vive.
                val r1 = 0.065 * s; gl.color = sombre
                for (e in listOf(vis.first(), bout)) gl.fill(java.awt.geom.Ellipse2D.Double(e.x - r1, e.y - r1, 2 * r1, 2 * r1))
                gl.color = col; gl.fill(tri)
            }
        }
        // Rois : un disque rouge plein + 3 ondes concentriques qui s'évasent et
        // s'estompent en boucle.
        val blancR = melange(ROUGE, Color.WHITE, .55)
        for (c in rois) {
            gh.color = Color(ROUGE.red, ROUGE.green, ROUGE.blue, 230)
            gh.fill(java.awt.geom.Ellipse2D.Double(c.x - 0.42 * s, c.y - 0.42 * s, 0.84 * s, 0.84 * s))
            for (k in 0 until 3) {
                // The three rings are a third of a cycle apart. ph stays within [0, 1) and repeats
                // every 1/0.9 ≈ 1.11 time units.
                val d = temps * 0.9 + k / 3.0; val ph = d - Math.floor(d)
                // The radius grows from 0.08·s to 0.8·s.
                val r = s * (0.08 + 0.72 * ph)
                val a0 = (255 * Math.pow(1 - ph, 1.3)).toInt().coerceIn(0, 255)   // s'estompe
                val w = (s * (0.16 - 0.07 * ph)).coerceAtLeast(3.0)               // fil fin qui se dilue
                // La même onde sur 2 couches (halo flouté + fil net), deux épaisseurs.
                val cercle = java.awt.geom.Ellipse2D.Double(c.x - r, c.y - r, 2 * r, 2 * r)
                gh.color = Color(ROUGE.red, ROUGE.green, ROUGE.blue, a0); gh.stroke = BasicStroke((w + 0.08 * s).toFloat()); gh.draw(cercle)
                coeur.add {
                    gl.color = Color(ROUGE.red, ROUGE.green, ROUGE.blue, a0); gl.stroke = BasicStroke(w.toFloat()); gl.draw(cercle)
                    gl.color = Color(blancR.red, blancR.green, blancR.blue, a0); gl.stroke = BasicStroke((w / 3).coerceAtLeast(1.0).toFloat()); gl.draw(cercle)
                }
            }
        }
        gh.dispose()
        // Sigma is measured in halo pixels. With s = 80 it is 2.6; with s below about 15.4 it
        // drops under 0.5 and the halo is left unblurred.
        val flou = flouter(halo, 0.13 * s / red)               // fond diffus (réduit)
        gl.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        gl.drawImage(flou, x0, y0, cote, cote, null)
        for (it in coeur) it()
        gl.dispose()
        val g2 = g.create() as Graphics2D
        // The whole layer is composited once at ALPHA, so strokes that overlap inside it do not
        // stack their translucency. `create()` keeps the caller's composite unchanged.
        g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ALPHA)
        g2.drawImage(tout, x0, y0, null)
        g2.dispose()
    }

    private fun effacer(img: java.awt.image.BufferedImage) {
        // The Clear rule sets every pixel to fully transparent. A plain fill would only paint over
        // what is already there.
        val g = img.createGraphics(); g.composite = java.awt.AlphaComposite.Clear
        g.fillRect(0, 0, img.width, img.height); g.dispose()
    }

    /** Flou gaussien séparable (horizontal puis vertical). */
    private fun flouter(img: BufferedImage, sigma: Double): BufferedImage {
        if (sigma < 0.5) return img
        // The kernel radius is 3·sigma capped at 40. For sigma = 2.6 that gives r = 7 and 15 taps.
        val r = sigma.times(3).toInt().coerceAtMost(40)
        val taille = 2 * r + 1; val noyau = FloatArray(taille) { i ->
            val x = (i - r).toDouble(); Math.exp(-(x * x) / (2 * sigma * sigma)).toFloat()
        }
        // Dividing by the sum makes the truncated kernel add up to 1, which keeps the halo's
        // overall brightness.
        val som = noyau.sum(); for (i1 in noyau.indices) noyau[i1] /= som
        // L'image est agrandie d'une marge vide de r px, convoluée, puis la zone
        // centrale est recoupée.
        val m = r
        // EDGE_NO_OP leaves the outer r pixels unconvolved. Padding with r transparent pixels
        // moves that untouched band into the margin that is cropped away, so the real edges fade
        // into transparency.
        val grand = BufferedImage(img.width + 2 * m, img.height + 2 * m, BufferedImage.TYPE_INT_ARGB_PRE)
        val gg = grand.createGraphics(); gg.drawImage(img, m, m, null); gg.dispose()
        val h = ConvolveOp(java.awt.image.Kernel(noyau.size, 1, noyau), ConvolveOp.EDGE_NO_OP, null).filter(grand, null)
        val v = ConvolveOp(java.awt.image.Kernel(1, noyau.size, noyau), ConvolveOp.EDGE_NO_OP, null).filter(h, null)
        return v.getSubimage(m, m, img.width, img.height)
    }
}
