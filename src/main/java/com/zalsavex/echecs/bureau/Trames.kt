/*
 * Builds and caches the background tiles for the blocks: each index from 1 to 6 draws a repeating
 * 192-pixel pattern on a light or dark base, and index 0 keeps only the base colour. nom splits
 * the bilingual entry of NOMS and passes both halves to tr. sombre marks indices 5 and above as
 * dark. tuile draws the tile for an index on first request and returns the same image afterwards.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.image.BufferedImage

/** Trames de fond des blocs : tuiles de 192 × 192 qui se raccordent, dessinées par le code.
 *  L'indice 0 veut dire « pas de trame ». */
object Trames {
    /**
     * Each entry holds the French and the English name separated by '|'; the position in the list
     * is the index given to tuile and sombre.
     */
    val NOMS = listOf("Aucune|None", "Lin|Linen", "Rayures|Stripes", "Pois|Dots", "Damier|Checks",
        "Ardoise|Slate", "Nuit étoilée|Starry night")

    /**
     * For example index 3 gives "Pois|Dots", which is split into its two halves before tr picks
     * one.
     */
    fun nom(i: Int): String = NOMS[i].split('|').let { tr(it[0], it[1]) }

    /** Les trames sombres demandent un texte clair. */
    fun sombre(i: Int): Boolean = i >= 5

    /**
     * Filled lazily by tuile and only touched under its lock, so each index maps to one shared
     * BufferedImage.
     */
    private val cache = HashMap<Int, BufferedImage>()

    /**
     * Synchronized so two threads asking for tiles cannot modify the HashMap at the same time or
     * both draw the same index.
     */
    @Synchronized
    fun tuile(i: Int): BufferedImage = cache.getOrPut(i) {
        val n = 192
        val img = BufferedImage(n, n, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Base fill is dark slate for indices 5 and up and cream otherwise; index 6 then paints
        // over it with its own navy.
        g.color = if (sombre(i)) Color(38, 42, 50) else Color(246, 242, 232)
        g.fillRect(0, 0, n, n)
        // Chaque motif a une période qui divise 192, pour que les bords se raccordent.
        when (i) {
            // Linen uses vertical lines every 4 pixels and horizontal lines offset by 2; 192 / 4 =
            // 48 repeats, so the edges match.
            1 -> { g.color = Color(214, 204, 186); for (k in 0 until n step 4) {
                g.drawLine(k, 0, k, n); g.drawLine(0, k + 2, n, k + 2) } }
            2 -> { g.color = Color(226, 216, 198); g.stroke = BasicStroke(8f)
                // Stripes are 45-degree lines every 24 pixels. The loop starts one tile width to
                // the left so that strokes crossing the left and bottom edges are drawn too; 192 =
                // 8 × 24.
                for (k in -n until 2 * n step 24) g.draw(Line2D.Double(k.toDouble(), 0.0, k + n.toDouble(), n.toDouble())) }
            3 -> { g.color = Color(222, 206, 180); for (x in 0 until n step 24) for (y in 0 until n step 24)
                // Dots place an 8-pixel disc in each 24-pixel cell, offset by 8, which leaves 8
                // pixels of margin on each side.
                g.fill(Ellipse2D.Double(x + 8.0, y + 8.0, 8.0, 8.0)) }
            4 -> { g.color = Color(232, 222, 204); for (x in 0 until n step 32) for (y in 0 until n step 32)
                // With 32-pixel squares, (x + y) / 32 is the column plus the row, so even sums are
                // filled; 192 / 32 = 6 squares per side keeps the alternation across the seam.
                if ((x + y) / 32 % 2 == 0) g.fillRect(x, y, 32, 32) }
            // Slate draws 3000 short dashes with random transparency; the fixed seed 5 gives the
            // same texture on every run.
            5 -> { val r = java.util.Random(5); for (k in 0 until 3000) {
                g.color = Color(60, 66, 76, r.nextInt(120)); g.fillRect(r.nextInt(n), r.nextInt(n), 2, 1) } }
            // Starry night draws 90 stars of one or two pixels with varying brightness on a navy
            // fill; seed 6 keeps the sky identical between runs.
            6 -> { val r = java.util.Random(6); g.color = Color(18, 22, 44); g.fillRect(0, 0, n, n)
                for (k in 0 until 90) { g.color = Color(255, 255, 230, 80 + r.nextInt(170)); g.fillRect(r.nextInt(n), r.nextInt(n), 1 + r.nextInt(2), 1) } }
        }
        // The Graphics is released before the image goes into the cache.
        g.dispose()
        img
    }
}
