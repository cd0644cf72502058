package com.zalsavex.echecs.bureau.tele

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.TexturePaint
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import kotlin.random.Random

/**
 * Écran CRT : peint un [Portrait] hors-écran puis le restitue sous un filtre de bruit vidéo
 * (bandes décalées, flou, rémanence, neige, grain, lignes de balayage, vignette, reflet), avec une
 * extinction en fermeture-éclair pilotée par [allumer] et [avancer].
 */
class Ecran(private val hasard: Random = Random(7)) {

    // Filtre vidéo : on peint le portrait hors-écran (400×400), le filtre y tire,
    // puis l'image passe à travers l'encadrement rond.
    private val tampon = BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB)
    private val neige = BufferedImage(160, 120, BufferedImage.TYPE_INT_ARGB)
    // Grain de surface : maillage fin, régénéré de temps en temps.
    private val grain = BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB)
    /**
     * A 3×3 box blur whose 1 px border is left unblurred. ConvolveOp cannot filter an image into
     * itself, hence the second buffer.
     */
    private val flou = ConvolveOp(Kernel(3, 3, FloatArray(9) { 1f / 9f }), ConvolveOp.EDGE_NO_OP, null)
    private var vue: BufferedImage? = null
    private var vue2: BufferedImage? = null

    private var lignes: TexturePaint? = null

    /**
     * With the default Random(7), the noise sequence is the same on every run.
     */
    init { remplirBruit(grain, 70, 255, 0.55) }

    /** Niveau de perturbation, borné à 0..1 au rendu (0 calme). */
    var niveau = 0.0

    /** Écran allumé ? Faux → extinction en fermeture-éclair. */
    var allume = true

    /** 0 écran vivant … 1 écran éteint. */
    private var extinction = 0.0

    private fun remplirBruit(img: BufferedImage, min: Int, max: Int, densite: Double) {
        val px = IntArray(img.width * img.height)
        for (i in px.indices) {
            // v lies in min..max inclusive, and each pixel is either fully opaque or fully
            // transparent.
            val v = min + hasard.nextInt(max - min + 1)
            val a = if (hasard.nextDouble() < densite) 255 else 0
            px[i] = (a shl 24) or (v shl 16) or (v shl 8) or v
        }
        img.setRGB(0, 0, img.width, img.height, px, 0, img.width)
    }

    /**
     * Peint [portrait] sous le filtre dans le rectangle ([x], [y], [w], [h]) de [g0] ;
     * avec un [geste], le portrait est peint par ce geste à son instant [t].
     */
    fun peindre(g0: Graphics2D, portrait: Portrait, x: Int, y: Int, w: Int, h: Int, geste: Geste? = null, t: Long = 0) {
        // Drawing happens on a translated copy, so the clip and hints set here never reach g0.
        val g = g0.create(x, y, w, h) as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

        // 1) Le portrait SEUL (hors-écran, fond transparent).
        val gt = tampon.createGraphics()
        gt.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        gt.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // tampon is reused between frames, so it must be cleared to transparent. Otherwise
        // portraits would pile up.
        gt.composite = AlphaComposite.Clear
        gt.fillRect(0, 0, 400, 400)
        gt.composite = AlphaComposite.SrcOver
        if (geste != null) geste.peindre(gt, portrait, t) else portrait.peindre(gt)
        gt.dispose()

        // 2) Cadre : rectangle arrondi + clip.
        val bord = (Math.min(w, h) * 0.07).toFloat()
        val ecran = RoundRectangle2D.Float(0f, 0f, w.toFloat(), h.toFloat(), bord * 2.2f, bord * 2.2f)
        g.clip = ecran
        g.color = Color.BLACK
        g.fillRect(0, 0, w, h)

        // Once fully off, the noise and grain are not even generated.
        if (!allume && extinction >= 1.0) { g.dispose(); return }   // dalle éteinte : rien n'est peint

        val n = niveau.coerceIn(0.0, 1.0)
        // 3) Portrait mis à l'échelle dans le tampon de vue (recréé si la taille change).
        val bufferNul = vue == null || vue!!.width != w || vue!!.height != h
        // Both buffers are resized together because the blur writes vue into vue2 at the same
        // size.
        if (bufferNul) {
            vue = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            vue2 = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        }
        val v = vue!!
        // The 400 px portrait is scaled to cover the larger side, centred, then raised by 6 % of
        // h. For w=600 and h=400: s=1.5, dx=0, dy=-(600-400)/2-24=-124.
        val s = Math.max(w, h) / 400.0
        val gv = v.createGraphics()
        gv.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        gv.composite = AlphaComposite.Clear
        gv.fillRect(0, 0, w, h)
        gv.composite = AlphaComposite.SrcOver
        gv.drawImage(tampon, AffineTransform(s, 0.0, 0.0, s, -(400 * s - w) / 2, -(400 * s - h) / 2 - h * 0.06), null)
        gv.dispose()

        // Flou seulement si le signal est fort.
        val source = if (n > 0.35) { flou.filter(v, vue2); vue2!! } else v
        // Bandes fines, décalées horizontalement au hasard quand le signal est instable.
        val bandes = 50
        for (i in 0 until bandes) {
            var dx = 0.0
            if (n > 0.12 && hasard.nextDouble() < n * 0.45) {            // la bande « instable »
                // At n=1 and w=400 the shift is at most ±26 px.
                dx = (hasard.nextDouble() - 0.5) * 2 * 26 * n * n * (w / 400.0)   // jusqu'à 26·n² px à l'échelle 400
            }
            val y0 = i * h / bandes
            // The +1 overlaps each band by one row so integer rounding leaves no gaps. With h=300,
            // band 0 covers rows 0..6 (y1 = 7 is exclusive).
            val y1 = (i + 1) * h / bandes + 1
            g.drawImage(source, dx.toInt(), y0, dx.toInt() + w, y1, 0, y0, w, y1, null)
        }
        if (n > 0.25) {                                                   // rémanence fantôme décalée
            val c = g.composite
            // derive returns a new composite, and the previous one is restored after the ghost
            // image.
            g.composite = AlphaComposite.SrcOver.derive((0.28 * n).toFloat())
            g.drawImage(source, (7 * (w / 400.0) * n).toInt(), 0, null)
            g.composite = c
        }
        // 4) Neige vidéo, qui monte avec l'amplitude.
        if (n > 0.05) {
            remplirBruit(neige, 40, 255, 0.35 + 0.5 * n)
            val c = g.composite
            // The snow is 160×120 stretched to w×h, so it looks coarse. At n=1 the alpha is 0.73.
            g.composite = AlphaComposite.SrcOver.derive((0.08 + 0.65 * n).toFloat().coerceAtMost(0.9f))
            g.drawImage(neige, 0, 0, w, h, null)
            g.composite = c
            // Déchirement horizontal sous fort signal.
            if (n > 0.3 && hasard.nextDouble() < 0.5) {
                val yb = hasard.nextInt(h)
                g.color = Color(255, 255, 255, (40 + 80 * n).toInt())
                g.fillRect(0, yb, w, 2 + hasard.nextInt(6))
            }
        }

        // Grain : texture de surface, quasi-constante (faible alpha). Régénéré ~1 image sur 3.
        if (hasard.nextInt(3) == 0) remplirBruit(grain, 60, 255, 0.5)
        val cg = g.composite
        g.composite = AlphaComposite.SrcOver.derive(0.06f)
        // The 128 px grain tile is repeated across the whole rectangle.
        var gx = 0; while (gx < w) { var gy = 0; while (gy < h) { g.drawImage(grain, gx, gy, null); gy += 128 }; gx += 128 }
        g.composite = cg

        // 5) Lignes de balayage : une ligne sombre tous les 3 px.
        g.color = Color(0, 0, 0, 52)
        var y = 0
        while (y < h) { g.fillRect(0, y, w, 1); y += 3 }

        // 6) Vignette.
        val d = Point2D.Float(w / 2f, h * 0.48f)
        val fs = floatArrayOf(0.55f, 1.0f)
        val colors = arrayOf(Color(0, 0, 0, 0), Color(0, 0, 0, 130))
        // The inner 55 % of the radius (0.75·w) stays transparent, then darkens towards the edges.
        g.paint = RadialGradientPaint(d, w * 0.75f, fs, colors)
        g.fillRect(0, 0, w, h)

        // Reflet de vitre en haut à gauche.
        val f = Path2D.Float()
        f.moveTo(w * 0.06f, h * 0.04f); f.lineTo(w * 0.55f, h * 0.04f)
        f.quadTo(w * 0.3f, h * 0.18f, w * 0.06f, h * 0.42f); f.closePath()
        g.paint = GradientPaint(0f, 0f, Color(255, 255, 255, 46), w * 0.4f, h * 0.3f, Color(255, 255, 255, 0))
        g.fill(f)

        // 7) FERMETURE-ÉCLAIR : l'image se referme verticalement sur une bande de plus en plus fine,
        //    puis un point blanc apparaît au centre.
        if (extinction > 0.0) {
            val e = extinction
            g.color = Color.BLACK
            // For h=400 and e=0.5, ouv=200. Black covers rows 0..99 and 300..400, and the +1
            // absorbs an odd remainder.
            val ouv = ((1 - e) * h).toInt()
            g.fillRect(0, 0, w, (h - ouv) / 2)
            g.fillRect(0, (h + ouv) / 2, w, (h - ouv) / 2 + 1)
            if (e > 0.8) {   // fin d'extinction : un point brillant au cœur
                // The alpha rises from 0 at e=0.8 to 255 at e=1.0.
                g.color = Color(255, 255, 255, ((e - 0.8) * 5 * 255).toInt().coerceIn(0, 255))
                g.fillOval((w * 0.46).toInt(), (h * 0.49).toInt(), (w * 0.08).toInt(), 4)
            }
        }

        g.dispose()
    }

    /** Allume ou éteint l'écran ; [avancer] fait progresser la transition. */
    fun allumer(oui: Boolean) { allume = oui }

    /** Vrai quand l'extinction est complète. */
    fun eteinte(): Boolean = extinction >= 1.0

    /** Fait avancer l'extinction (ou le rallumage) de [dtMs] ; une transition complète dure 220 ms. */
    fun avancer(dtMs: Long) {
        // A 16 ms frame moves the transition by 0.0727. Switching back on runs the same path in
        // reverse, so the band reopens.
        val dv = dtMs / 220.0
        extinction = if (allume) (extinction - dv).coerceAtLeast(0.0) else (extinction + dv).coerceAtMost(1.0)
    }
}
