package com.zalsavex.echecs.bureau

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.image.BufferedImage

/**
 * Rendus de pièces mis en cache. La clé tient compte du jeu de pièces et du
 * niveau des marbres : en changer donne de nouvelles entrées.
 */
internal object Rendu {

    private val images = HashMap<String, BufferedImage>()
    private val halos = HashMap<String, BufferedImage>()

    /**
     * Keyed by the identity of the piece set, so swapping it produces new entries. Old entries
     * stay until the size cap clears the map.
     */
    private fun cle(pc: Int, t: Int, contraste: Boolean): String =
        "${System.identityHashCode(Pieces.jeu)}|$pc|$t|$contraste|${Marbres.niveauPieces}"

    /** Le glyphe [pc] à [t] px, fond transparent. */
    fun image(pc: Int, t: Int, contraste: Boolean): BufferedImage {
        val k = cle(pc, t, contraste)
        images[k]?.let { return it }
        // Past 200 entries the whole cache is dropped rather than evicted one by one.
        if (images.size > 200) images.clear()
        // A size of zero or less still gives a 1×1 image.
        val img = BufferedImage(t.coerceAtLeast(1), t.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        Pieces.dessiner(g, pc, 0, 0, t, contraste)
        g.dispose()
        images[k] = img
        return img
    }

    /** Le halo de lueur autour de [pc] : l'alpha du glyphe, flouté par trois
     *  passes de boîte, puis peint de [couleur]. */
    fun halo(pc: Int, t: Int, contraste: Boolean, couleur: Color, flou: Double): BufferedImage {
        val k = cle(pc, t, contraste) + "|${couleur.rgb}|$flou"
        halos[k]?.let { return it }
        if (halos.size > 300) halos.clear()
        // Marge de trois rayons autour du glyphe pour que le flou ne soit pas coupé.
        val r = (t * flou).toInt().coerceAtLeast(1)
        // Example: t = 64 and flou = 0.1 give r = 6, marge = 18 and n = 100. Three passes spread
        // the alpha about 3r on each side, which the margin absorbs.
        val marge = 3 * r
        val n = t + 2 * marge
        val src = image(pc, t, contraste)
        val a = IntArray(n * n)
        for (y in 0 until t) for (x in 0 until t)
            // Only the alpha channel is kept, shifted inward by the margin.
            a[(y + marge) * n + x + marge] = (src.getRGB(x, y) ushr 24) and 0xFF
        repeat(3) { flouBoite(a, n, r) }
        val img = BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB)
        val rgb = couleur.rgb and 0xFFFFFF
        // Alpha is doubled and capped to strengthen the glow, e.g. 100 becomes 200 and 150 becomes
        // 255.
        for (i in a.indices) img.setRGB(i % n, i / n, (minOf(255, a[i] * 2) shl 24) or rgb)
        halos[k] = img
        return img
    }

    /** Une passe de flou en boîte au rayon [r], horizontale puis verticale,
     *  bords répliqués. */
    private fun flouBoite(a: IntArray, n: Int, r: Int) {
        val tmp = IntArray(a.size)
        val w = 2 * r + 1
        // Horizontale
        for (y in 0 until n) {
            var s = 0
            // The window starts centred on x = 0, with out-of-range indices clamped to the edges.
            // It then slides by adding the entering pixel and removing the leaving one.
            for (x in -r..r) s += a[y * n + x.coerceIn(0, n - 1)]
            for (x in 0 until n) {
                // Integer division by w = 2r + 1 rounds down.
                tmp[y * n + x] = s / w
                s += a[y * n + (x + r + 1).coerceAtMost(n - 1)] - a[y * n + (x - r).coerceAtLeast(0)]
            }
        }
        // Verticale
        for (x in 0 until n) {
            var s = 0
            for (y in -r..r) s += tmp[y.coerceIn(0, n - 1) * n + x]
            for (y in 0 until n) {
                a[y * n + x] = s / w
                s += tmp[(y + r + 1).coerceAtMost(n - 1) * n + x] -
                     tmp[(y - r).coerceAtLeast(0) * n + x]
            }
        }
    }

    /** Une copie de [img] teintée de [couleur] à l'opacité [k], sans toucher
     *  au sprite en cache. SRC_ATOP : la couleur ne couvre que les pixels
     *  opaques et laisse la transparence intacte. */
    fun teintee(img: BufferedImage, couleur: Color, k: Double): BufferedImage {
        val r = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB)
        val g = r.createGraphics()
        g.drawImage(img, 0, 0, null)
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, k.toFloat().coerceIn(0f, 1f))
        g.color = couleur
        g.fillRect(0, 0, img.width, img.height)
        g.dispose()
        return r
    }

    /** [c] avec l'opacité [a] (0..1). */
    fun avecAlpha(c: Color, a: Double): Color =
        Color(c.red, c.green, c.blue, (a.coerceIn(0.0, 1.0) * 255).toInt())
}
