/*
 * Renders a chat-style game record as a Swing panel. It has a header showing the recognised
 * opening and a summary of the player's moves, a scrolling list with one card per move (plus
 * speech bubbles and notes), and a "thinking" indicator stacked above the supplied input field.
 * Callers change the content through ajouter, parole, note and vider, and each of these ends with
 * maj, which revalidates and can scroll to the bottom. The inner list lays itself out by running
 * the same dessiner routine twice: once without painting, to compute its preferred height, and
 * once to paint. That keeps the measured height and the drawing in step. The reflechit and reponse
 * setters share one timer, which repaints the indicator while either flag is true.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.HistoireOuvertures
import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Scrollable
import javax.swing.SwingUtilities

import kotlin.math.sin

/**
 * La « feuille de partie » : le fil de la partie façon messagerie — les
 * répliques du personnage à gauche sur des bulles claires, les vôtres à
 * droite sur des bulles dorées — avec une carte par coup joué.
 */
class FeuillePartie(private val champ: JComponent) : JPanel(BorderLayout()) {

    /**
     * Cards shown in order; preambule holds texts drawn as bubbles above the first card, and
     * parole and note fall back to it only while entrees is empty.
     */
    val entrees = ArrayList<EntreeFeuille>()
    val preambule = ArrayList<String>()
    /**
     * Shown in the thinking indicator and under each card that is not the player's.
     */
    var nomPerso = ""

    /** Ouverture reconnue dans la partie (détail dans l'en-tête). */
    var ouverture: Ouvertures.Ouverture? = null

    /** Nombre de fois que vous l'avez jouée. */
    var foisOuverture = 0

    /** Anecdotes sur l'histoire de l'ouverture. */
    var anecdotes: List<String> = emptyList()

    /** Le personnage réfléchit : l'indicateur de réflexion s'affiche en bas de la feuille. */
    var reflechit = false
        set(v) {
            // The indicator and its timer follow the OR of both flags, so clearing reflechit while
            // reponse is still true keeps the animation running.
            field = v
            basDeFeuille.isVisible = v || reponse
            if (v || reponse) minuterie.start() else minuterie.stop()
            revalidate(); repaint()
        }

    /** Il prépare sa réponse à votre message. */
    var reponse = false
        set(v) {
            // Mirror of the reflechit setter; both must keep the same OR rule or the timer could
            // stop while the indicator is visible.
            field = v
            basDeFeuille.isVisible = v || reflechit
            if (v || reflechit) minuterie.start() else minuterie.stop()
            revalidate(); repaint()
        }

    /**
     * Quand une explication est disponible, un bouton « Voir l'explication »
     * apparaît sous le dernier coup du joueur ; un clic appelle [surExplication].
     */
    var explicationDispo = false
        set(v) { field = v; liste.revalidate(); liste.repaint() }
    /**
     * Invoked by Liste when a click lands inside the button rectangle recorded during the last
     * paint.
     */
    var surExplication: () -> Unit = {}

    private val liste = Liste()
    private val entete = Entete()
    /**
     * The 24 px step matches Liste's unit increment; horizontal scrolling is disabled because
     * Liste tracks the viewport width.
     */
    private val defile = JScrollPane(liste).apply {
        border = null
        verticalScrollBar.unitIncrement = 24
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
    }

    /** En bas de la feuille, pendant les réflexions : « … réfléchit », ou
     *  « … réfléchit à sa réponse » pendant qu'il prépare sa réponse. */
    private val basDeFeuille = object : JComponent() {
        override fun getPreferredSize() = Dimension(100, 26)
        // The animation phase comes from the wall clock, so the timer only has to trigger
        // repaints. Each dot's alpha is 0.3 + 0.7 * max(0, sin(4t - 0.7i)), so each dot lags the
        // previous one by 0.7 rad and rests at 0.3 while its sine is negative.
        override fun paintComponent(g0: Graphics) {
            val g = lisse(g0)
            val t = System.currentTimeMillis() / 1000.0
            g.color = Teinte.argent
            g.fill(Ellipse2D.Double(14.0, 6.0, 14.0, 14.0))
            g.font = java.awt.Font("SansSerif", java.awt.Font.ITALIC, 13)
            g.color = Teinte.doux
            val txt = if (reponse) tr("$nomPerso réfléchit à sa réponse", "$nomPerso is thinking about the answer")
                      else tr("$nomPerso réfléchit", "$nomPerso is thinking")
            g.drawString(txt, 36, 18)
            // The dots start 8 px after the measured end of the text and are spaced 10 px apart,
            // so they follow whichever of the two messages is shown.
            var x = 36 + g.fontMetrics.stringWidth(txt) + 8
            for (i in 0..2) {
                val a = 0.3 + 0.7 * maxOf(0.0, sin(t * 4 - i * 0.7))
                g.color = Rendu.avecAlpha(Teinte.argent, a)
                g.fill(Ellipse2D.Double(x + i * 10.0, 11.0, 6.0, 6.0))
            }
        }
    }.apply { isOpaque = false; isVisible = false }
    /**
     * Fires every 60 ms; it is started and stopped only by the two flag setters.
     */
    private val minuterie = javax.swing.Timer(60) { basDeFeuille.repaint() }

    /**
     * Layout: header on top, scrolling list in the centre, and a south panel that stacks the
     * indicator above the caller's input component.
     */
    init {
        isOpaque = false
        add(entete, BorderLayout.NORTH)
        add(defile, BorderLayout.CENTER)
        add(JPanel(BorderLayout()).apply { isOpaque = false
            add(basDeFeuille, BorderLayout.NORTH); add(champ, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
        // Both the viewport and the scroll pane are transparent so that the gradient painted by
        // this panel shows behind the cards.
        defile.viewport.isOpaque = false
        defile.isOpaque = false
        getAccessibleContext().accessibleName = tr("Feuille de partie", "Game sheet")
    }

    /**
     * Going through the explicationDispo setter repaints the list; foisOuverture and anecdotes
     * keep their values, and no scrolling is requested.
     */
    fun vider() { entrees.clear(); preambule.clear(); ouverture = null; explicationDispo = false; maj(false) }
    fun ajouter(e: EntreeFeuille) { entrees += e; maj(true) }
    /**
     * The elvis chooses the target list (last card's paroles, or the preamble when there is no
     * card) before appending.
     */
    fun parole(t: String) { (entrees.lastOrNull()?.paroles ?: preambule) += t; maj(true) }
    /**
     * Adds to the last card's notes, or to the preamble when no card exists yet.
     */
    fun note(t: String) { entrees.lastOrNull()?.notes?.add(t) ?: preambule.add(t); maj(true) }

    /**
     * The scroll is deferred with invokeLater so it runs after the pending revalidation has grown
     * the scrollbar's range; the model clamps a value set to maximum down to maximum minus extent.
     */
    fun maj(enBas: Boolean = false) {
        entete.revalidate(); entete.repaint()
        liste.revalidate(); liste.repaint(); revalidate()
        if (enBas) SwingUtilities.invokeLater { defile.verticalScrollBar.let { it.value = it.maximum } }
    }

    /** « à » suivi du nom : la préposition se contracte avec l'article
     *  du nom (« au », « aux », « à la », « à l' »). */
    fun aQui(nom: String) = when {
        // English just prefixes "to"; French contracts the preposition with the leading article,
        // e.g. "Le Fou" gives "au Fou" and "Les Tours" gives "aux Tours". Both straight and
        // typographic apostrophes are dropped as two characters.
        Langue.actuelle == Langue.EN -> "to $nom"
        nom.startsWith("Le ") -> "au ${nom.drop(3)}"
        nom.startsWith("Les ") -> "aux ${nom.drop(4)}"
        nom.startsWith("La ") -> "à la ${nom.drop(3)}"
        nom.startsWith("L'") || nom.startsWith("L’") -> "à l'${nom.drop(2)}"
        else -> "à $nom"
    }

    /** Coupe le texte de façon qu'il tienne dans la largeur. */
    private fun couper(t: String, fm: FontMetrics, largeur: Int): String {
        // Text that fits is returned untouched. Otherwise characters are removed from the end
        // until s plus the ellipsis fits; if nothing fits, the loop stops at an empty s and
        // returns just the ellipsis.
        if (fm.stringWidth(t) <= largeur) return t
        var s = t
        while (s.isNotEmpty() && fm.stringWidth("$s…") > largeur) s = s.dropLast(1)
        return "$s…"
    }

    /** La fiche de l'ouverture en HTML (nom, variante, code ECO, coups de la
     *  partie, anecdotes), affichée en infobulle ou d'un clic sur l'en-tête. */
    fun ficheOuverture(): String {
        // Without an opening the result is empty. The name is split at the first colon into name
        // and variation, and the variation's first letter is uppercased, e.g. "X: najdorf line"
        // becomes bold "X" then italic "Najdorf line".
        val o = ouverture ?: return ""
        val m = o.nom.split(":", limit = 2).map { it.trim() }
        val sb = StringBuilder("<html><div style='width:360px;padding:4px'>")
        sb.append("<b style='font-size:14px'>${m[0]}</b>")
        if (m.size > 1) {
            val v = m[1].let { if (it.isNotEmpty()) it[0].uppercase() + it.substring(1) else it }
            sb.append("<br><i>$v</i>")
        }
        sb.append("<br><br><b>${o.eco}</b> — ")
            .append(tr("Code de classement des ouvertures. ", "Opening classification code. "))
            .append(HistoireOuvertures.eco(o.eco))
        // A count of zero also gives the "first time" sentence because the test is <= 1.
        sb.append("<br><br>").append(
            if (foisOuverture <= 1) tr("Première fois que vous la jouez ici.", "First time you play it here.")
            else tr("Vous l'avez jouée $foisOuverture fois.", "You have played it $foisOuverture times."))
        // Only the first 12 entries (half-moves) are listed: white moves numbered "n.", black
        // moves "n…".
        val coups = entrees.take(12)
        if (coups.isNotEmpty()) {
            sb.append("<br><br><b>").append(tr("LES COUPS DE LA PARTIE", "THE MOVES OF THE GAME")).append("</b><br>")
            sb.append(coups.joinToString("<br>") {
                (if (it.blancs) "${it.numero}. " else "${it.numero}… ") + it.texte
            })
        }
        if (anecdotes.isNotEmpty()) {
            sb.append("<br><br><b>").append(tr("UN PEU D'HISTOIRE", "A LITTLE HISTORY")).append("</b><br>")
            sb.append(anecdotes.joinToString("<br>") { "✦ $it" })
        }
        return sb.append("</div></html>").toString()
    }

    /**
     * Vertical gradient in a rounded rectangle; the border is inset by half a pixel so the 1 px
     * stroke lands on whole pixels.
     */
    override fun paintComponent(g0: Graphics) {
        val g = lisse(g0)
        g.paint = GradientPaint(0f, 0f, Teinte.papier, 0f, height.toFloat(), Teinte.papierBas)
        g.fill(RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), 24.0, 24.0))
        g.color = Rendu.avecAlpha(Teinte.bordure, 0.6)
        g.draw(RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, 24.0, 24.0))
    }

    /** En-tête : l'ouverture reconnue (icône, nom, variante, code ECO),
     *  puis le bilan de vos coups. Masqué tant qu'il n'y a rien à montrer. */
    private inner class Entete : JComponent() {
        /**
         * A non-null tooltip text registers the component with the tooltip manager, which is what
         * makes the getToolTipText(MouseEvent) override get called.
         */
        init {
            toolTipText = ""
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Only the 44 px opening row reacts; clicks on the summary band are ignored.
                    if (ouverture != null && e.y < 44)
                        JOptionPane.showMessageDialog(this@FeuillePartie, JLabel(ficheOuverture()),
                            tr("Ouverture", "Opening"), JOptionPane.PLAIN_MESSAGE)
                }
            })
        }
        override fun getToolTipText(e: MouseEvent): String? =
            if (ouverture != null && e.y < 44) ficheOuverture() else null
        /**
         * A height of 0 hides the header. Otherwise it is 44 for the opening row, 26 for the
         * summary, plus 8 padding, so showing both gives 78.
         */
        override fun getPreferredSize() = when {
            ouverture == null && entrees.isEmpty() -> Dimension(100, 0)
            else -> Dimension(100, (if (ouverture != null) 44 else 0) + (if (entrees.isNotEmpty()) 26 else 0) + 8)
        }
        override fun paintComponent(g0: Graphics) {
            val g = lisse(g0)
            // Nothing is drawn while the header is collapsed to zero height.
            if (height <= 0) return
            g.color = Rendu.avecAlpha(Teinte.bulle, 0.55)
            g.fillRect(0, 0, width, height)
            g.color = Rendu.avecAlpha(Teinte.bordure, 0.5)
            g.fillRect(0, height - 1, width, 1)
            var y = 6

            ouverture?.let { o ->
                val m = o.nom.split(":", limit = 2).map { it.trim() }
                // Opening icon: a brown gradient tile with a gold inset split by a vertical line.
                g.paint = GradientPaint(12f, y.toFloat(), Color(140, 84, 46), 12f, y + 32f, Color(97, 56, 31))
                g.fillRoundRect(12, y, 32, 32, 10, 10)
                g.color = Teinte.or
                g.fillRoundRect(21, y + 8, 14, 16, 3, 3)
                g.color = Color(97, 56, 31); g.drawLine(28, y + 9, 28, y + 23)

                g.font = police(16, Font.BOLD, "Serif")
                g.color = Teinte.encre
                // Tout à droite : le code ECO (la fiche détaillée s'ouvre au
                // clic sur l'en-tête), ancré d'avance pour mesurer le nom.
                val droite = width - 12
                // The ECO pill is measured and right-anchored first, so the name can be cut to the
                // space left. With width 400 and lEco 40: droite = 388 and dispo = 388 - 30 - 40 -
                // 54 = 264.
                g.font = police(11, Font.BOLD, "Monospaced")
                val lEco = g.fontMetrics.stringWidth(o.eco) + 14
                g.color = Rendu.avecAlpha(Teinte.doux, 0.12)
                g.fillRoundRect(droite - 22 - lEco, y + 8, lEco, 18, 18, 18)
                g.color = Teinte.doux
                g.drawString(o.eco, droite - 22 - lEco + 7, y + 21)
                g.drawOval(droite - 16, y + 9, 15, 15)
                g.font = police(11, Font.BOLD, "Serif"); g.drawString("i", droite - 10, y + 21)
                val dispo = droite - 30 - lEco - 54
                g.font = police(16, Font.BOLD, "Serif"); g.color = Teinte.encre
                // The baseline is 15 when a variation line follows below, or 22 to centre a lone
                // name on the 32 px icon.
                g.drawString(couper(m[0], g.fontMetrics, dispo), 54, y + (if (m.size > 1) 15 else 22))
                if (m.size > 1) {
                    g.font = police(13, Font.ITALIC, "Serif"); g.color = Teinte.doux
                    val v = m[1].let { if (it.isNotEmpty()) it[0].uppercase() + it.substring(1) else it }
                    g.drawString(couper(v, g.fontMetrics, dispo), 54, y + 31)
                }
                y += 44
            }

            // The summary band sits 2 px below the opening row, or 2 px below the top padding when
            // there is no opening.
            if (entrees.isNotEmpty()) dessinerBilan(g, y + 2)
        }

        /** Bandeau du bilan de vos coups : bons, moyens, mauvais, précision et nouveautés. */
        private fun dessinerBilan(g: Graphics2D, y: Int) {
            // Only the player's cards are counted, grouped by exact verdict string into three
            // buckets; any other verdict text is left out of evalues.
            val miens = entrees.filter { it.duJoueur }
            fun compte(v: String) = miens.count { it.verdict == v }
            val bons = compte("Bon coup") + compte("Excellent coup")
            val moyens = compte("Imprécision") + compte("Occasion manquée") + compte("Coup risqué")
            val mauvais = compte("Erreur") + compte("Gaffe")
            // An habitude whose first component is true marks a move the player has not played
            // before.
            val nouveautes = miens.count { it.habitude?.first == true }
            val evalues = bons + moyens + mauvais
            var x = 14
            // Mini-barres du bilan.
            g.color = Teinte.doux
            // Three small bars of height 4, 8 and 12, bottom-aligned at y + 14.
            for (i in 0..2) g.fillRect(x + i * 4, y + 14 - (i * 4) - 4, 3, 4 + i * 4)
            x += 20
            g.font = police(12, Font.BOLD)
            if (evalues > 0) {
                // Each bucket borrows one representative verdict for its colour and symbol;
                // buckets with a zero count are drawn dimmed.
                for ((n, v) in listOf(Pair(bons, "Bon coup"), Pair(moyens, "Imprécision"), Pair(mauvais, "Gaffe"))) {
                    val c = if (n > 0) Verdicts.couleur(v) else Rendu.avecAlpha(Teinte.doux, 0.5)
                    g.color = c
                    g.fill(Ellipse2D.Double(x.toDouble(), y + 2.0, 12.0, 12.0))
                    g.color = Color.WHITE
                    g.font = police(9, Font.BOLD)
                    g.drawString(if (v == "Bon coup") "✓" else if (v == "Gaffe") "×" else "!", x + 3, y + 12)
                    g.color = c; g.font = police(12, Font.BOLD)
                    g.drawString("$n", x + 15, y + 13)
                    x += 15 + g.fontMetrics.stringWidth("$n") + 10
                }
                g.color = Teinte.doux; g.font = police(12, Font.BOLD)
                // Accuracy is good moves over evaluated moves, rounded, e.g. 3 of 4 gives 75 %;
                // the evalues > 0 branch rules out division by zero.
                g.drawString(tr("· précision ${Math.round(bons * 100.0 / evalues)} %",
                    "· accuracy ${Math.round(bons * 100.0 / evalues)} %"), x, y + 13)
            } else {
                g.color = Teinte.doux; g.font = police(12)
                // One message is shown before the player has any move, and a different one when
                // moves exist but none carries a counted verdict.
                g.drawString(if (miens.isEmpty()) tr("Le bilan de vos coups s'affichera ici, coup après coup.", "The summary of your moves will appear here, move after move.")
                        else tr("Analyse de vos coups en cours…", "Analysing your moves…"), x, y + 13)
            }
            if (nouveautes > 0) {
                val t = tr("✦ $nouveautes nouveauté${if (nouveautes > 1) "s" else ""}",
                    "✦ $nouveautes new idea${if (nouveautes > 1) "s" else ""}")
                g.color = Teinte.or; g.font = police(12, Font.BOLD)
                // Right-aligned 12 px from the edge, independently of the counts drawn from the
                // left.
                g.drawString(t, width - 12 - g.fontMetrics.stringWidth(t), y + 13)
            }
        }
    }

    /**
     * The list follows the viewport's width but not its height, so cards wrap to the visible width
     * and the list grows and scrolls vertically.
     */
    private inner class Liste : JPanel(), Scrollable {
        init {
            isOpaque = false
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // The rectangle comes from the last painting pass, so a click counts only
                    // where the button was actually drawn.
                    if (zoneExplication?.contains(e.point) == true) surExplication()
                }
            })
            addMouseMotionListener(object : MouseAdapter() {
                override fun mouseMoved(e: MouseEvent) {
                    cursor = if (zoneExplication?.contains(e.point) == true)
                        java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
                    else java.awt.Cursor.getDefaultCursor()
                }
            })
        }
        /**
         * Null until a paint draws the button; each painting pass resets it before drawing the
         * cards.
         */
        private var zoneExplication: Rectangle? = null
        override fun getPreferredScrollableViewportSize() = preferredSize
        override fun getScrollableUnitIncrement(r: Rectangle, o: Int, s: Int) = 24
        /**
         * Paging moves one viewport height minus 24 px, leaving some overlap between pages.
         */
        override fun getScrollableBlockIncrement(r: Rectangle, o: Int, s: Int) = r.height - 24
        override fun getScrollableTracksViewportWidth() = true
        override fun getScrollableTracksViewportHeight() = false
        /**
         * The height is obtained by running the layout without painting, using the component's
         * graphics for font metrics or, if there is none, a 1x1 image's. Width is taken as at
         * least 200 before the component has been sized.
         */
        override fun getPreferredSize(): Dimension {
            val fakeG = (graphics as? Graphics2D) ?: java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics()
            try {
                return Dimension(100, dessiner(fakeG, maxOf(200, width), peindre = false))
            } finally {
                fakeG.dispose()
            }
        }
        override fun paintComponent(g0: Graphics) {
            val g = lisse(g0)
            dessiner(g, width, peindre = true)
        }

        /** Calcule la hauteur de la liste et, si [peindre], la dessine. */
        private fun dessiner(g: Graphics2D, w: Int, peindre: Boolean): Int {
            var y = 10
            for (p in preambule) y += bulle(g, p, y, w, peindre) + 8
            val dernierJoueur = entrees.lastOrNull { it.duJoueur }
            // Cleared only when painting, so a measuring pass cannot erase the rectangle a click
            // depends on.
            if (peindre) zoneExplication = null
            for (e in entrees) y += carte(g, e, y, w, peindre, e === dernierJoueur) + 8
            return y + 4
        }

        /**
         * The height h is computed in full before any drawing, and both passes return h + 8. In
         * the painting pass, y then walks down through the sections in the same order as they were
         * summed.
         */
        private fun carte(g: Graphics2D, e: EntreeFeuille, y0: Int, w: Int, peindre: Boolean,
                          dernier: Boolean): Int {
            val accent = if (e.duJoueur) Teinte.or else Teinte.argent
            val x0 = 10; val wc = w - 20
            val retrait = x0 + 82   // marge du contenu, après la pièce
            var y = y0 + 8

            // Mise en page : les étiquettes passent sur une seconde ligne
            // si elles n'ont plus la place sur la ligne du coup.
            val pastilles = mutableListOf<Triple<String, Color, Int>>()
            if (e.prise != 0) pastilles += Triple("×", Color(191, 51, 38), e.prise)
            if (e.echec) pastilles += Triple(tr("Échec", "Check"), Color(209, 31, 31), 0)
            e.verdict?.let { pastilles += Triple(Verdicts.nom(it), Verdicts.couleur(it), 0) }
            g.font = police(12, Font.BOLD)
            // Each chip is 44 px, or its text width + 18, plus a 6 px gap; the same widths are
            // used when the chips are drawn.
            val largeurPastilles = pastilles.sumOf { (if (it.third != 0) 44 else g.fontMetrics.stringWidth(it.first) + 18) + 6 }
            g.font = police(16, Font.BOLD)
            // The chips move to a second row when move text plus chips would pass the card's inner
            // right edge. With wc = 300, retrait = 92, a 100 px move and 120 px of chips, 92 + 4 +
            // 100 + 12 + 120 = 328 > 10 + 300 - 8 = 302.
            val surDeuxLignes = retrait + 4 + g.fontMetrics.stringWidth(e.texte) + 12 + largeurPastilles > x0 + wc - 8
            val hLigne1 = 36
            // The second row adds 28 px only when there are chips to put on it.
            var h = hLigne1 + if (surDeuxLignes && pastilles.isNotEmpty()) 28 else 0

            // Lignes du détail du coup.
            val lignesDetail = e.detail?.takeIf { it.isNotBlank() }?.let {
                // Wrapped to the content width: the card width minus the 82 px piece margin and 10
                // px.
                g.font = police(13); lignes(it, g.fontMetrics, wc - (retrait - x0) - 10)
            } ?: emptyList()
            g.font = police(13)
            val hDetail = lignesDetail.size * g.fontMetrics.height

            val pop = e.popularite
            val hab = e.habitude
            val avecPop = pop != null || hab != null
            // Popularité + habitude côte à côte ; à l'étroit, l'habitude
            // passe sur sa propre ligne dessous.
            val habitudeSeule = pop != null && hab != null &&
                retrait + 4 + largeurPopularite(g, pop) + 14 + largeurHabitude(g, hab) > x0 + wc - 8
            val hPop = (if (avecPop) 24 else 0) + if (habitudeSeule) 24 else 0

            // Bouton d'explication (dernier coup du joueur, explication disponible).
            val avecBouton = dernier && explicationDispo

            g.font = police(13)
            val hNotes = e.notes.sumOf { lignes(it, g.fontMetrics, wc - (retrait - x0) - 26).size * g.fontMetrics.height + 4 }
            val hParoles = e.paroles.sumOf { bulle(g, it, 0, w, false) + 6 }
            // This sum must list the same sections as the painting code below, or cards will
            // overlap or leave gaps.
            h += hPop + (if (hDetail > 0) hDetail + 4 else 0) + (if (avecBouton) 32 else 0) + hNotes +
                    (if (hParoles > 0) hParoles + 4 else 0) + 8

            // The measuring pass stops here with the same value the painting pass returns.
            if (!peindre) return h + 8

            g.paint = GradientPaint(x0.toFloat(), 0f, Rendu.avecAlpha(accent, 0.13), (x0 + wc).toFloat(), 0f,
                Rendu.avecAlpha(accent, 0.04))
            g.fill(RoundRectangle2D.Double(x0.toDouble(), y0.toDouble(), wc.toDouble(), (h + 8).toDouble(), 24.0, 24.0))
            g.color = accent
            // Coloured accent stripe on the left: gold for the player, silver for the opponent.
            g.fillRoundRect(x0, y0 + 8, 4, h - 8, 4, 4)

            // Numéro, avatar, pièce.
            g.font = police(13, Font.BOLD); g.color = Teinte.doux
            val num = if (e.blancs) "${e.numero}." else "${e.numero}…"
            // The move number is right-aligned to x0 + 38 so numbers of different widths line up.
            g.drawString(num, x0 + 38 - g.fontMetrics.stringWidth(num), y + 22)
            avatar(g, e.duJoueur, x0 + 42, y + 3)
            Pieces.dessiner(g, e.piece, x0 + 72, y, 32, false)
            g.font = police(16, Font.BOLD); g.color = Teinte.encre
            // Le coup s'insère avant les étiquettes quand il y a la place.
            val texte = e.texte
            // On the two-row layout the move text is cut to the content width; otherwise the limit
            // is its own width + 2, so it is not shortened.
            g.drawString(couper(texte, g.fontMetrics,
                if (surDeuxLignes) wc - (retrait - x0) - 16
                else g.fontMetrics.stringWidth(texte) + 2), retrait + 24, y + 16)
            g.font = police(11); g.color = Teinte.doux
            g.drawString(if (e.duJoueur) tr("Vous", "You") else nomPerso, retrait + 24, y + 31)

            // Étiquettes « prise / échec / verdict ».
            var px = if (surDeuxLignes) retrait + 24 else x0 + wc - 8 - largeurPastilles
            val py = if (surDeuxLignes) y + hLigne1 + 2 else y + 7
            for ((t, c, pc) in pastilles) {
                g.font = police(12, Font.BOLD)
                val lw = if (pc != 0) 44 else g.fontMetrics.stringWidth(t) + 18
                g.color = Rendu.avecAlpha(c, 0.14); g.fillRoundRect(px, py, lw, 22, 22, 22)
                g.color = Rendu.avecAlpha(c, 0.35); g.drawRoundRect(px, py, lw, 22, 22, 22)
                g.color = c
                if (pc != 0) { g.font = police(13, Font.BOLD); g.drawString("×", px + 7, py + 16)
                    Pieces.dessiner(g, pc, px + 18, py, 22, false) }
                else g.drawString(t, px + 9, py + 16)
                px += lw + 6
            }

            // Popularité + habitude.
            y += h - hPop - (if (hDetail > 0) hDetail + 4 else 0) - (if (avecBouton) 32 else 0) - hNotes -
                    (if (hParoles > 0) hParoles + 4 else 0) - 8
            if (avecPop) {
                var x = retrait + 4
                if (pop != null) x = popularite(g, pop, x, y + 2) + 14
                // The habit chip restarts at the content margin on its own 24 px row, matching the
                // second 24 added in hPop.
                if (habitudeSeule) { x = retrait + 4; y += 24 }
                hab?.let { hb ->
                    val (t, c) = when {
                        hb.first -> tr("✦ Nouvelle idée !", "✦ New idea!") to Teinte.or
                        hb.second >= 2 -> tr("↻ Votre coup habituel (${hb.second}e fois)", "↻ Your usual move (${ordinalEn(hb.second)} time)") to Teinte.argent
                        else -> tr("↻ Votre coup habituel", "↻ Your usual move") to Teinte.argent
                    }
                    g.font = police(12, Font.BOLD)
                    val lw = g.fontMetrics.stringWidth(t) + 16
                    g.color = Rendu.avecAlpha(c, 0.14); g.fillRoundRect(x, y + 1, lw, 20, 20, 20)
                    g.color = c; g.drawString(t, x + 8, y + 15)
                }
                y += 24
            }
            // Détail du coup, puis le bouton d'explication.
            if (hDetail > 0) {
                g.font = police(13); g.color = Teinte.doux
                // Each line advances by ascent, then descent plus leading, which adds up to the
                // font height used in hDetail.
                for (l in lignesDetail) { y += g.fontMetrics.ascent; g.drawString(l, retrait + 4, y); y += g.fontMetrics.descent + g.fontMetrics.leading }
                y += 4
            }
            if (avecBouton) {
                g.font = police(13, Font.BOLD)
                val t = tr("Voir l'explication", "See the explanation"); val lw = g.fontMetrics.stringWidth(t) + 40
                g.color = Color(33, 140, 77); g.fillRoundRect(retrait + 4, y + 2, lw, 26, 26, 26)
                g.color = Color(255, 217, 77)
                g.fill(Ellipse2D.Double(retrait + 14.0, y + 8.0, 11.0, 11.0)); g.fillRect(retrait + 17, y + 18, 5, 4)
                g.color = Color.WHITE; g.drawString(t, retrait + 32, y + 20)
                // Stored in list coordinates, where the click and cursor listeners test it.
                zoneExplication = Rectangle(retrait + 4, y + 2, lw, 26)
                y += 32
            }

            // Répliques, puis notes (indices et informations).
            for (p in e.paroles) y += bulle(g, p, y, w, true) + 6
            if (e.paroles.isNotEmpty()) y += 4
            g.font = police(13)
            for (n in e.notes) {
                // Notes starting with a hint prefix in the current language get a gold "!" badge;
                // others get a silver "i".
                val indice = n.startsWith(tr("Indice", "Hint")) || n.startsWith(tr("Je vous conseille", "I suggest"))
                g.color = if (indice) Teinte.or else Teinte.argent
                g.fill(Ellipse2D.Double(retrait + 4.0, y + 3.0, 12.0, 12.0))
                g.color = Color.WHITE; g.font = police(10, Font.BOLD); g.drawString(if (indice) "!" else "i", retrait + 8, y + 13)
                g.font = police(13); g.color = Teinte.doux
                // Wrapped 16 px narrower than the detail text to leave room for the badge,
                // matching the width used in hNotes.
                for (l in lignes(n, g.fontMetrics, wc - (retrait - x0) - 26)) { g.drawString(l, retrait + 22, y + g.fontMetrics.ascent); y += g.fontMetrics.height }
                y += 4
            }
            return h + 8
        }

        /** Avatar en médaillon : vous = silhouette dorée, lui = robot argenté. */
        private fun avatar(g: Graphics2D, joueur: Boolean, x: Int, y: Int) {
            // A 28 px medallion with a vertical gradient; the player's top colour is a fixed light
            // gold, the opponent's a brighter version of the accent.
            val c = if (joueur) Teinte.or else Teinte.argent
            g.paint = GradientPaint(0f, y.toFloat(), if (joueur) Color(255, 217, 115) else c.brighter(), 0f, y + 28f, c)
            g.fillOval(x, y, 28, 28)
            g.color = Color.WHITE
            if (joueur) {                                  // silhouette
                g.fillOval(x + 9, y + 5, 10, 10)
                g.fillArc(x + 5, y + 15, 18, 16, 0, 180)
            } else {                                       // robot
                g.fillRoundRect(x + 6, y + 8, 16, 12, 4, 4)
                g.color = c; g.fillRoundRect(x + 8, y + 10, 12, 8, 3, 3)
            }
            g.color = c; g.stroke = BasicStroke(1.5f); g.drawOval(x, y, 28, 28)
        }

        /**
         * Must stay identical to the text drawn in carte, because its width decides whether the
         * habit chip wraps.
         */
        private fun texteHabitude(hb: Pair<Boolean, Int>) = when {
            hb.first -> tr("✦ Nouvelle idée !", "✦ New idea!")
            hb.second >= 2 -> tr("↻ Votre coup habituel (${hb.second}e fois)", "↻ Your usual move (${ordinalEn(hb.second)} time)")
            else -> tr("↻ Votre coup habituel", "↻ Your usual move")
        }
        private fun largeurHabitude(g: Graphics2D, hb: Pair<Boolean, Int>): Int {
            g.font = police(12, Font.BOLD); return g.fontMetrics.stringWidth(texteHabitude(hb)) + 16
        }
        /**
         * Mirrors popularite's layout: 24 px icon plus 78 px bar = 102, then the percentage text +
         * 4, then the "· word" label, with the same 40/15/4 thresholds.
         */
        private fun largeurPopularite(g: Graphics2D, p: Int): Int {
            val mot = when { p >= 40 -> tr("coup très courant", "very common move"); p >= 15 -> tr("coup courant", "common move")
                p >= 4 -> tr("peu joué", "rarely played"); else -> tr("coup rare", "rare move") }
            g.font = police(12, Font.BOLD)
            val w = g.fontMetrics.stringWidth(
                if (p < 1) tr("moins de 1 % des joueurs", "less than 1 % of players") else tr("$p % des joueurs", "$p % of players")) + 4
            g.font = police(12)
            return 102 + w + g.fontMetrics.stringWidth("· $mot")
        }
        private fun popularite(g: Graphics2D, p: Int, x0: Int, y: Int): Int {
            val c = when { p >= 40 -> Color(51, 140, 102); p >= 15 -> Color(64, 128, 179)
                p >= 4 -> Color(191, 140, 26); else -> Color(153, 77, 191) }
            val mot = when { p >= 40 -> tr("coup très courant", "very common move"); p >= 15 -> tr("coup courant", "common move")
                p >= 4 -> tr("peu joué", "rarely played"); else -> tr("coup rare", "rare move") }
            var x = x0
            g.color = c                                    // petits groupes de joueurs
            g.fillOval(x, y + 5, 7, 7); g.fillOval(x + 5, y + 3, 8, 8); g.fillOval(x + 11, y + 5, 7, 7)
            x += 24
            g.color = Rendu.avecAlpha(c, 0.15); g.fillRoundRect(x, y + 6, 70, 7, 7, 7)
            // The fill is 70 px scaled by p clamped to 100, at least 4 px; p = 25 gives 70 * 25 /
            // 100 = 17 px in integer arithmetic.
            g.color = c; g.fillRoundRect(x, y + 6, maxOf(4, 70 * minOf(p, 100) / 100), 7, 7, 7)
            x += 78
            g.font = police(12, Font.BOLD)
            val t = if (p < 1) tr("moins de 1 % des joueurs", "less than 1 % of players")
                    else tr("$p % des joueurs", "$p % of players")
            g.drawString(t, x, y + 13); x += g.fontMetrics.stringWidth(t) + 4
            g.font = police(12); g.color = Teinte.doux
            g.drawString("· $mot", x, y + 13)
            // Returns the right edge, so the caller can place the habit chip 14 px further on.
            return x + g.fontMetrics.stringWidth("· $mot")
        }

        /**
         * A bubble is the player's when its text starts with the language's "Vous : "/"You: "
         * prefix, which is then removed. The width is the widest wrapped line, capped at w - 150,
         * plus 24 padding; the height is lines × font height + 14. lignes returns at least one
         * line, so maxOf always has an element.
         */
        private fun bulle(g: Graphics2D, texte: String, y: Int, w: Int, peindre: Boolean): Int {
            val joueur = texte.startsWith(tr("Vous : ", "You: "))
            val t = if (joueur) texte.removePrefix(tr("Vous : ", "You: ")) else texte
            g.font = if (joueur) police(14) else police(14, Font.ITALIC, "Serif")
            val fm = g.fontMetrics
            val maxW = w - 80 - 70
            val ls = lignes(t, fm, maxOf(80, maxW))
            val bw = minOf(maxW, ls.maxOf { fm.stringWidth(it) }) + 24
            val h = ls.size * fm.height + 14
            if (!peindre) return h
            // Player bubbles are right-aligned 40 px from the edge to leave room for the small
            // avatar; the others start at 92, after the quote mark drawn at 74.
            val x = if (joueur) w - 40 - bw else 92
            if (joueur) g.paint = GradientPaint(0f, y.toFloat(), Color(255, 237, 191), 0f, (y + h).toFloat(), Color(255, 224, 158))
            else g.color = Teinte.bulle
            g.fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), bw.toDouble(), h.toDouble(), 28.0, 28.0))
            g.color = Rendu.avecAlpha(if (joueur) Teinte.or else Teinte.argent, 0.3)
            g.draw(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), bw.toDouble(), h.toDouble(), 28.0, 28.0))
            if (!joueur) { // marque de citation en tête
                g.font = police(18, Font.BOLD, "Serif"); g.color = Teinte.argent; g.drawString("“", 74, y + 20)
            } else { // avatar doré discret à droite
                g.color = Teinte.or; g.fillOval(w - 34, y + 4, 20, 20)
                g.color = Color.WHITE; g.fillOval(w - 28, y + 8, 8, 8); g.fillArc(w - 31, y + 16, 14, 10, 0, 180)
            }
            g.font = if (joueur) police(14) else police(14, Font.ITALIC, "Serif"); g.color = Teinte.encre
            var yy = y + 7
            for (l in ls) { g.drawString(l, x + 12, yy + fm.ascent); yy += fm.height }
            return h
        }

    }

    companion object {
        /**
         * Turns on geometry and text antialiasing directly on the given Graphics and returns it
         * cast to Graphics2D.
         */
        fun lisse(g0: Graphics): Graphics2D {
            val g = g0 as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            return g
        }
        /**
         * Greedy wrap: the text is split into paragraphs on newlines, then into words on spaces. A
         * line is closed when adding the next word would exceed the width. A word wider than the
         * width stays alone on its line, unbroken, and an empty paragraph yields one empty line.
         */
        fun lignes(texte: String, fm: FontMetrics, largeur: Int): List<String> {
            val res = mutableListOf<String>()
            for (para in texte.split("\n")) {
                var l = ""
                for (mot in para.split(" ")) {
                    val essai = if (l.isEmpty()) mot else "$l $mot"
                    if (fm.stringWidth(essai) > largeur && l.isNotEmpty()) { res += l; l = mot } else l = essai
                }
                res += l
            }
            return res
        }
        /**
         * The point size goes through Echelle.p before the Font is built, so every text size in
         * the sheet passes through it.
         */
        fun police(taille: Int, style: Int = Font.PLAIN, famille: String = "SansSerif") =
            Font(famille, style, Echelle.p(taille))
    }
}
