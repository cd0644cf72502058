/*
 * Builds an SVG markup fragment for a mouth shape chosen by a code string. Known codes produce
 * fixed paths and ellipses; a few of them shift with the smile or corner values. Any other code
 * gives a closed two-stroke lip line. Colours come from the lip colour plus a darker shade
 * computed by ombre, and every number inserted into the markup goes through f2.
 */
package com.zalsavex.echecs.bureau.tele

import java.util.Locale

/** Géométrie des bouches 2D exportées en fragment SVG. */
object Bouches {

    /** Ombre (a < 0) / éclaircissement (a >= 0) d'une couleur hexadécimale. */
    private fun ombre(hex: String, a: Double): String {
        val (r, g, b) = Svg0.hex(hex)
        // Negative a scales toward black, positive a blends toward white; e.g. channel 200 with a
        // = -0.35 gives 130, channel 100 with a = 0.5 gives 177.
        fun c(x: Double) = (if (a >= 0) x + (255 - x) * a else x * (1 + a)).toInt().coerceIn(0, 255)
        return "#%02x%02x%02x".format(c(r), c(g), c(b))
    }

    /** Nombre à 2 décimales, point décimal quelle que soit la locale. */
    private fun Double.f2(): String = "%.2f".format(Locale.ROOT, this)

    fun fragment(forme: String, s: Double, smirk: Double, levres: String): String {
        val L = levres
        val D = ombre(L, -0.35)
        val IN = "#4a1218"
        val T = "#f8f6ee"
        val TO = "#e8808a"
        // These corner and middle heights use the same formulas as peindre in Bouche2D; e.g. s =
        // 0, smirk = 1 gives lc = 252, rc = 242, my = 250.
        val lc = 248 - 6 * s + smirk * 4
        val rc = 248 - 6 * s - smirk * 6
        val my = 248 + 12 * s + 2
        // Shared outline attributes for the filled openings, drawn in the darker lip shade.
        val st = """stroke="$D" stroke-width="2.4" stroke-linejoin="round""""
        // Only "S" and the fallback use lc, rc and my, and "M" follows s alone; every other case
        // is fixed geometry.
        return when (forme) {
            "A" -> """<path d="M180,243 Q200,237 220,243 Q216,277 200,279 Q184,277 180,243Z" fill="$IN" $st/>""" +
                """<path d="M184,244 Q200,239 216,244 L215,250 Q200,246 185,250Z" fill="$T"/>""" +
                """<ellipse cx="200" cy="270" rx="9" ry="5" fill="$TO"/>"""
            "OU" -> """<ellipse cx="200" cy="252" rx="7.5" ry="8.5" fill="$IN" $st/>"""
            "M" -> """<path d="M181,249 Q200,${(248 + s * 3).f2()} 219,249" fill="none" stroke="$D" stroke-width="4.5" stroke-linecap="round"/>""" +
                """<path d="M184,250 Q200,${(252 + s * 2).f2()} 216,250" fill="none" stroke="$L" stroke-width="3" stroke-linecap="round"/>"""
            "O" -> """<ellipse cx="200" cy="254" rx="12" ry="15" fill="$IN" $st/>""" +
                """<ellipse cx="200" cy="262" rx="7" ry="4" fill="$TO"/>"""
            "L" -> """<path d="M178,246 Q200,241 222,246 Q214,264 200,265 Q186,264 178,246Z" fill="$IN" $st/>""" +
                """<path d="M182,246 Q200,242 218,246 L216,251 Q200,247 184,251Z" fill="$T"/>""" +
                """<path d="M190,255 Q200,249 210,255 Q205,262 200,262 Q195,262 190,255Z" fill="$TO"/>"""
            "S" -> """<path d="M176,${(lc - 2).f2()} Q200,${(my - 2).f2()} 224,${(rc - 2).f2()} Q216,${(rc + 22).f2()} 200,${(rc + 24).f2()} Q184,${(lc + 22).f2()} 176,${(lc - 2).f2()}Z" fill="$IN" $st/>""" +
                """<path d="M178,${(lc - 1).f2()} Q200,${(my - 1).f2()} 222,${(rc - 1).f2()} Q214,${(rc + 8).f2()} 200,${(rc + 9).f2()} Q186,${(lc + 8).f2()} 178,${(lc - 1).f2()}Z" fill="$T"/>"""
            "E" -> """<path d="M175,246 Q200,241 225,246 Q217,263 200,264 Q183,263 175,246Z" fill="$IN" $st/>""" +
                """<path d="M179,246 Q200,242 221,246 L219,252 Q200,248 181,252Z" fill="$T"/>"""
            "F" -> """<path d="M181,247 Q200,243 219,247 Q200,262 181,247Z" fill="$L" $st/>""" +
                """<path d="M186,246.5 Q200,243.5 214,246.5 L213,253 Q200,250 187,253Z" fill="$T"/>"""
            else -> """<path d="M178,${lc.f2()} Q200,${my.f2()} 222,${rc.f2()}" fill="none" stroke="$D" stroke-width="5" stroke-linecap="round"/>""" +
                """<path d="M180,${(lc + 1.5).f2()} Q200,${(my + 1.6).f2()} 220,${(rc + 1.5).f2()}" fill="none" stroke="$L" stroke-width="2.6" stroke-linecap="round"/>"""
        }
    }
}
