package com.zalsavex.echecs.bureau.tele

import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import kotlin.math.cos
import kotlin.math.sin

/**
 * Un geste = une séquence de clés (temps + position de la pince + orientation de la main + état de prise).
 * Le bras se place par CINÉMATIQUE INVERSE (placerPince) : on vise la PINCE qui suit une courbe
 * (Catmull-Rom) entre clés. Les lunettes tenues en main sont tournées d'un lacet et d'un roulis
 * interpolés entre les clés.
 */
open class Geste(
    val bras: Bras,
    val cles: List<Cle>
) {
    /** Point de prise des lunettes, dans le repère de leur image. */
    open val prise = V3(136.0, 177.0, 8.0)
    /** Centre des lunettes : le repère autour duquel on les oriente. */
    open val centreLunettes = V3(200.0, 182.0, 12.0)
    /**
     * Keys must be sorted by t; an empty list throws here.
     */
    val duree: Long get() = cles.last().t

    /**
     * Smoothstep: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with zero slope at each key.
     */
    private fun ease(u: Double) = u * u * (3 - 2 * u)

    private fun catmull(p0: V3, p1: V3, p2: V3, p3: V3, u: Double): V3 {
        val u2 = u * u; val u3 = u2 * u
        return (p1 * 2.0 + (p2 - p0) * u + (p0 * 2.0 - p1 * 5.0 + p2 * 4.0 - p3) * u2 +
                (p1 * 3.0 - p0 - p2 * 3.0 + p3) * u3) * 0.5
    }

    fun etat(t: Long): EtatGeste {
        val tt = t.coerceIn(0, duree)
        // Capping at size - 2 keeps b valid at t = duree, so at least two keys are required.
        val i = cles.indexOfLast { it.t <= tt }.coerceIn(0, cles.size - 2)
        val a = cles[i]; val b = cles[i + 1]
        // Keys sharing a time jump straight to b instead of dividing by zero. The outer
        // Catmull-Rom neighbours are clamped, so the end segments reuse the end keys.
        val u = if (b.t == a.t) 1.0 else ease((tt - a.t) / (b.t - a.t).toDouble())
        // — cible de la PINCE : courbe Catmull-Rom entre les pinces des clés —
        val p = catmull(cles[maxOf(0, i - 1)].pince, a.pince, b.pince, cles[minOf(cles.size - 1, i + 2)].pince, u)
        // — direction, paume et main interpolées entre les deux clés —
        val dir = a.dir.mix(b.dir, u).unite()
        val paume = a.paume.mix(b.paume, u).unite()
        val main = a.main.mix(b.main, u)
        // — cinématique inverse : le bras se met en place à lui seul —
        val e = bras.placerPince(Bras.Etat(p, main, dir, paume), p)
        // — lunettes tenues en main, tournées d'un lacet et d'un roulis interpolés —
        val lun = if (a.enMain && b.enMain)
            transformLunettes(bras.pincement(e),
                a.lacet + (b.lacet - a.lacet) * u,
                a.roulis + (b.roulis - a.roulis) * u) else null
        // Gaze is not interpolated: a's gaze wins, else b's.
        val regard = a.regard ?: b.regard
        return EtatGeste(e, lun, regard)
    }

    /** Transformation de l'image des lunettes vers l'écran, selon la pince, le lacet et le roulis. */
    private fun transformLunettes(pince: V3, lacetDeg: Double, roulisDeg: Double): AffineTransform {
        fun rot(v: V3): V3 {
            val la = Math.toRadians(lacetDeg); val ro = Math.toRadians(roulisDeg)
            val x1 = v.x * cos(la) + v.z * sin(la)
            val z1 = -v.x * sin(la) + v.z * cos(la)
            return V3(x1 * cos(ro) - v.y * sin(ro), x1 * sin(ro) + v.y * cos(ro), z1)
        }
        // Yaw turns in the x-z plane, then roll in x-y; the grip-to-centre offset follows both.
        val c = pince + rot(centreLunettes - prise)
        val p0 = bras.projeter(c); val px = bras.projeter(c + rot(V3(1.0, 0.0, 0.0))); val py = bras.projeter(c + rot(V3(0.0, 1.0, 0.0)))
        // Projected unit axes give an affine approximation valid near c.
        val m = AffineTransform(px.first - p0.first, px.second - p0.second, py.first - p0.first, py.second - p0.second, p0.first, p0.second)
        m.translate(-centreLunettes.x, -centreLunettes.y)
        return m
    }

    /** Peint le portrait (regard imposé), les lunettes tenues en main, puis le bras. */
    fun peindre(g: Graphics2D, p: Portrait, t: Long) {
        val e = etat(t)
        // Set before painting so held glasses are not also drawn on the nose.
        p.lunettesSurLeNez = e.lunettes == null
        p.regardImpose = e.regard
        p.peindre(g)
        e.lunettes?.let { at ->
            val gl = g.create() as Graphics2D
            gl.transform(at)
            p.peindreLunettes(gl)
            gl.dispose()
        }
        // Painted last, the arm covers the glasses it holds.
        bras.peindre(g, e.bras)
    }
}
