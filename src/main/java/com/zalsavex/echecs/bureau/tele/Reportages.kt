package com.zalsavex.echecs.bureau.tele

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Reportages télévisés : de temps en temps, la télé du bureau diffuse une micro-scène
 * (Armstrong sur la Lune, Eiffel, Deep Blue…) avec une date et un titre. Pur dessin
 * vectoriel sur une image basse résolution volontairement « vidéo » (grain, vignette,
 * rayures, sépia ou couleurs désaturées) — donc petite et sans fichier externe.
 *
 * Une scène ne revient jamais deux fois de suite, et elle ne s'ouvre jamais en plein milieu
 * d'une visite.
 */
class Reportages(private val hasard: Random = Random.Default) {

    /** Fréquence d'apparition. */
    var freq: FreqReportage = FreqReportage.RARE

    /** Une scène en cours et l'instant où elle a commencé. */
    private var courante: Scene? = null
    private var startTime = 0L

    /** Instant du prochain lancer. [Long.MAX_VALUE] = jamais. */
    private var aVenir = Long.MAX_VALUE

    /**
     * Index into SCENES of the last scene shown; -1 means none yet, so the first random draw is
     * never rejected.
     */
    private var dernier = -1
    private val image = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
    /**
     * Index of the last frame rendered into image; -1 forces a fresh render on the next paint once
     * a scene has just started, since dt / 100 is never negative while t is not before startTime.
     */
    private var derniereImage = -1L

    /** Programme la première apparition (ne se lance qu'après un délai : pas dès le 1er allumage). */
    fun initier(t: Long) {
        // The first scene waits 90 s after startup, whatever the frequency, unless it is MASQUE.
        aVenir = if (freq == FreqReportage.MASQUE) Long.MAX_VALUE else t + 90_000L
    }

    /** Reprogramme à partir de maintenant. */
    fun reprogrammer(t: Long) {
        // Uniform delay between freq.min and freq.max. For example, with min 60 000, max 180 000
        // and a draw of 0.5, the next slot is t + 120 000.
        aVenir = if (freq == FreqReportage.MASQUE) Long.MAX_VALUE
        else t + freq.min + (hasard.nextDouble() * (freq.max - freq.min)).toLong()
    }

    /** Lance une scène précise tout de suite, en la remplaçant si besoin. */
    internal fun lancerScene(i: Int, t: Long) {
        dernier = i
        courante = SCENES[i]
        startTime = t
        // Forces the new scene to be rendered on the next paint.
        derniereImage = -1L
    }

    /** Coupe le reportage en cours. */
    fun couper() {
        courante = null
        // Outside MASQUE the pending instant is left unchanged here.
        if (freq == FreqReportage.MASQUE) aVenir = Long.MAX_VALUE
    }

    /** True si une scène passe en ce moment. */
    val actif: Boolean get() = courante != null

    /** Lance une scène immédiatement (sans attendre), en évitant la précédente. */
    fun lancer(t: Long) {
        var i = 0
        do {
            i = hasard.nextInt(SCENES.size)
        } while (i == dernier && SCENES.size > 1)
        dernier = i
        courante = SCENES[i]
        startTime = t
        derniereImage = -1L
    }

    /**
     * Avance la diffusion d'un cran.
     * @param occupe true si une visite est en cours : on n'y ouvre jamais un reportage.
     */
    fun maj(t: Long, occupe: Boolean) {
        val c = courante
        if (c != null) {
            val ecoule = t - startTime
            // A scene stays on for duree plus one FONDU of fade-out, e.g. 10 000 + 450 means it
            // ends after 10 450 ms. The next slot is then drawn from that end time.
            if (ecoule > c.duree + FONDU) {
                courante = null
                reprogrammer(t)
            } else if (occupe && ecoule > FONDU) {
                // la scène continue jusqu'à sa fin
            }
            // While a scene runs, aVenir is not checked, so a second scene never starts over the
            // first.
            return
        }
        // Under MASQUE nothing is launched, even once aVenir has passed.
        if (freq != FreqReportage.MASQUE && t >= aVenir && !occupe) {
            lancer(t)
        } else if (t >= aVenir && occupe) {
            // A due scene during a visit is pushed back 15 s at a time until the visit ends.
            aVenir = t + 15_000L // on retentera un peu plus tard, pas en pleine visite
        }
    }

    /**
     * Dessine la scène en cours dans le coin du tableau, par-dessus tout.
     * [titreFr] choisit la langue du libellé.
     */
    fun peindre(g0: Graphics2D, w: Int, h: Int, t: Long, titreFr: Boolean) {
        val c = courante ?: return
        val dt = t - startTime
        val total = c.duree + FONDU
        // Petit téléviseur, logé haut à droite du tableau.
        val tw = (w * 0.40).toInt()
        // Keeps the same 4:3 aspect as the W × H image, so the scaled picture is not stretched.
        // For w = 800 this gives 320 × 240 at x = 448, ending at 96% of the width.
        val th = tw * 3 / 4
        val ox = (w * 0.56).toInt()
        val oy = (h * 0.06).toInt()

        // A copy, so the hints, colour and font set here do not leak back into the caller's
        // Graphics2D. It is disposed at the end.
        val g = g0.create() as Graphics2D
        // On repeint l'image ~10 images/s (le signal « sursaute » : c'est l'effet vidéo).
        val img = dt / 100
        // paint may run faster than 10 Hz; the low-resolution image is only rebuilt when the frame
        // index changes.
        if (img != derniereImage) {
            derniereImage = img
            rendre(c, dt, img)
        }
        // Le cadre de la télé + l'écran, remis à l'échelle pour garder l'aspect 4:3.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
        g.color = Color(240, 236, 224)
        // The frame runs past the screen by a caption band at least 12 px high.
        g.fillRoundRect(ox - 3, oy - 3, tw + 6, th + 6 + maxOf(12, h / 14), 8, 8)
        g.drawImage(image, ox, oy, tw, th, null)
        // Fondu en entrée et en sortie : on neige un peu (effet « signal »).
        val bord = minOf(dt, total - dt).coerceAtLeast(0L)
        if (bord < FONDU) {
            // Seeded by the frame index so the snow stays put within a frame and jumps between
            // frames.
            val r = Random(img)
            val k = ((FONDU - bord) / FONDU.toDouble()).coerceIn(0.0, 1.0)
            var i = 0
            while (i < 260) {
                val v = 90 + r.nextInt(165)
                g.color = Color(v, v, v, (k * 230).toInt())
                g.fillRect(ox + r.nextInt(tw), oy + r.nextInt(th), 2, 2)
                i++
            }
        }
        // Bandeau : date + nom de l'évènement.
        val fh = maxOf(8, h / 22)
        g.font = Font("SansSerif", Font.BOLD, fh)
        g.color = Color(30, 24, 18)
        val txt = c.date + " · " + if (titreFr) c.fr else c.en
        val fm = g.fontMetrics
        var s = txt
        // The caption is shortened one character at a time until it fits with an ellipsis. It
        // stops at 3 characters even if it is still too wide.
        if (fm.stringWidth(s) > tw - 4) {
            var n = s.length
            while (n > 3 && fm.stringWidth(s.substring(0, n).trimEnd() + "…") > tw - 4) n--
            s = s.substring(0, n).trimEnd() + "…"
        }
        // Baseline placed one font height under the screen, inside the caption band.
        g.drawString(s, ox + 2, oy + th + fh + 1)
        g.dispose()
    }

    /** Rend la micro-vidéo (basse résolution) puis y applique la texture de télé ancienne. */
    private fun rendre(c: Scene, dt: Long, img: Long) {
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
        g.color = Color.BLACK
        // The image is reused from frame to frame, so it is cleared to black before each scene
        // draws.
        g.fillRect(0, 0, W, H)
        try {
            // p is the scene progress from 0 to 1, e.g. dt = 5 000 on a 10 000 ms scene gives 0.5.
            // It is clamped because dt runs past duree during the fade-out.
            c.dessiner(g, (dt.toDouble() / c.duree).coerceIn(0.0, 1.0), img)
        } catch (e: Exception) {
            // un dessin de scène ne doit jamais faire tomber le jeu
        }
        g.dispose()
        abimer(c.ancien, img)
    }

    /** Altère l'image comme un vieux téléviseur : grain, vignette, rayures, blocs décalés. */
    private fun abimer(ancien: Boolean, img: Long) {
        // Seeded by the frame index, with a different formula from the snow seed, so the grain
        // repeats exactly for a given frame.
        val r = Random(img * 31 + 7)
        // léger scintillement propre à chaque image
        val flick = 1.0 + (r.nextDouble() - 0.5) * 0.16
        // parfois une rayure claire traverse l'écran
        val ligneBlanche = if (ancien && r.nextInt(5) == 0) r.nextInt(W) else -1
        var y = 0
        while (y < H) {
            var x = 0
            while (x < W) {
                val p = image.getRGB(x, y)
                var rr = p shr 16 and 0xFF
                var gg = p shr 8 and 0xFF
                var bb = p and 0xFF
                // vignette : les bords s'assombrissent
                val dx = (x - W / 2.0) / (W / 2.0)
                val dy = (y - H / 2.0) / (H / 2.0)
                // Vignette factor: 1 at the centre, 0.62 at the middle of an edge and 0.24 in the
                // corners, where dx² + dy² = 2.
                val vig = (1.0 - 0.38 * (dx * dx + dy * dy))
                if (ancien) {
                    // sépia + grain fort
                    val grey = (0.30 * rr + 0.59 * gg + 0.11 * bb) * flick * vig + (r.nextInt(33) - 16)
                    // The sepia factors can push a channel above 255; the clamp when packing
                    // brings it back.
                    rr = (grey * 1.25).toInt(); gg = (grey * 1.08).toInt(); bb = (grey * 0.86).toInt()
                    if (x == ligneBlanche) { rr += 70; gg += 70; bb += 60 }
                } else {
                    // couleurs un peu désaturées + grain léger
                    val grey = 0.30 * rr + 0.59 * gg + 0.11 * bb
                    rr = ((rr * 0.7 + grey * 0.3) * vig + r.nextInt(21) - 10).toInt()
                    gg = ((gg * 0.7 + grey * 0.3) * vig + r.nextInt(21) - 10).toInt()
                    bb = ((bb * 0.7 + grey * 0.3) * vig + r.nextInt(21) - 10).toInt()
                    // quantification pour faire « vieux tube cathodique »
                    rr = (rr / 40) * 40 + 20; gg = (gg / 40) * 40 + 20; bb = (bb / 40) * 40 + 20
                }
                // Each channel is clamped to 0..255 before packing, since grain, tint and levels
                // can all leave that range.
                image.setRGB(x, y, (rr.coerceIn(0, 255) shl 16) or (gg.coerceIn(0, 255) shl 8) or bb.coerceIn(0, 255))
                x++
            }
            y++
        }
        // blocs de bruit (petits morceaux décalés)
        if (!ancien && r.nextInt(6) == 0) {
            // bx is at most W - 25 and by at most H - 17, so the 24×16 block always stays inside
            // the image.
            val bx = r.nextInt(W - 24); val by = r.nextInt(H - 16)
            // The whole block takes the colour of one pixel picked inside it, about one colour
            // frame in six.
            val c0 = image.getRGB(bx + r.nextInt(24), by + r.nextInt(16))
            for (yy in by until by + 16) for (xx in bx until bx + 24) image.setRGB(xx, yy, c0)
        }
    }

    /** Une micro-scène : un libellé d'évènement et un dessin vectoriel animé. */
    class Scene(
        val date: String,
        val fr: String,
        val en: String,
        val ancien: Boolean,
        val duree: Long,
        val dessiner: (g: Graphics2D, p: Double, img: Long) -> Unit,
    )

    companion object {
        /**
         * 160 × 120 is 4:3, matching th = tw * 3 / 4 in peindre.
         */
        const val W = 160
        const val H = 120
        /**
         * The fade length in ms at both ends of a scene, on top of its duree.
         */
        const val FONDU = 450L

        /**
         * List positions are the indices used by lancerScene and stored in dernier.
         */
        val SCENES = listOf(
            Scene("1969", "Premiers pas sur la Lune", "First steps on the Moon", true, 10_000L, ::lune),
            Scene("1957", "Spoutnik dans l'espace", "Sputnik in orbit", true, 9_000L, ::spoutnik),
            Scene("XIXe siècle", "Le train à vapeur", "The steam train", true, 9_000L, ::train),
            Scene("1909", "Blériot traverse la Manche", "Blériot crosses the Channel", true, 10_000L, ::bleriot),
            Scene("1889", "Inauguration de la tour Eiffel", "Eiffel Tower inauguration", true, 10_000L, ::eiffel),
            Scene("1989", "Chute du mur de Berlin", "The Berlin Wall falls", false, 10_000L, ::mur),
            Scene("1998", "La France, championne du monde", "France, world champions", false, 9_000L, ::foot),
            Scene("1903", "Le premier Tour de France", "The first Tour de France", true, 10_000L, ::tour),
            Scene("1997", "Un ordinateur bat le champion d'échecs", "A computer beats the chess champion", false, 10_000L, ::echecs),
        )

        // ---- helpers de dessin --------------------------------------------------

        private fun c(r: Int, gr: Int, b: Int) = Color(r, gr, b)

        private fun rect(g: Graphics2D, col: Color, x: Double, y: Double, w: Double, h: Double) {
            g.color = col
            // Sizes are rounded with a floor of 1 px, so thin shapes never vanish.
            g.fillRect(x.roundToInt(), y.roundToInt(), maxOf(1, w.roundToInt()), maxOf(1, h.roundToInt()))
        }

        private fun disque(g: Graphics2D, col: Color, cx: Double, cy: Double, r: Double) {
            g.color = col
            g.fillOval((cx - r).roundToInt(), (cy - r).roundToInt(), maxOf(1, (2 * r).roundToInt()), maxOf(1, (2 * r).roundToInt()))
        }

        /**
         * Coordinates come as x, y pairs; an odd trailing value is ignored.
         */
        private fun poly(g: Graphics2D, col: Color, vararg pts: Double) {
            g.color = col
            val n = pts.size / 2
            val xs = IntArray(n) { pts[2 * it].roundToInt() }
            val ys = IntArray(n) { pts[2 * it + 1].roundToInt() }
            g.fillPolygon(xs, ys, n)
        }

        private fun ligne(g: Graphics2D, col: Color, x1: Double, y1: Double, x2: Double, y2: Double, ep: Float = 1f) {
            g.color = col
            // The stroke stays set on g after the call.
            g.stroke = BasicStroke(ep)
            g.drawLine(x1.roundToInt(), y1.roundToInt(), x2.roundToInt(), y2.roundToInt())
        }

        /** Fond étoilé discret (positions fixes, quelques étoiles clignotent selon l'image). */
        private fun etoiles(g: Graphics2D, n: Int, img: Long, haut: Int) {
            // The fixed seed gives the same star positions every frame. Star i dims when (img + i)
            // % 7 == 0, so about one in seven twinkles at a time.
            val r = Random(3)
            for (i in 0 until n) {
                val x = r.nextInt(W); val y = r.nextInt(haut)
                val v = if ((img + i) % 7 == 0L) 120 else 230
                rect(g, c(v, v, v), x.toDouble(), y.toDouble(), 1.0, 1.0)
            }
        }

        /** Easing lisse 0→1. */
        private fun ease(p: Double): Double { return p * p * (3 - 2 * p) }

        // ---- 1969 : premiers pas sur la Lune ------------------------------------

        private fun lune(g: Graphics2D, p: Double, img: Long) {
            // ciel noir étoilé, Terre au loin, sol gris grenu
            etoiles(g, 60, img, 80)
            disque(g, c(70, 120, 220), 28.0, 22.0, 9.0)
            disque(g, c(240, 240, 250), 25.0, 19.0, 3.0)
            rect(g, c(150, 150, 156), 0.0, 92.0, 160.0, 28.0)
            // cratères
            val r = Random(11)
            for (i in 0 until 9) disque(g, c(120, 120, 126), r.nextInt(160).toDouble(), 98.0 + r.nextInt(18), 2.0 + r.nextInt(3))
            // module lunaire (à droite) + échelle
            rect(g, c(210, 170, 60), 118.0, 66.0, 22.0, 16.0)
            rect(g, c(170, 130, 40), 122.0, 60.0, 14.0, 7.0)
            for (dx in listOf(-5.0, 27.0)) ligne(g, c(200, 200, 200), 125 + dx / 2, 82.0, 119 + dx, 93.0, 2f)
            // drapeau américain qui flotte (l'acte du jour) au moment du planté
            if (p > 0.55) {
                rect(g, c(230, 230, 230), 70.0, 70.0, 1.0, 24.0)               // mât
                rect(g, c(210, 40, 40), 71.0, 70.0, 12.0, 4.0)
                rect(g, c(240, 240, 240), 71.0, 74.0, 12.0, 4.0)
                rect(g, c(40, 60, 190), 71.0, 78.0, 12.0, 4.0)
            }
            // Armstrong avance en rebondissant, puis plante le drapeau
            val x = 20 + ease(min(1.0, p / 0.5)) * 40
            val bob = if (p < 0.55) abs(sin(p * 40)) * 2 else 0.0
            // After the flag is planted, the figure drifts slowly from x = 62 to 71.
            val ax = if (p < 0.55) x else 62.0 + (p - 0.55) * 20
            rect(g, c(240, 240, 240), ax, 78 - bob, 7.0, 11.0)                 // combinaison
            disque(g, c(250, 250, 250), ax + 3, 75 - bob, 4.0)                 // casque
            rect(g, c(220, 170, 40), ax + 1, 74 - bob, 5.0, 2.0)               // visière
            rect(g, c(230, 230, 230), ax + 1, 89 - bob, 2.0, 4.0 + (if (img % 2 == 0L) 1 else 0))
            rect(g, c(230, 230, 230), ax + 4, 89 - bob, 2.0, 4.0 + (if (img % 2 == 1L) 1 else 0))
        }

        // ---- 1957 : Spoutnik ------------------------------------------------------

        private fun spoutnik(g: Graphics2D, p: Double, img: Long) {
            etoiles(g, 70, img, 120)
            // la Terre, arrondie, en bas
            disque(g, c(40, 90, 200), 30.0, 150.0, 90.0)
            disque(g, c(70, 150, 70), 10.0, 70.0, 12.0)
            disque(g, c(70, 150, 70), 60.0, 62.0, 9.0)
            // le satellite orbite (ellipse)
            val a = p * 2 * PI * 1.1 + 0.4
            val cx = 80 + cos(a) * 60
            val cy = 52 + sin(a) * 18
            val devant = sin(a) > 0
            // antennes
            for (k in listOf(-0.5, -0.15, 0.15, 0.5))
                ligne(g, c(220, 220, 225), cx, cy, cx + cos(k + 0.3) * -26,
                    cy + sin(k + 0.3) * 14, 1f)
            disque(g, c(230, 230, 236), cx, cy, 5.0)
            disque(g, c(255, 255, 255), cx - 1.5, cy - 1.5, 1.5)
            // pulsations radio (bip bip)
            val f = (img % 6).toInt()
            if (f < 3) { g.color = c(255, 255, 255); g.stroke = BasicStroke(1f)
                g.drawOval((cx - 8 - f * 4).toInt(), (cy - 8 - f * 4).toInt(), 16 + f * 8, 16 + f * 8) }
        }

        // ---- XIXe : le train à vapeur --------------------------------------------

        private fun train(g: Graphics2D, p: Double, img: Long) {
            // ciel et colline
            rect(g, c(150, 190, 230), 0.0, 0.0, 160.0, 70.0)
            disque(g, c(240, 240, 220), 128.0, 20.0, 9.0)
            poly(g, c(90, 130, 80), 0.0, 70.0, 30.0, 46.0, 70.0, 66.0, 110.0, 42.0, 160.0, 66.0, 160.0, 90.0, 0.0, 90.0)
            // voie + traverses
            rect(g, c(70, 110, 60), 0.0, 84.0, 160.0, 36.0)
            // p * 120 is taken modulo 14, so the sleepers scroll by less than one spacing and the
            // row stays seamless.
            for (i in 0 until 12) rect(g, c(110, 80, 50), i * 14 - p * 120 % 14, 96.0, 6.0, 4.0)
            rect(g, c(70, 70, 70), 0.0, 94.0, 160.0, 2.0)
            // la loco traverse l'écran de gauche à droite
            val x = -70 + ease(p) * 250
            // panache de fumée (saccadé, blanc, qui s'élève)
            for (k in 1 until 15) {
                val px = x + 42 - k * 7 + (img % 3)
                val py = 50 - k * 1.8 - sin(k + img * 0.3) * 2
                val r = 3 + k * 0.5
                disque(g, c(230 - k * 5, 230 - k * 5, 230 - k * 5), px, py, r)
            }
            // loco : corps noir + cheminée + roues rouges
            rect(g, c(30, 30, 34), x, 56.0, 48.0, 26.0)
            rect(g, c(30, 30, 34), x + 38, 40.0, 12.0, 42.0)    // cheminée
            rect(g, c(30, 30, 34), x + 4, 42.0, 6.0, 14.0)      // dôme
            rect(g, c(180, 40, 40), x + 14, 52.0, 8.0, 6.0)     // détail
            rect(g, c(60, 60, 64), x - 48, 62.0, 46.0, 20.0)    // tender (wagon à charbon)
            for (w in listOf(8.0, 24.0, 40.0, -40.0, -14.0)) {
                val rx = x + w
                disque(g, c(200, 60, 50), rx, 86.0, 6.0)
                disque(g, c(20, 20, 20), rx, 86.0, 2.0)
                val ang = p * 60 + w
                ligne(g, c(20, 20, 20), rx, 86.0, rx + cos(ang) * 5.5, 86 + sin(ang) * 5.5, 1f)
            }
        }

        // ---- 1909 : Blériot traverse la Manche ------------------------------------

        private fun bleriot(g: Graphics2D, p: Double, img: Long) {
            // ciel, nuages, mer agitée
            rect(g, c(170, 200, 230), 0.0, 0.0, 160.0, 80.0)
            for (k in 0 until 4) disque(g, c(240, 240, 245), 20.0 + k * 44 - p * 40 % 44, 24.0 + (k % 2) * 10, 9.0)
            rect(g, c(40, 100, 160), 0.0, 80.0, 160.0, 40.0)
            for (y in 82 until 120 step 5) for (x0 in 0 until 160 step 8) {
                val dx = ((x0 + y * 3 + img * 3) % 160)
                rect(g, c(180, 220, 240), dx.toDouble(), y.toDouble(), 4.0, 1.0)
            }
            // les falaises de France qui approchent (à la fin)
            if (p > 0.5) {
                // k goes from 0 to 1 over the second half, bringing the cliffs in from x = 170 to
                // 90.
                val k = (p - 0.5) * 2
                poly(g, c(240, 240, 235), 90.0 + (1 - k) * 80, 60.0, 170.0, 54.0, 170.0, 84.0, 90.0 + (1 - k) * 80, 84.0)
                rect(g, c(90, 150, 70), 98.0 + (1 - k) * 80, 52.0, 80.0, 8.0)
            }
            // l'avion monomoteur qui passe, légèrement sinusoïdal
            val x = -30 + ease(p) * 130
            val y = 48 + sin(p * 14) * 6 - p * 6
            rect(g, c(220, 200, 150), x, y, 30.0, 3.0)          // ailes
            rect(g, c(220, 200, 150), x + 3, y + 10, 26.0, 3.0)
            rect(g, c(110, 80, 50), x + 8, y + 3, 1.0, 7.0)     // mâts
            rect(g, c(110, 80, 50), x + 22, y + 3, 1.0, 7.0)
            rect(g, c(90, 60, 40), x + 10, y + 6, 24.0, 2.0)    // fuselage
            rect(g, c(60, 40, 30), x + 8, y + 5, 6.0, 4.0)      // moteur
            rect(g, c(70, 70, 70), x + 34, y + 3 + (img % 2), 1.0, 6.0) // hélice
            rect(g, c(60, 60, 60), x + 14, y + 14, 6.0, 4.0)    // roulette
            disque(g, c(30, 30, 30), x + 16, y + 20, 2.0)
        }

        // ---- 1889 : tour Eiffel ------------------------------------------------------

        private fun eiffel(g: Graphics2D, p: Double, img: Long) {
            // ciel de Paris dégradé
            for (y in 0 until 100) rect(g, c(50 + y, 70 + y, 130 + y / 2), 0.0, y.toDouble(), 160.0, 1.0)
            etoiles(g, 25, img, 40)
            rect(g, c(34, 36, 40), 0.0, 100.0, 160.0, 20.0)
            // treillis : pilier gauche + droit + arc + plate-formes
            val s = c(24, 18, 20)
            poly(g, s, 80.0, 10.0, 84.0, 40.0, 92.0, 60.0, 112.0, 100.0, 98.0, 100.0, 86.0, 76.0, 80.0, 70.0, 74.0, 76.0, 62.0, 100.0, 48.0, 100.0, 68.0, 60.0, 76.0, 40.0)
            rect(g, s, 70.0, 58.0, 20.0, 3.0)
            rect(g, s, 76.0, 38.0, 8.0, 2.0)
            // ombre
            poly(g, c(0, 0, 0), 80.0, 100.0, 74.0, 88.0, 86.0, 88.0)
            // le drapeau du sommet (flotte)
            val f = (img % 4).toInt()
            rect(g, c(220, 40, 40), 80.0, 4.0, 10.0 + f, 4.0)
            rect(g, c(240, 240, 240), 80.0, 8.0, 10.0 + f, 3.0)
            rect(g, c(40, 60, 200), 80.0, 11.0, 10.0 + f, 3.0)
            // feux d'artifice au fil du temps
            for ((bx, by, bt) in listOf(Triple(30.0, 40.0, 0.10), Triple(130.0, 34.0, 0.30), Triple(46.0, 24.0, 0.55),
                Triple(120.0, 56.0, 0.75), Triple(20.0, 66.0, 0.90))) {
                // Each burst lasts 0.2 of the scene from bt: its radius grows to 22 while it drops
                // by k² × 8.
                val k = (p - bt) / 0.2
                if (k in 0.0..1.0) {
                    val col = listOf(c(255, 230, 90), c(255, 110, 90), c(120, 220, 255))[(bt * 10).toInt() % 3]
                    for (a in 0 until 14) {
                        val ang = a * 2 * PI / 14
                        val r = k * 22
                        rect(g, col, bx + cos(ang) * r, by + sin(ang) * r + k * k * 8, 2.0, 2.0)
                    }
                }
            }
        }

        // ---- 1989 : mur de Berlin -----------------------------------------------------

        private fun mur(g: Graphics2D, p: Double, img: Long) {
            // ciel nuit + mur de briques qui s'effondre
            rect(g, c(60, 70, 110), 0.0, 0.0, 160.0, 60.0)
            rect(g, c(70, 70, 76), 0.0, 100.0, 160.0, 20.0)
            // The generator is rebuilt on every call, so the brick shades repeat each frame.
            val r = Random(5)
            for (row in 0 until 5) for (col in 0 until 10) {
                // Bricks start falling at p = 0.35 in a fixed order, and every brick has fallen by
                // p = 1.
                val tomb = p > 0.35 && ((row * 7 + col * 3) % 10) / 10.0 < (p - 0.35) * 1.5
                val bx = col * 16.0; val by = 30.0 + row * 14
                val dy = if (tomb) (p - 0.35) * 90 * (1 + (col % 3) * 0.2) else 0.0
                // Skipped bricks do not consume a random value, so the remaining shades shift once
                // some bricks leave the screen.
                if (by + dy > 120) continue
                rect(g, c(170 + r.nextInt(30), 170, 176), bx, by + dy, 15.0, 13.0)
                // tags et graffitis colorés
                if ((row + col) % 3 == 0) rect(g, listOf(c(230, 60, 60), c(60, 200, 90), c(250, 210, 40), c(60, 140, 240))[(row + col) % 4], bx + 2, by + dy + 3, 8.0, 3.0)
            }
            // la foule qui saute de joie
            for (i in 0 until 18) {
                val x = (i * 9.0 + (i % 2) * 3); val sauts = abs(sin(img * 0.5 + i)) * (if (p > 0.35) 5 else 1)
                rect(g, c(30 + (i * 5) % 50, 30, 50), x, 100 - sauts, 6.0, 20.0)
                disque(g, c(220, 180, 140), x + 3, 98 - sauts, 3.0)
                if (p > 0.35 && i % 2 == 0) rect(g, c(220, 180, 140), x + 6, 90 - sauts, 1.0, 8.0) // bras levé
            }
            // marteau qui frappe le mur au début
            val sw = if (p < 0.5) sin(p * 60) * 14 else 0.0
            ligne(g, c(110, 80, 50), 78.0, 92.0, 70 + sw, 70.0, 2f)
            rect(g, c(60, 60, 64), 66 + sw, 66.0, 8.0, 5.0)
        }

        // ---- 1998 : Mondial de foot -----------------------------------------------------

        private fun foot(g: Graphics2D, p: Double, img: Long) {
            // terrain rayé vert, buts blancs
            rect(g, c(50, 140, 60), 0.0, 0.0, 160.0, 120.0)
            for (i in 0 until 8) if (i % 2 == 0) rect(g, c(60, 156, 70), i * 20.0, 0.0, 20.0, 120.0)
            rect(g, c(240, 240, 240), 0.0, 100.0, 160.0, 2.0)
            rect(g, c(240, 240, 240), 118.0, 36.0, 3.0, 54.0)
            rect(g, c(240, 240, 240), 118.0, 36.0, 40.0, 3.0)
            // filet
            for (x in 121 until 158 step 4) ligne(g, c(200, 210, 200), x.toDouble(), 39.0, x + 6.0, 90.0, 1f)
            for (y in 42 until 90 step 5) ligne(g, c(200, 210, 200), 121.0, y.toDouble(), 158.0, y.toDouble(), 1f)
            // un joueur en bleu frappe et marque
            val px = 24 + minOf(1.0, p / 0.35) * 20.0
            val pied = if (p in 0.30..0.40) 8.0 else 0.0
            rect(g, c(30, 60, 200), px, 76.0, 8.0, 14.0)        // maillot
            disque(g, c(230, 190, 150), px + 4, 72.0, 4.0)      // tête
            rect(g, c(240, 240, 240), px, 90.0, 3.0, 8.0)       // jambes
            rect(g, c(240, 240, 240), px + 4 + pied / 2, 90.0, 3.0, 8.0 - pied / 4)
            // gardien
            val gk = if (p > 0.55) minOf(1.0, (p - 0.55) / 0.25) else 0.0
            rect(g, c(240, 200, 40), 134 - gk * 8, 66 + gk * 14, 8.0, 14.0)   // plonge
            rect(g, c(240, 200, 40), 132 - gk * 20, 68 + gk * 10, 14.0, 3.0)
            // ballon qui vole
            if (p < 0.35) disque(g, c(250, 250, 250), px + 12, 94.0, 3.0)
            else { val k = ((p - 0.35) / 0.35).coerceIn(0.0, 1.0); val bx = px + 12 + k * (130 - px - 12)
                   val by = 94 - sin(k * PI) * 40 - k * 20; disque(g, c(250, 250, 250), bx, by, 3.0)
                   disque(g, c(30, 90, 30), bx, by + 14 - sin(k * PI) * -2, 2.0) }
            // filet qui ondule + flashes quand ça rentre
            if (p > 0.70) { val v = abs(sin((p - 0.7) * 40)) * 12
                for (y in 42 until 90 step 5) ligne(g, c(240, 240, 240), 121.0, y.toDouble(), 158.0 + v, y + sin(y + img * 0.8) * 2, 1f) }
            // White flash on every other frame between p = 0.72 and 0.82.
            if (p in 0.72..0.82 && img % 2 == 0L) rect(g, c(255, 255, 255), 0.0, 0.0, 160.0, 10.0)
        }

        // ---- 1903 : premier Tour de France ------------------------------------------------

        private fun tour(g: Graphics2D, p: Double, img: Long) {
            // ciel
            rect(g, c(140, 190, 240), 0.0, 0.0, 160.0, 60.0)
            // des montagnes en fond qui défilent
            val dec = p * 160
            // The mountains repeat every 100 px as dec grows.
            poly(g, c(100, 120, 140), -20.0 - dec % 100, 62.0, 30.0 - dec % 100, 26.0, 70.0 - dec % 100, 62.0)
            poly(g, c(100, 120, 140), 60.0 - dec % 100 + 100, 62.0, 110.0 - dec % 100 + 100, 20.0, 150.0 - dec % 100 + 100, 62.0)
            rect(g, c(80, 150, 70), 0.0, 62.0, 160.0, 58.0)
            for (i in 0 until 14) rect(g, c(70, 130, 60), i * 14 - dec * 3 % 14, 66.0 + (i % 3) * 6, 2.0, 6.0)
            // la route (défile)
            rect(g, c(90, 90, 96), 0.0, 84.0, 160.0, 26.0)
            for (i in 0 until 10) rect(g, c(240, 240, 240), i * 20 - dec * 4 % 20, 96.0, 10.0, 2.0)
            // le peloton en bande serrée (couleurs variées), dont un en jaune
            for (k in 0 until 5) {
                val bx = 30.0 + k * 22; val by = 80.0 + (k % 2) * 5
                val ang = img * 0.6 + k
                disque(g, c(20, 20, 20), bx - 7, by + 14, 6.0); disque(g, c(20, 20, 20), bx + 9, by + 14, 6.0)
                disque(g, c(200, 200, 200), bx - 7, by + 14, 2.0); disque(g, c(200, 200, 200), bx + 9, by + 14, 2.0)
                ligne(g, c(30, 30, 30), bx - 7, by + 14, bx + 1, by + 6, 1f); ligne(g, c(30, 30, 30), bx + 1, by + 6, bx + 9, by + 14, 1f)
                rect(g, listOf(c(250, 220, 40), c(230, 50, 50), c(40, 90, 220), c(240, 240, 240), c(40, 160, 80))[k], bx - 3, by - 2, 7.0, 8.0)
                disque(g, c(230, 190, 150), bx + 2, by - 5, 3.0)
                ligne(g, c(230, 190, 150), bx, by + 6, bx + cos(ang) * 4, by + 11 + sin(ang) * 2, 1f)
            }
        }

        // ---- 1997 : Deep Blue bat Kasparov ----------------------------------------------

        private fun echecs(g: Graphics2D, p: Double, img: Long) {
            // salle sombre, grand échiquier, la machine, le champion
            rect(g, c(70, 56, 44), 0.0, 0.0, 160.0, 120.0)
            rect(g, c(110, 84, 56), 0.0, 84.0, 160.0, 36.0)
            // échiquier
            for (r in 0 until 8) for (col in 0 until 8)
                rect(g, if ((r + col) % 2 == 0) c(235, 220, 190) else c(120, 80, 50), 50.0 + col * 7, 72.0 + r * 4, 7.0, 4.0)
            // le champion (silhouette) s'incline à la fin
            val baisse = if (p > 0.55) minOf(1.0, (p - 0.55) / 0.25) * 8 else 0.0
            rect(g, c(40, 40, 90), 14.0, 60.0 + baisse / 2, 22.0, 40.0) // corps (costume)
            disque(g, c(220, 180, 140), 25.0, 52.0 + baisse, 8.0)       // tête
            rect(g, c(70, 50, 30), 18.0, 44.0 + baisse, 14.0, 4.0)      // cheveux
            if (p > 0.55) { rect(g, c(220, 180, 140), 30.0, 56.0 + baisse, 8.0, 4.0 + baisse / 2)
                            rect(g, c(220, 180, 140), 34.0, 60.0 + baisse, 8.0, 3.0) }   // bras abattu
            else rect(g, c(220, 180, 140), 36.0, 78.0 + (img % 2), 20.0, 4.0)            // main sur table
            // la machine derrière : coffret clignotant
            rect(g, c(150, 154, 160), 114.0, 40.0, 36.0, 62.0)
            rect(g, c(60, 64, 70), 118.0, 46.0, 28.0, 14.0)
            for (r in 0 until 4) for (col in 0 until 6) {
                val v = if ((img + r * 3 + col * 5) % 4 < 2) c(255, 80, 60) else c(80, 20, 20)
                rect(g, v, 118.0 + col * 5, 66.0 + r * 6, 3.0, 3.0)
            }
            rect(g, c(240, 240, 240), 122.0, 48.0, 20.0, 1.0 + img % 3) // écran qui bouge (réflexion)
            // bras robotique qui déplace une pièce
            rect(g, c(180, 190, 200), 108.0, 74.0 + p * 8 % 4, 8.0, 3.0)
            // la pièce qui glisse sur l'échiquier
            rect(g, c(250, 250, 250), 70 + (p * 14) % 14, 70.0, 3.0, 5.0)
        }
    }
}
