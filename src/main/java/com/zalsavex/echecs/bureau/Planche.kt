/*
 * Draws a six-by-four grid of 160-pixel squares, one column per piece type from 6 down to 1, and
 * writes it as a PNG to the path in the first argument, or to planche.png when none is given. Each
 * square is filled with its board colour first, then Pieces.dessiner draws the piece over it.
 */
package com.zalsavex.echecs.bureau

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

/** Outil : planche des pièces (les deux jeux), écrite en PNG. */
object Planche {
    @JvmStatic
    @Throws(IOException::class)
    fun main(args: Array<String>) {
        val t = 160
        val img = BufferedImage(6 * t, 4 * t, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Lignes paires : pièces blanches, impaires : noires ; lignes 2 et 3 : jeu contrasté.
        val types = listOf(6, 5, 4, 3, 2, 1)
        for (lig in 0 until 4) for (i in types.indices) {
            val ty = types[i]
            // Light and dark squares alternate on column plus row, so row 1, column 0 gives 1 and
            // a dark square.
            val claire = (i + lig) % 2 == 0
            val contraste = lig >= 2
            g.color = when {
                contraste && claire -> Color.WHITE
                contraste -> Color(28, 58, 150)
                claire -> Color(238, 218, 182)
                else -> Color(176, 128, 88)
            }
            g.fillRect(i * t, lig * t, t, t)
            Pieces.dessiner(g, if (lig % 2 == 0) ty else -ty, i * t, lig * t, t, contraste)
        }
        ImageIO.write(img, "png", File(if (args.isNotEmpty()) args[0] else "planche.png"))
    }
}
