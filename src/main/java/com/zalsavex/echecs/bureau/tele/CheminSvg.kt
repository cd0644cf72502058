/*
 * Turns an SVG path data string into a Java2D Path2D. It first splits the string into command
 * letters and numbers with a regex, then walks those tokens with a cursor. A command letter stays
 * in force, so extra number groups repeat it, and pairs after a moveto become linetos. Lowercase
 * commands are offsets from the current point.
 */
package com.zalsavex.echecs.bureau.tele

import java.awt.geom.Path2D

/**
 * Lecteur minimal d'attributs `d` SVG (M m L l H h V v C c S s Q q Z z) → Path2D Java2D.
 *
 * Les jetons sont extraits à l'avance puis parcourus par un curseur.
 */
object CheminSvg {
    fun analyser(d: String): Path2D {
        val p = Path2D.Double()
        val t = JETON.findAll(d).map { it.value }.toList()
        var i = 0
        var x = 0.0; var y = 0.0; var sx = 0.0; var sy = 0.0
        // cx, cy keep the second control point of the last C or S so a following S can mirror it
        // about the current point; sx, sy keep the subpath start for Z.
        var cx = 0.0; var cy = 0.0; var dernierC = false; var cmd = ' '
        // Reads the next token as a number and advances the cursor; a letter here throws
        // NumberFormatException.
        fun nombre(): Double = t[i++].toDouble()
        while (i < t.size) {
            if (t[i][0].isLetter()) cmd = t[i++][0]
            val rel = cmd.isLowerCase()
            // For example, from (10, 5), "l 2 3" draws to (12, 8).
            val ox = if (rel) x else 0.0; val oy = if (rel) y else 0.0
            when (cmd.uppercaseChar()) {
                'M' -> { x = ox + nombre(); y = oy + nombre(); p.moveTo(x, y); sx = x; sy = y; cmd = if (rel) 'l' else 'L'; dernierC = false }
                'L' -> { x = ox + nombre(); y = oy + nombre(); p.lineTo(x, y); dernierC = false }
                'H' -> { x = ox + nombre(); p.lineTo(x, y); dernierC = false }
                'V' -> { y = oy + nombre(); p.lineTo(x, y); dernierC = false }
                'C' -> { val x1 = ox + nombre(); val y1 = oy + nombre(); val x2 = ox + nombre(); val y2 = oy + nombre(); val x3 = ox + nombre(); val y3 = oy + nombre(); p.curveTo(x1, y1, x2, y2, x3, y3); cx = x2; cy = y2; x = x3; y = y3; dernierC = true }
                'S' -> { val x1 = if (dernierC) 2 * x - cx else x; val y1 = if (dernierC) 2 * y - cy else y; val x2 = ox + nombre(); val y2 = oy + nombre(); val x3 = ox + nombre(); val y3 = oy + nombre(); p.curveTo(x1, y1, x2, y2, x3, y3); cx = x2; cy = y2; x = x3; y = y3; dernierC = true }
                'Q' -> { val x1 = ox + nombre(); val y1 = oy + nombre(); val x2 = ox + nombre(); val y2 = oy + nombre(); p.quadTo(x1, y1, x2, y2); x = x2; y = y2; dernierC = false }
                'Z' -> { p.closePath(); x = sx; y = sy; dernierC = false }
                else -> i++
            }
        }
        return p
    }

    /**
     * Numbers such as "-.5", "3." and "1e-3" match, and "0.5.5" splits into "0.5" and ".5" without
     * a separator.
     */
    private val JETON = Regex("[MmLlHhVvCcSsQqTtZz]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?")
}
