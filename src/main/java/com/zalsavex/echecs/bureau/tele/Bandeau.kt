package com.zalsavex.echecs.bureau.tele

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import kotlin.collections.ArrayDeque
import kotlin.random.Random

/**
 * Bandeau en bas de l'écran : il apparaît à intervalles RÉGLABLES, affiche un
 * message d'une catégorie tirée au hasard, puis disparaît.
 *
 * La largeur du texte est mesurée DIRECTEMENT sur le Graphics de peinture. Le texte
 * est RASTERISÉ en image UNE fois (par message), puis collé par drawImage.
 */
class Bandeau(private val hasard: Random = Random.Default) {
    private enum class Phase { ATTENTE, ENTRE, FIXE, DEFILE, SORT }

    val messages: List<Flash> = charger()

    var freq = FreqBandeau.NORMAL
    var aleatoire = true
    private var phase = Phase.ATTENTE
    private var t0 = 0L
    /**
     * Long.MAX_VALUE means never, since t > prochain can never hold.
     */
    private var prochain = Long.MAX_VALUE
    private var courant: Flash? = null
    private var dureeFixe = 0L
    private val dejaVus = ArrayDeque<String>()

    /** Largeur RÉELLE du texte (mesurée par peindre), utilisée par maj au frame
     *  SUIVANT pour décider fixe / défilé. */
    var largeurTexte = 0.0
    private var imageTexte: BufferedImage? = null
    private var cleImage = ""

    val visible get() = phase != Phase.ATTENTE

    private fun delai(): Long =
        if (freq == FreqBandeau.MASQUE) Long.MAX_VALUE
        else freq.min + (hasard.nextDouble() * (freq.max - freq.min)).toLong()

    /** Première apparition 12 s après [t]. */
    fun initier(t: Long) { prochain = t + 12_000 }

    fun reprogrammer(t: Long) {
        // Masqué : ne plus réapparaître.
        prochain = if (freq == FreqBandeau.MASQUE) Long.MAX_VALUE
                   else t + minOf(delai(), 20_000)
    }

    fun couper() { phase = Phase.ATTENTE; courant = null; prochain = Long.MAX_VALUE }

    /** Déclenche un bandeau. Sélection auto si [impose] est nul. */
    fun lancer(t: Long, impose: Flash? = null) {
        if (freq == FreqBandeau.MASQUE || phase != Phase.ATTENTE) return
        val m = impose ?: run {
            val cats = messages.map { it.categorie }.distinct()
            val cat = cats[hasard.nextInt(cats.size)]
            val tous = messages.filter { it.categorie == cat }
            // Texts among the last 14 shown are avoided. If the whole category has been seen, the
            // full category is used again.
            val libres = tous.filter { it.texte !in dejaVus }.ifEmpty { tous }
            val choisi = libres[hasard.nextInt(libres.size)]
            dejaVus.addLast(choisi.texte)
            if (dejaVus.size > 14) dejaVus.removeFirst()
            choisi
        }
        courant = m; phase = Phase.ENTRE; t0 = t; largeurTexte = 0.0   // mesurée au 1er frame par peindre
    }

    /** À appeler à chaque frame, bandeau occupé ou non. */
    fun maj(t: Long, largeurDispo: Double, occupe: Boolean) {
        when (phase) {
            Phase.ATTENTE -> if (freq != FreqBandeau.MASQUE && t > prochain) when {
                // While the bandeau area is busy, the next try is pushed back 8 s.
                occupe -> prochain = t + 8_000                     // occupé → reporter
                aleatoire && messages.isNotEmpty() -> lancer(t)
                else -> prochain = t + 8_000
            }
            // Largeur mesurée par peindre au frame précédent (Bandeau.peindre).
            Phase.ENTRE -> if (t - t0 >= 1100 && largeurTexte > 0) {
                // The state stays in ENTRE until peindre has measured the text at least once,
                // because lancer resets largeurTexte to 0.
                val m = courant!!
                t0 = t
                // The text stays fixed only if it fits with 24 px to spare. With 800 available, up
                // to 776.
                if (largeurTexte <= largeurDispo - 24) {
                    phase = Phase.FIXE
                    // The fixed time is 3500 ms plus 55 ms per character, with a floor of 6500 ms.
                    // A 100-character text gives 9000 ms.
                    dureeFixe = maxOf(6_500, 3_500 + m.texte.length * 55L)
                } else phase = Phase.DEFILE
            }
            Phase.FIXE -> if (t - t0 >= dureeFixe) { phase = Phase.SORT; t0 = t }
            Phase.DEFILE -> {
                val v = largeurDispo * 0.20
                // The scroll runs at 20% of the width per second and ends once the text has fully
                // crossed: width plus text width plus 10. For example, width 1000 and text 1500
                // give 200 px/s and 2510 px, so about 12.5 s. This only matches the x used in
                // peindre if largeurDispo equals the w given there.
                if (((t - t0) / 1000.0) * v >= largeurDispo + largeurTexte + 10) {
                    phase = Phase.SORT; t0 = t
                }
            }
            Phase.SORT -> if (t - t0 >= 450) {
                phase = Phase.ATTENTE; courant = null
                prochain = if (freq == FreqBandeau.MASQUE) Long.MAX_VALUE else t + delai()
            }
        }
    }

    /**
     * Peint le bandeau en bas de la surface (w × h). Mesure [largeurTexte] au passage.
     * Le texte tourne sur une image RASTÉRISÉE (nette) collée par drawImage.
     */
    fun peindre(g0: Graphics2D, w: Int, h: Int, t: Long) {
        val m = courant ?: return
        // This works on a copy so the hints and the clip do not reach the caller's Graphics. It is
        // disposed at the end.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        val hh = h * 0.068
        val ht = h * 0.092
        val marge = h * 0.03
        val bloc = hh + ht
        val e = when (phase) {
            Phase.ENTRE -> ease(minOf(1.0, (t - t0) / 450.0))
            Phase.SORT -> 1.0 - ease(minOf(1.0, (t - t0) / 450.0))
            else -> 1.0
        }
        // With e = 0, y0 equals h, so the block sits just below the surface.
        val y0 = h - marge - bloc + (1 - e) * (bloc + marge)

        // Logotype
        val fe = Font(Font.SANS_SERIF, Font.BOLD, maxOf(9, (hh * 0.62).toInt()))
        g.font = fe; val fm = g.fontMetrics
        val xl = w * 0.03; val pad = hh * 0.45
        val logo = "ROQUE"; val wl = fm.stringWidth(logo) + pad * 2.4
        g.color = Color(30, 90, 190); g.fill(RoundRectangle2D.Double(xl, y0, wl, hh, 6.0, 6.0))
        g.color = Color(232, 176, 74)
        g.fillOval((xl + pad * 0.45).toInt(), (y0 + hh * 0.30).toInt(),
            (hh * 0.40).toInt(), (hh * 0.40).toInt())
        g.color = Color.WHITE
        g.drawString(logo, (xl + pad * 1.4).toFloat(), (y0 + (hh + fm.ascent - fm.descent) / 2).toFloat())
        val wc = fm.stringWidth(m.categorie) + pad * 2
        g.color = m.couleur; g.fill(RoundRectangle2D.Double(xl + wl + 4, y0, wc, hh, 6.0, 6.0))
        g.color = Color.WHITE
        g.drawString(m.categorie, (xl + wl + 4 + pad).toFloat(), (y0 + (hh + fm.ascent - fm.descent) / 2).toFloat())

        // Ruban (fond + filet) + texte (image rastérisée collée)
        val yt = y0 + hh
        g.color = Color(10, 16, 34, 225); g.fillRect(0, yt.toInt(), w, ht.toInt())
        g.color = m.couleur; g.fillRect(0, yt.toInt(), w, 2)

        val ft = Font(Font.SANS_SERIF, Font.BOLD, maxOf(9, (ht * 0.55).toInt()))
        g.font = ft; val fmt = g.fontMetrics
        largeurTexte = fmt.stringWidth(m.texte).toDouble()   // ← mesure RÉELLE (cf. KDoc)

        g.clipRect(0, yt.toInt(), w, ht.toInt() + 1)
        val x = if (phase == Phase.DEFILE) w - ((t - t0) / 1000.0) * (w * 0.20) else 12.0

        // Rasterise le texte une fois par (message, taille de police).
        val cle = "${m.texte}|${ft.size}"
        // The font size follows h, so resizing rasterizes again.
        if (cle != cleImage || imageTexte == null) {
            val hi = fmt.ascent + fmt.descent + 2
            // The 2 px padding on each side is offset by drawing at x - 2.
            val img = BufferedImage(fmt.stringWidth(m.texte) + 4, hi, BufferedImage.TYPE_INT_ARGB)
            val gi = img.createGraphics()
            gi.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            gi.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            gi.font = ft; gi.color = Color.WHITE
            gi.drawString(m.texte, 2, fmt.ascent + 1)
            gi.dispose()
            imageTexte = img; cleImage = cle
        }
        val img = imageTexte!!
        // Image écran à l'échelle 1:1, mais en FRACTIONNAIRE : interpolation bilinéaire
        // (l'image ne tombe pas pile au pixel).
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Only y is rounded. x stays fractional so the scroll moves smoothly.
        g.drawImage(img, AffineTransform.getTranslateInstance(x - 2, (yt + (ht - img.height) / 2).toInt().toDouble()), null)
        g.dispose()
    }

    /** Largeur disponible : valeur fixe 0.0. */
    val dispoLargeur: Double get() = 0.0

    /**
     * This is a quadratic ease-out: u = 0.5 gives 0.75.
     */
    private fun ease(u: Double) = 1 - (1 - u) * (1 - u)

    companion object {
        /** Format : CATEGORIE|#RRGGBB|texte — un par ligne. */
        fun charger(): List<Flash> = try {
            Bandeau::class.java.getResourceAsStream("/tele/messages.txt")!!.use { it.readBytes() }
                .toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }.map {
                    // The limit of 3 lets the text itself contain '|'. A single malformed line, or
                    // a missing resource, makes the whole list empty.
                    val p = it.split('|', limit = 3)
                    Flash(p[0], Color.decode(p[1]), p[2])
                }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
