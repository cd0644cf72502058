package com.zalsavex.echecs.bureau.tele

import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import kotlin.ranges.LongRange

/**
 * Geste rejoué à partir d'un enregistrement.
 *
 * Chaque image donne, à son instant, la position du poignet, les directions de la main,
 * le point de pince et deux valeurs par doigt. Entre deux images, l'état est interpolé
 * linéairement.
 */
class GesteCapture(
    val bras: Bras,
    ressource: String,
    /** Plage de temps où la pince est calée sur le point de prise enregistré. */
    val prise: LongRange,
    /** Plage de temps où les lunettes sont dans la main. */
    val lunettesEnMain: LongRange,
) {

    private class Image(
        val t: Long,
        val poignet: V3,
        val f: V3,
        val n: V3,
        val pince: V3,
        /** Une paire de valeurs par doigt. */
        val doigts: List<DoubleArray>,
    )

    private val images: List<Image>
    val duree: Long

    init {
        val script = GesteCapture::class.java.getResourceAsStream(ressource)!!
            .use { it.readBytes() }.toString(Charsets.UTF_8)
        val nb = Regex("-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?")
        // Each image is one flat object beginning with "t"; nested braces inside an image would
        // break the match.
        images = Regex("\\{\"t\":[^{}]*\\}").findAll(script).map { m ->
            val s = m.value
            val t = Regex("\"t\": ?(\\d+)").find(s)!!.groupValues[1].toLong()
            fun vecteur(cle: String): V3 {
                val texte = Regex("\"$cle\": ?\\[([^\\]]*)\\]").find(s)!!.groupValues[1]
                val p = texte.split(',').map { it.trim().toDouble() }
                return V3(p[0], p[1], p[2])
            }
            // Les doigts : cinq paires de valeurs.
            val doigtsTexte = Regex("\"doigts\": ?\\[(.*)\\]\\s*$").find(s.removeSuffix("}"))!!
                .groupValues[1]
            val valeurs = nb.findAll(doigtsTexte).map { it.value.toDouble() }.toList()
            // At least ten numbers are needed; the first of each pair becomes the base in etat.
            val doigts = (0 until 5).map { doubleArrayOf(valeurs[2 * it], valeurs[2 * it + 1]) }
            Image(t, vecteur("poignet"), vecteur("f"), vecteur("n"), vecteur("pince"), doigts)
        }.toList()
        // Assumes images are in time order; an empty recording throws here.
        duree = images.last().t
    }

    private fun lerp(a: Double, b: Double, u: Double) = a + (b - a) * u

    /** L'image obtenue en interpolant linéairement entre les deux trames voisines. */
    private fun interpolerImage(t: Long): Image {
        // Times outside the recording are clamped, so before 0 or after the last image the pose
        // stays frozen.
        val tt = t.coerceIn(0, duree)
        // Clamping to size - 2 keeps i + 1 in range: a time before the first image uses the first
        // pair, and t == duree lands on the last pair with u = 1. At least two images are
        // required.
        val i = images.indexOfLast { it.t <= tt }.coerceIn(0, images.size - 2)
        val a = images[i]
        val b = images[i + 1]
        // Fraction from a to b, e.g. a.t = 100, b.t = 300, tt = 150 gives u = 0.25.
        val u = (tt - a.t).toDouble() / (b.t - a.t)
        return Image(
            t = tt,
            poignet = a.poignet.mix(b.poignet, u),
            f = a.f.mix(b.f, u).unite(),
            n = a.n.mix(b.n, u).unite(),
            pince = a.pince.mix(b.pince, u),
            doigts = a.doigts.indices.map { k ->
                doubleArrayOf(lerp(a.doigts[k][0], b.doigts[k][0], u), lerp(a.doigts[k][1], b.doigts[k][1], u))
            },
        )
    }

    /**
     * L'état du bras à l'instant [t], interpolé entre les images enregistrées.
     */
    fun etat(t: Long): Bras.Etat {
        val im = interpolerImage(t)
        val doigts = im.doigts.map { (a, b) -> PoseDoigt(b, base = a) }
        val pose = PoseMain(doigts)
        val brut = Bras.Etat(im.poignet, pose, im.f, im.n)
        // Autour de la prise, on rapproche progressivement le poignet de la position
        // qui cale la pince sur le point enregistré.
        val poids = when {
            // Blend weight ramps over 200 ms at each edge, e.g. prise.first = 1000, t = 900 gives
            // 0.5.
            t < prise.first - 200 || t > prise.last + 200 -> 0.0
            t < prise.first -> (t - (prise.first - 200)) / 200.0
            t > prise.last -> 1.0 - (t - prise.last) / 200.0
            else -> 1.0
        }
        // With zero weight placerPince is not called at all.
        if (poids <= 0.0) return brut
        val cale = bras.placerPince(brut, im.pince)
        // Only the wrist position is blended; the directions and the finger pose are kept as
        // interpolated.
        return Bras.Etat(im.poignet.mix(cale.poignet, poids), pose, im.f, im.n)
    }

    /** Le repère (x, f, n) de l'état donné. */
    private fun repere(etat: Bras.Etat): Triple<V3, V3, V3> {
        val f = etat.dirMain!!.unite()
        val paume = etat.paume!!
        // Removes the part of the palm vector along f so that n is perpendicular to f; f × n then
        // completes the frame.
        val n = paume.minus(f.times(paume.dot(f))).unite()
        return Triple(f.cross(n), f, n)
    }

    /**
     * Transforme un vecteur du repère A (ax, ay, az) vers le repère B (bx, by, bz) :
     * on garde ses coordonnées le long de chaque axe.
     */
    private fun transformer(
        ax: V3, ay: V3, az: V3,
        bx: V3, by: V3, bz: V3,
        v: V3,
    ): V3 {
        // The coordinates are only preserved when frame A is orthonormal, as repere produces.
        val c1 = v.dot(ax); val c2 = v.dot(ay); val c3 = v.dot(az)
        return bx * c1 + by * c2 + bz * c3
    }

    fun peindre(g: Graphics2D, p: Portrait, t: Long) {
        val e = etat(t)
        val enMain = t in lunettesEnMain
        p.lunettesSurLeNez = !enMain
        p.peindre(g)
        if (enMain) {
            // Les lunettes suivent la main : elles gardent, par rapport à la pince,
            // la position et l'orientation qu'elles avaient au moment de la prise.
            val e0 = etat(lunettesEnMain.first)
            val p0 = bras.pincement(e0)
            val p1 = bras.pincement(e)
            val (ax0, ay0, az0) = repere(e0)
            val (ax, ay, az) = repere(e)
            // Le centre de la monture, aligné sur le point reconstitué.
            val centre = V3(200.0, 182.0, 12.0)
            val c = p1 + transformer(ax0, ay0, az0, ax, ay, az, centre - p0)
            val cc = bras.projeter(c)
            // Projected images of the unit x and y axes give the linear part of the 2D transform.
            val o1 = bras.projeter(c + transformer(ax0, ay0, az0, ax, ay, az, V3(1.0, 0.0, 0.0)))
            val o2 = bras.projeter(c + transformer(ax0, ay0, az0, ax, ay, az, V3(0.0, 1.0, 0.0)))
            val m = AffineTransform(
                o1.first - cc.first, o1.second - cc.second,
                o2.first - cc.first, o2.second - cc.second,
                cc.first, cc.second,
            )
            // Applied before m, so the monture centre in drawing coordinates lands on cc.
            m.translate(-centre.x, -centre.y)
            // A copy keeps the transform from leaking into g; the arm is painted after, over the
            // glasses.
            val gl = g.create() as Graphics2D
            gl.transform(m)
            p.peindreLunettes(gl)
            gl.dispose()
        }
        bras.peindre(g, e)
    }
}
