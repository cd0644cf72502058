package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.bureau.tele.FreqBandeau
import com.zalsavex.echecs.bureau.tele.FreqParasites
import com.zalsavex.echecs.bureau.tele.FreqReportage
import com.zalsavex.echecs.bureau.tele.Horloge
import com.zalsavex.echecs.bureau.tele.HorlogeLogique
import com.zalsavex.echecs.bureau.tele.ModeleTele
import com.zalsavex.echecs.bureau.tele.OptionsTele
import com.zalsavex.echecs.bureau.tele.Tele
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Les vignettes d'aperçu : plateaux, jeux de pièces, marbres, pendules et télés.
 */
object Vignettes {

    /** Les six types de pièces. */
    private val PIECES = listOf(1, 2, 3, 4, 5, 6)

    /** Images de télé déjà rendues, et modèles dont le rendu est en cours. */
    private val teles = HashMap<ModeleTele, BufferedImage>()
    /**
     * Guarded by the lock on teles. A model stays in this set from the moment its render is queued
     * until it ends, so a model is never rendered twice at once.
     */
    private val enCours = HashSet<ModeleTele>()
    /** Comme [teles], mais par personnage. */
    private val persos = HashMap<String, BufferedImage>()
    /**
     * Guarded by the lock on persos, just as enCours is guarded by teles.
     */
    private val persosEnCours = HashSet<String>()

    /**
     * Le rendu des pièces lit le jeu courant : on le bascule le temps de [f],
     * puis on remet l'ancien.
     */
    fun avecJeu(j: Pieces.Jeu, f: () -> Unit) {
        val a = Pieces.jeu
        Pieces.jeu = j
        // The old set is put back even if f throws, so a preview never leaves another set active.
        try { f() } finally { Pieces.jeu = a }
    }

    /** Un quadrillage de dalles, découpé dans la grille 8×8 à partir de ([c0], [l0]). */
    fun cases(g: Graphics2D, st: Plateau.StylePlateau, x: Int, y: Int,
              q: Int, cols: Int, lignes: Int, c0: Int = 0, l0: Int = 0) {
        val dc = st.dalleClaire?.let { Marbres.image(it) }
        val df = st.dalleFonce?.let { Marbres.image(it) }
        for (r in 0 until lignes) for (c in 0 until cols) {
            // Adding c0 and l0 keeps the colours of the full board. With c0 = l0 = 2, the top-left
            // tile is light.
            val claire = (c + r + c0 + l0) % 2 == 0
            val dalle = if (claire) dc else df
            if (dalle != null) {
                // The marble image covers all eight columns, so s is one square in source pixels.
                // A 1024 px image gives 128.
                val s = dalle.width / 8
                g.drawImage(dalle, x + c * q, y + r * q, x + (c + 1) * q, y + (r + 1) * q,
                    (c + c0) * s, (r + l0) * s, (c + c0 + 1) * s, (r + l0 + 1) * s, null)
            } else {
                g.color = if (claire) st.clair else st.fonce
                g.fillRect(x + c * q, y + r * q, q, q)
            }
        }
    }

    /** Un morceau de plateau dans son cadre, avec quelques pièces. */
    fun plateau(g: Graphics2D, st: Plateau.StylePlateau, w: Int, h: Int) {
        g.color = st.fond
        g.fillRect(0, 0, w, h)
        // Three rows, with 26 px kept for the frame and margin. For h = 116, q = 30.
        val q = (h - 26) / 3
        val cols = 5
        val x0 = (w - cols * q) / 2
        val y0 = (h - 3 * q) / 2
        g.color = st.cadreHaut
        g.fillRoundRect(x0 - 8, y0 - 8, cols * q + 16, 3 * q + 16, 10, 10)
        cases(g, st, x0, y0, q, cols, 3, 2, 2)
        val jeu = Pieces.jeu
        Pieces.dessiner(g, 6, x0 + q, y0 + 2 * q, q, false)
        Pieces.dessiner(g, -5, x0 + 3 * q, y0, q, false)
        Pieces.dessiner(g, 2, x0 + 4 * q, y0 + q, q, false)
        Pieces.dessiner(g, -1, x0, y0 + q, q, false)
        // Drawing must not change the active set. If it did, check throws IllegalStateException.
        check(jeu == Pieces.jeu)
    }

    /** Un jeu de pièces : les six types, blancs en bas et noirs en haut. */
    fun jeu(g: Graphics2D, j: Pieces.Jeu, st: Plateau.StylePlateau, w: Int, h: Int) {
        g.color = st.fond
        g.fillRect(0, 0, w, h)
        val q = w / 6
        val y0 = (h - 2 * q) / 2
        cases(g, st, (w - 6 * q) / 2, y0, q, 6, 2)
        avecJeu(j) {
            for ((i, t) in PIECES.withIndex()) {
                Pieces.dessiner(g, t, (w - 6 * q) / 2 + i * q, y0 + q, q, false)
                Pieces.dessiner(g, -t, (w - 6 * q) / 2 + i * q, y0, q, false)
            }
        }
    }

    /**
     * Le niveau de veinage du marbre, appliqué aux dalles si [plateau],
     * sinon aux pièces.
     */
    fun veines(g: Graphics2D, niveau: Int, plateau: Boolean, w: Int, h: Int) {
        val q = (h - 12) / 2
        val cols = 5
        val x0 = (w - cols * q) / 2
        val y0 = (h - 2 * q) / 2
        // For the pieces, the tiles keep the board level, so only the pieces change.
        val sc = Marbres.image(Marbres.Sorte.CARRARE, if (plateau) niveau else Marbres.niveauPlateau)
        val sa = Marbres.image(Marbres.Sorte.ANTHRACITE, if (plateau) niveau else Marbres.niveauPlateau)
        g.color = Color(28, 30, 38)
        g.fillRect(0, 0, w, h)
        for (r in 0 until 2) for (c in 0 until cols) {
            val dalle = if ((c + r) % 2 == 0) sc else sa
            if (dalle != null) {
                val s = dalle.width / 8
                g.drawImage(dalle, x0 + c * q, y0 + r * q, x0 + (c + 1) * q, y0 + (r + 1) * q,
                    (c + 2) * s, (r + 2) * s, (c + 3) * s, (r + 3) * s, null)
            } else {
                g.color = if ((c + r) % 2 == 0) Color(232, 234, 240) else Color(52, 56, 66)
                g.fillRect(x0 + c * q, y0 + r * q, q, q)
            }
        }
        val ancien = Marbres.niveauPieces
        // Set only for the pieces preview, and always restored in finally.
        if (!plateau) Marbres.niveauPieces = niveau
        try {
            // Le premier jeu en marbre
            val jeu = Pieces.JEUX.first { it.marbre }
            avecJeu(jeu) {
                Pieces.dessiner(g, 5, x0 + q, y0 + q, q, false)
                Pieces.dessiner(g, -2, x0 + 2 * q, y0, q, false)
                Pieces.dessiner(g, 4, x0 + 3 * q, y0 + q, q, false)
                Pieces.dessiner(g, -3, x0 + 4 * q, y0, q, false)
            }
        } finally { Marbres.niveauPieces = ancien }
    }

    /** Met en page le composant et toute sa descendance. */
    private fun mettreEnPage(c: Component) {
        // The component is never shown, so children must be laid out by hand before painting.
        c.doLayout()
        if (c is Container) for (e in c.components) mettreEnPage(e)
    }

    /** Peint un composant dans une image de [w]×[h], sur [fond] s'il est donné. */
    fun image(c: JComponent, w: Int, h: Int, fond: Color? = null): BufferedImage {
        c.setSize(w, h)
        mettreEnPage(c)
        // With a background, no alpha is needed.
        val img = BufferedImage(w, h, if (fond != null) BufferedImage.TYPE_INT_RGB else BufferedImage.TYPE_INT_ARGB)
        img.accelerationPriority = 0f // une vignette n'a rien à faire sur la carte
        val g = img.createGraphics()
        if (fond != null) { g.color = fond; g.fillRect(0, 0, w, h) }
        c.paint(g)
        g.dispose()
        return img
    }

    /** Une pendule du modèle [m], ou l'horloge par défaut sans modèle. */
    fun pendule(m: Pendule.Modele?, couleur: Int): BufferedImage {
        if (m == null) return image(Horloge(HorlogeLogique()), 270, 52)
        val p = Pendule(HorlogeLogique())
        p.modele = m
        p.couleur = couleur
        return image(p, 220, 70)
    }

    /**
     * Une télé du modèle [m]. Rend l'image si elle est prête, sinon lance son
     * rendu et renvoie null ; [pret] est rappelé une fois l'image disponible.
     */
    fun tele(m: ModeleTele, pret: () -> Unit): BufferedImage? {
        synchronized(teles) {
            teles[m]?.let { return it }
            // The cache lookup and the claim share one lock. A second call during the render
            // returns null, and its pret is never called.
            if (!enCours.add(m)) return null
        }
        // The render runs later on the Swing thread, so the first call always returns null.
        rendu.execute {
            try {
                val t = Tele(OptionsTele(null).apply {
                    modele = m; horloge = false
                    parasites = FreqParasites.JAMAIS
                    bandeau = FreqBandeau.MASQUE
                    reportages = FreqReportage.MASQUE
                    voixQwen = false; iaLocale = false
                })
                t.isOpaque = false
                t.isDoubleBuffered = false
                t.appliquerOptions()
                val img = image(t, 330, 250, Color(20, 22, 30))
                t.fermer()
                // The image is stored before pret runs, so pret's next call to tele finds it.
                synchronized(teles) { teles[m] = img }
                SwingUtilities.invokeLater { pret() }
            } catch (_: Throwable) {
            } finally {
                // On failure nothing is cached. Freeing the model lets a later call try again.
                synchronized(teles) { enCours.remove(m) }
            }
        }
        return null
    }

    /**
     * Comme [tele], mais avec le personnage [id] à l'écran.
     */
    fun telePerso(id: String, pret: () -> Unit): BufferedImage? {
        synchronized(persos) {
            persos[id]?.let { return it }
            if (!persosEnCours.add(id)) return null
        }
        rendu.execute {
            try {
                val t = Tele(OptionsTele(null).apply {
                    horloge = false
                    parasites = FreqParasites.JAMAIS
                    bandeau = FreqBandeau.MASQUE
                    reportages = FreqReportage.MASQUE
                    voixQwen = false; iaLocale = false
                })
                t.isOpaque = false
                t.isDoubleBuffered = false
                t.personnage(id, true)
                t.appliquerOptions()
                val img = image(t, 330, 250, Color(20, 22, 30))
                t.fermer()
                synchronized(persos) { persos[id] = img }
                SwingUtilities.invokeLater { pret() }
            } catch (_: Throwable) {
            } finally {
                synchronized(persos) { persosEnCours.remove(id) }
            }
        }
        return null
    }

    /** Une vignette centrée dans sa case, à l'échelle, avec une marge de 8 px. */
    fun centrer(g: Graphics2D, img: BufferedImage, w: Int, h: Int, fond: Color) {
        g.color = fond
        g.fillRect(0, 0, w, h)
        // Fits the image inside the box, less 8 px on each side. The scale may go above 1. A
        // 330×250 image in 200×150 gives k = min(184/330, 134/250) = 0.536, so 176×134.
        val k = minOf((w - 16.0) / img.width, (h - 16.0) / img.height)
        val iw = (img.width * k).toInt(); val ih = (img.height * k).toInt()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // fond shows through transparent pixels.
        g.drawImage(img, (w - iw) / 2, (h - ih) / 2, iw, ih, fond, null)
    }

    /** Reporte les rendus sur le fil Swing. */
    private object rendu {
        fun execute(t: () -> Unit) {
            // Each task is only queued, so tele and telePerso never render inside the caller's own
            // call.
            SwingUtilities.invokeLater { t() }
        }
    }
}
