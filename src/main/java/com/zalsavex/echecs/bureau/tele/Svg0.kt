/*
 * Parses a colour string into three 0–255 channel values.
 */
package com.zalsavex.echecs.bureau.tele

/** Convertit « #rrggbb » en composantes RVB. */
internal object Svg0 {
    fun hex(h: String): List<Double> {
        // For example, "#ff8000" gives [255.0, 128.0, 0.0].
        val s = h.removePrefix("#")
        return listOf(
            s.substring(0, 2).toInt(16).toDouble(),
            s.substring(2, 4).toInt(16).toDouble(),
            s.substring(4, 6).toInt(16).toDouble(),
        )
    }
}
