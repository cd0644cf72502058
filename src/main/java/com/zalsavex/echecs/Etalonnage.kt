package com.zalsavex.echecs

import kotlin.math.exp
import kotlin.math.ln
import kotlin.ranges.coerceIn

/**
 * Table de calage : traduit un niveau ELO et une température en force
 * chiffrée, par interpolation linéaire entre piquets mesurés.
 */
object Etalonnage {

    private val elos = doubleArrayOf(600.0, 800.0, 1000.0, 1400.0, 1800.0, 2200.0)
    private val force1 = doubleArrayOf(700.0, 960.0, 1060.0, 1210.0, 1270.0, 1310.0)
    private val temps = doubleArrayOf(1.0, 0.7, 0.5, 0.3)
    private val eloGain = doubleArrayOf(600.0, 800.0, 1400.0, 2200.0)
    private val gains = arrayOf(                       // gains[piquet ELO][température]
        doubleArrayOf(0.0, 150.0, 285.0, 500.0),
        doubleArrayOf(0.0, 120.0, 280.0, 355.0),
        doubleArrayOf(0.0, 120.0, 235.0, 340.0),
        doubleArrayOf(0.0, 110.0, 300.0, 330.0)
    )
    private val eloFilet = doubleArrayOf(1200.0, 1400.0, 1600.0, 1800.0, 2000.0, 2200.0)
    private val gainFilet = doubleArrayOf(0.0, 140.0, 245.0, 285.0, 490.0, 750.0)

    /** Interpolation linéaire ; extrapolée sous le premier piquet, plafonnée au dernier. */
    private fun interp(xs: DoubleArray, ys: DoubleArray, x: Double): Double {
        // Below the first point, the slope of the first segment is extended, so every table needs
        // at least two points.
        if (x <= xs.first()) return ys.first() + (x - xs.first()) * (ys[1] - ys[0]) / (xs[1] - xs[0])
        if (x >= xs.last()) return ys.last()
        // Here x is strictly between the ends, so some next point is always ≥ x.
        val i = xs.indices.first { xs[it + 1] >= x }
        return ys[i] + (x - xs[i]) / (xs[i + 1] - xs[i]) * (ys[i + 1] - ys[i])
    }

    /**
     * Force chiffrée : force du réseau plus un filet ajouté à partir de
     * 1400 ELO.
     */
    fun force(elo: Int, t: Double): Int {
        val e = elo.toDouble().coerceIn(600.0, 2200.0)
        // The bonus starts at 140 at 1400. For example, 1500 adds 140 + 0.5*105 = 192.5, which
        // truncates to 192.
        val filet = if (e < 1400) 0.0 else interp(eloFilet, gainFilet, e)
        return forceReseau(elo, t) + filet.toInt()
    }

    /**
     * Chiffrage PUR RÉSEAU (sans filet). Interpolation des gains
     * mesurés en log t puis entre piquets en ELO.
     */
    fun forceReseau(elo: Int, t: Double): Int {
        val e = elo.toDouble().coerceIn(600.0, 2200.0)
        val base = interp(elos, force1, e)
        // A value of t above 1 gives a negative abscissa. That lies below the first point, so the
        // extrapolated gain is negative.
        val lt = ln(t.coerceIn(0.3, 1.3))
        val ds = doubleArrayOf(0.0, ln(0.7), ln(0.5), ln(0.3))   // t=1 → gain 0
        // interpolation en log(t) : on réindexe en abscisse -log t
        val x = ds.map { -it }.toDoubleArray()  // abscisse 0 → t=1 … croissante
        // g[i] is the gain at temperature temps[i], interpolated over ELO at e.
        val g = DoubleArray(4) { i ->
            val ds2 = doubleArrayOf(gains[0][i], gains[1][i], gains[2][i], gains[3][i])
            interp(eloGain, ds2, e)
        }
        // For example, elo 600 and t 0.5 give an abscissa of 0.693, so gain 285 plus base 700
        // gives 985.
        val gain = interp(x, g, -lt)        // abscisse = -ln t
        return (base + gain).toInt()
    }

    /** Réglage 0..100 : à fond ≈ 0,3 ; 0 = 1,0. Interpolation géométrique. */
    fun temperature(concentration: Int): Double {
        val c = concentration.coerceIn(0, 100)
        // A setting of 50 gives the square root of 0.3, about 0.548.
        return exp(ln(0.3) * c / 100.0)  // 0→1,0 … 100→0,3
    }
}
