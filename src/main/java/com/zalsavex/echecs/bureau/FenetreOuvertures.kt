/*
 * A modeless Swing dialog for opening practice, with a list page, a per-opening sheet page and a
 * session page as cards in one CardLayout. Picking a side and a line on the sheet builds an
 * Entrainement, which holds the moves, the turn and the score. Clicks on the inner board go to
 * jouer, which asks the session to judge the move and then schedules the opponent's reply on a
 * one-shot Timer. The generation counter ties each pending Timer to the session run that scheduled
 * it, so stale replies are dropped. The session is passed to MemoireOuvertures.garder when a line
 * ends, before another session starts, on going back to the sheet, and when the window is closed
 * by the user.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.CatalogueOuvertures
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.DAME
import com.zalsavex.echecs.Entrainement
import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.OuvertureEntrainement
import com.zalsavex.echecs.ReseauHumain
import com.zalsavex.echecs.ResultatEntrainement
import com.zalsavex.echecs.tr

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.GridLayout
import java.awt.Point
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.Line2D
import java.awt.geom.Path2D

import javax.swing.ButtonGroup
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ListCellRenderer
import javax.swing.Timer

import kotlin.random.Random

/**
 * Entraînement aux ouvertures : on choisit une ouverture et sa variante,
 * puis on la joue contre un joueur du niveau réglé. En cas d'erreur,
 * le bon coup s'affiche avec son idée.
 */
class FenetreOuvertures(
    parent: Window,
    private val reseau: () -> ReseauHumain?,
    private val elo: () -> Int,
    private val nomPerso: () -> String,
    /** Continue la partie contre le même personnage avec ces coups et ce camp. */
    private val continuer: (List<String>, Boolean) -> Unit,
) : JDialog(parent, tr("Entraînement aux ouvertures", "Opening training"), Dialog.ModalityType.MODELESS) {

    /**
     * The cards are named "liste", "fiche" and "seance". The "fiche" card stays at index 1 and is
     * rebuilt each time montrerFiche runs.
     */
    private val cartes = CardLayout()
    private val corps = JPanel(cartes)
    private val modeleListe = DefaultListModel<OuvertureEntrainement>()

    private val echiquier = Echiquier()
    private val message = JTextArea(3, 40).apply {
        isEditable = false; lineWrap = true; wrapStyleWord = true; isOpaque = false
        font = Font(Font.SANS_SERIF, Font.PLAIN, 16)
    }
    private val titreSeance = JLabel(" ").apply { font = font.deriveFont(Font.BOLD, 16f) }
    private val boutonsFin = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { isVisible = false }

    /**
     * This is null until commencer runs, and every handler that reads it returns early while it is
     * null.
     */
    private var seance: Entrainement? = null
    /** Coup à montrer après une erreur. */
    private var indice: Coup? = null
    /** Incrémenté à chaque changement de séance : une réponse de l'adversaire
     *  encore en attente est alors abandonnée. */
    private var generation = 0

    init {
        corps.add(pageListe(), "liste")
        // An empty placeholder holds index 1, so montrerFiche can remove(1) and insert the real
        // sheet in its place.
        corps.add(JPanel(), "fiche")
        corps.add(pageSeance(), "seance")
        contentPane = corps
        setSize(900, 720)
        setLocationRelativeTo(parent)
        addWindowListener(object : WindowAdapter() {
            // This saves when the user closes the window from its frame. A direct dispose() does
            // not fire windowClosing.
            override fun windowClosing(e: WindowEvent) = sauver()
        })
        defaultCloseOperation = DISPOSE_ON_CLOSE
    }

    private fun sauver() {
        // Does nothing when no session has been started.
        seance?.let { MemoireOuvertures.garder(it) }
    }

    // ------------------------------------------------------------------
    // Liste des ouvertures
    // ------------------------------------------------------------------

    private fun pageListe(): JComponent {
        // The model is filled once, at construction, in catalogue order.
        CatalogueOuvertures.toutes.forEach { modeleListe.addElement(it) }
        val liste = JList(modeleListe)
        liste.cellRenderer = ListCellRenderer { l, o, _, sel, _ ->
            val m = Entrainement.maitrise(o, MemoireOuvertures.texte)
            val ligne = JLabel(
                "<html><b style='font-size:14px'>${o.nom}</b><br>" +
                    "<small>${o.eco} · ${o.camp} · ${
                        tr("${o.lignes.size} variantes", "${o.lignes.size} lines")
                    }</small></html>"
            )
            val droite = JLabel("$m %")
            // The label also serves as a BorderLayout container, so the percentage sits at the
            // right edge of the same cell. isOpaque is needed for the selection background to be
            // painted.
            ligne.apply {
                layout = BorderLayout()
                droite.apply {
                    font = font.deriveFont(Font.BOLD, 14f)
                    // The thresholds are 80 and above in green, 1 to 79 in amber, and anything
                    // else in grey. For example, 45 gives amber and 0 gives grey.
                    foreground = when { m >= 80 -> Color(0x21, 0x99, 0x54)
                        m > 0 -> Color(0xCC, 0x8C, 0x0D); else -> Color.GRAY }
                }
                add(droite, BorderLayout.EAST)
                border = javax.swing.border.EmptyBorder(6, 10, 6, 10)
                isOpaque = true
                background = if (sel) l.selectionBackground else l.background
                foreground = if (sel) l.selectionForeground else l.foreground
            }
            ligne
        }
        liste.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Any click opens the sheet of the currently selected opening, and nothing happens
                // when the selection is null.
                if (e.clickCount >= 1) liste.selectedValue?.let { montrerFiche(it) }
            }
        })

        val p = JPanel(BorderLayout(6, 6)).apply { border = javax.swing.border.EmptyBorder(10, 10, 10, 10) }
        p.add(JLabel("<html><b style='font-size:16px'>" +
            tr("Choisissez une ouverture", "Choose an opening") + "</b></html>"), BorderLayout.NORTH)
        p.add(JScrollPane(liste), BorderLayout.CENTER)
        val bas = JPanel(BorderLayout())
        bas.add(JLabel("<html><small>" + tr(
            "Le pourcentage indique votre maîtrise : la part des coups de l'ouverture que vous avez trouvés du premier coup la dernière fois.",
            "The percentage shows your mastery: the share of the opening's moves you found first time last time."
        ) + "</small></html>"), BorderLayout.CENTER)
        val fermer = JButton(tr("Fermer", "Close")).apply { addActionListener { dispose() } }
        bas.add(fermer, BorderLayout.EAST)
        p.add(bas, BorderLayout.SOUTH)
        return p
    }

    /** Fiche d'une ouverture : histoire + choix du camp et de la variante à étudier. */
    fun montrerFiche(o: OuvertureEntrainement) {
        // The radio buttons start on the opening's own side, o.campBlancs.
        val blancs = JRadioButton(tr("Les blancs", "White"), o.campBlancs)
        val noirs = JRadioButton(tr("Les noirs", "Black"), !o.campBlancs)
        ButtonGroup().apply { add(blancs); add(noirs) }

        val histoire = "<html><div style='width:780px'>" +
            "<p><b>${o.resume}</b></p>" +
            o.histoire.joinToString("") { "<p>$it</p>" } + "</div></html>"

        val variantes = JPanel(GridLayout(0, 1, 4, 4))
        val tout = JButton(tr("S'entraîner sur toutes les variantes", "Train on all lines"))
            .apply { font = font.deriveFont(Font.BOLD) }
        // The index -1 means all lines. It reaches Entrainement and is tested as ligneChoisie >= 0
        // in demarrer.
        tout.addActionListener { commencer(o, blancs.isSelected, -1) }
        variantes.add(tout)
        o.lignes.forEachIndexed { i, l ->
            val coupsBlancs = l.coups.size / 2 + l.coups.size % 2
            val b = JButton("${l.nom}  (" + tr("$coupsBlancs coups", "$coupsBlancs moves") + ")")
            // blancs.isSelected is read when the button is clicked, so the side chosen after the
            // sheet is built is the one used.
            b.addActionListener { commencer(o, blancs.isSelected, i) }
            variantes.add(b)
        }

        val fiche = JPanel(BorderLayout(8, 8)).apply {
            border = javax.swing.border.EmptyBorder(10, 12, 10, 12)
        }
        fiche.add(JLabel("<html><b style='font-size:18px'>${o.nom}</b> &nbsp; " +
            "<small>${o.eco}</small></html>"), BorderLayout.NORTH)
        val centre = JPanel(BorderLayout(6, 10)).apply {
            border = javax.swing.border.EmptyBorder(6, 6, 6, 6)
        }
        centre.add(JPanel(BorderLayout()).apply {
            add(JLabel("<html><b>" + tr("Histoire et idées", "History and ideas")
                + "</b></html>"), BorderLayout.NORTH)
            add(JLabel(histoire), BorderLayout.CENTER)
        }, BorderLayout.NORTH)
        centre.add(JPanel(BorderLayout(4, 4)).apply {
            val haut = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                add(JLabel(tr("Je joue :", "I play:"))); add(blancs); add(noirs)
            }
            add(haut, BorderLayout.NORTH); add(variantes, BorderLayout.CENTER)
            add(JLabel("<html><div style='width:760px'><small>" + tr(
                "L'adversaire joue comme un joueur du niveau choisi dans « Nouvelle partie ». " +
                    "Trouvez les coups de l'ouverture ; en cas d'erreur, le bon coup vous est " +
                    "montré avec son idée, et cette variante reviendra plus souvent.",
                "The opponent plays like a player of the level chosen in \"New game\". " +
                    "Find the opening's moves; after a mistake, the right move is shown with its idea, " +
                    "and this line will come back more often."
            ) + "</small></div></html>"), BorderLayout.SOUTH)
        }, BorderLayout.CENTER)
        val scroll = JScrollPane(centre).apply {
            border = null; verticalScrollBar.unitIncrement = 20
        }
        fiche.add(scroll, BorderLayout.CENTER)
        fiche.add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(JButton(tr("← Toutes les ouvertures", "← All openings")).apply {
                // The repaint lets the list renderer recompute mastery percentages after a
                // session.
                addActionListener { cartes.show(corps, "liste"); repaint() }
            })
        }, BorderLayout.SOUTH)

        // This replaces the old sheet at index 1 under the same card name, so show("fiche") finds
        // the new one.
        corps.remove(1)
        corps.add(fiche, "fiche", 1)
        cartes.show(corps, "fiche")
        // The container's children changed, so the layout must be revalidated before the new card
        // displays correctly.
        corps.revalidate()
    }

    // ------------------------------------------------------------------
    // Séance
    // ------------------------------------------------------------------

    private fun pageSeance(): JComponent {
        val p = JPanel(BorderLayout(8, 8)).apply { border = javax.swing.border.EmptyBorder(8, 10, 8, 10) }
        p.add(titreSeance, BorderLayout.NORTH)
        p.add(echiquier, BorderLayout.CENTER)
        val bas = JPanel(BorderLayout(4, 4))
        bas.add(message, BorderLayout.CENTER)
        val ligne = JPanel(BorderLayout())
        ligne.add(boutonsFin, BorderLayout.WEST)
        ligne.add(JButton(tr("← Retour à la fiche", "← Back to the sheet")).apply {
            addActionListener {
                // Saving comes first. Then generation++ drops any opponent reply still waiting. If
                // there is no session, no sheet is shown and the card stays put.
                sauver(); generation++
                seance?.ouverture?.let { montrerFiche(it) }
            }
        }, BorderLayout.EAST)
        bas.add(ligne, BorderLayout.SOUTH)
        p.add(bas, BorderLayout.SOUTH)
        return p
    }

    fun commencer(o: OuvertureEntrainement, blanc: Boolean, ligne: Int) {
        // The previous session, if any, is handed to memory before it is replaced.
        sauver()
        // reseau() and elo() are read only here, so a level change made later affects the next
        // session only.
        seance = Entrainement(o, blanc, reseau(), elo(),
            MemoireOuvertures.texte, Random.Default, ligne)
        Usage.compte("ouvertures:seance:${o.id}")
        demarrer()
        // The card switches after demarrer, which may already have scheduled the opponent's first
        // move.
        cartes.show(corps, "seance")
    }

    private fun demarrer() {
        val e = seance ?: return
        // Bumping this invalidates timers left over from the previous session or from an earlier
        // run of this one after Recommencer.
        generation++
        indice = null
        boutonsFin.isVisible = false
        titreSeance.text = e.ouverture.nom +
            (if (e.ligneChoisie >= 0) " — ${e.ouverture.lignes[e.ligneChoisie].nom}" else "") +
            "  ·  " + (if (e.joueurBlanc) tr("vous avez les blancs", "you play White")
            else tr("vous avez les noirs", "you play Black"))
        echiquier.selection = -1; echiquier.repaint()
        message.text = if (e.aMoi())
            tr("À vous : jouez le premier coup de l'ouverture.", "Your move: play the opening's first move.")
        else tr("L'adversaire commence…", "The opponent starts…")
        // When the opponent moves first, its reply is scheduled right away.
        if (!e.aMoi()) tourAdversaire()
    }

    /** Réponse de l'adversaire, après un court délai. */
    private fun tourAdversaire() {
        // The generation value is captured now, so the Timer can tell whether the session changed
        // during the 800 ms wait.
        val g = generation
        // A Swing Timer fires on the event dispatch thread, so the callback can touch components
        // directly. isRepeats = false makes it fire once.
        Timer(800) {
            if (g != generation) return@Timer
            val e = seance ?: return@Timer
            // The position before the move is kept so that Notation.parle can describe the move
            // from the position it was played in.
            val avant = e.position
            val c = e.jouerAdversaire()
            echiquier.dernier = c; echiquier.repaint()
            // Either no reply or a finished line ends the session here.
            if (c == null || e.termine()) { fin(); return@Timer }
            val nom = tr("L'adversaire : ", "Opponent: ")
            // L'idée de la ligne si elle existe, sinon le coup dit en toutes lettres.
            val idee = e.ideeDernierCoup() ?: Notation.parle(avant, c, true)
                .let { s -> s.replaceFirstChar { it.uppercase() } + "." }
            message.text = nom + idee + " " + tr("À vous.", "Your move.")
        }.apply { isRepeats = false }.start()
    }

    /** Appelé par l'échiquier quand vous tentez un coup. */
    fun jouer(c: Coup) {
        val e = seance ?: return
        // Moves are ignored while the opponent's reply is pending (not the player's turn) or after
        // the line is over.
        if (!e.aMoi() || e.termine()) return
        when (e.jouerJoueur(c)) {
            ResultatEntrainement.BON -> {
                indice = null; echiquier.dernier = c
                message.text = tr("Bien joué ! ", "Well played! ") + (e.ideeDernierCoup() ?: "")
                tourAdversaire()
            }
            ResultatEntrainement.ERREUR -> {
                // The expected move is stored in indice, which paintComponent draws as an arrow.
                // The turn stays with the player.
                val attendu = e.coupAttendu()
                indice = attendu
                // The replace collapses the double space left when there is no idea. For example,
                // "move. " + "" + " Play it." becomes "move. Play it.".
                message.text = (tr("Pas tout à fait : la flèche montre le coup de l'ouverture. ",
                    "Not quite: the arrow shows the opening's move. ") +
                    (attendu?.let { e.ideeDe(it) } ?: "") +
                    " " + tr("Jouez-le.", "Play it.")).replace("  ", " ")
            }
            ResultatEntrainement.FIN -> {
                // This move completes the line, so no opponent reply is scheduled and fin runs
                // directly.
                indice = null; echiquier.dernier = c
                message.text = tr("Bien joué ! ", "Well played! ") + (e.ideeDernierCoup() ?: "")
                fin()
            }
        }
        // Redrawing shows the new last-move highlight or the hint arrow.
        echiquier.repaint()
    }

    /** Fin de la variante : bilan, puis boutons pour recommencer ou continuer la partie. */
    private fun fin() {
        val e = seance ?: return
        MemoireOuvertures.garder(e)
        Usage.compte("ouvertures:fin")
        // French makes the word plural only above 1, so 0 gives "0 bon coup". English uses != 1,
        // so 0 gives "0 good moves".
        val bilan = tr(
            "Variante terminée : ${e.bons} bon${if (e.bons > 1) "s" else ""} coup" +
                "${if (e.bons > 1) "s" else ""}, ${e.fautes} erreur${if (e.fautes > 1) "s" else ""}. " +
                "Maîtrise : ${e.maitrise()} %.",
            "Line finished: ${e.bons} good move${if (e.bons != 1) "s" else ""}, ${e.fautes} mistake" +
                "${if (e.fautes != 1) "s" else ""}. Mastery: ${e.maitrise()}%."
        )
        // The summary goes on a new line under the current message. A blank message yields the
        // summary alone.
        message.text = (message.text.takeIf { it.isNotBlank() }?.let { "$it\n" } ?: "") + bilan
        // fin can run again after Recommencer, so old buttons are removed to keep them from piling
        // up.
        boutonsFin.removeAll()
        boutonsFin.add(JButton(tr("Recommencer", "Start again")).apply {
            // recommencer resets the session itself. demarrer then bumps generation and redraws
            // from the start.
            addActionListener { e.recommencer(); echiquier.dernier = null; demarrer() }
        })
        boutonsFin.add(JButton(tr(
            "Continuer la partie contre ${nomPerso()}",
            "Continue the game against ${nomPerso()}"
        )).apply {
            font = font.deriveFont(Font.BOLD)
            // sauver is called explicitly because dispose() does not trigger windowClosing. The
            // played moves in UCI and the player's side are passed on.
            addActionListener {
                Usage.compte("ouvertures:continuer_partie")
                // On passe les coups joués et le camp : la partie continue là où en était l'ouverture.
                sauver(); dispose(); continuer(e.uci(), e.joueurBlanc)
            }
        })
        boutonsFin.isVisible = true
        boutonsFin.revalidate()
    }

    // ------------------------------------------------------------------
    // Échiquier
    // ------------------------------------------------------------------

    inner class Echiquier : JComponent() {
        /**
         * -1 means no square is selected. Otherwise it is a square index from 0 to 63.
         */
        var selection = -1
        var dernier: Coup? = null

        init {
            preferredSize = Dimension(480, 480)
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(ev: MouseEvent) = cliquer(caseSous(ev.x, ev.y))
            })
        }

        /**
         * The board is drawn from Black's side when the player has Black, and unflipped when there
         * is no session.
         */
        private val retourne get() = seance?.let { !it.joueurBlanc } ?: false

        /**
         * The result is the square size followed by the left and top offsets that centre the
         * board. For example, a 500×400 component gives c = (400−8)/8 = 49, ox = (500−392)/2 = 54
         * and oy = (400−392)/2 = 4.
         */
        private fun geo(): Triple<Int, Int, Int> {
            val c = (minOf(width, height) - 8) / 8
            return Triple(c, (width - 8 * c) / 2, (height - 8 * c) / 2)
        }

        /**
         * Index 0 lands bottom-left when unflipped (col 0, lig 7) and top-right when flipped (col
         * 7, lig 0).
         */
        fun coin(c: Int): Point {
            val (cc, ox, oy) = geo()
            val col = if (retourne) 7 - c % 8 else c % 8
            val lig = if (retourne) c / 8 else 7 - c / 8
            return Point(ox + col * cc, oy + lig * cc)
        }

        fun caseSous(x: Int, y: Int): Int {
            val (cc, ox, oy) = geo()
            // The square size is 0 or less when the component is under 16 pixels, which would make
            // floorDiv divide by zero.
            if (cc <= 0) return -1
            // floorDiv rounds toward minus infinity. A click 5 px left of the board gives
            // floorDiv(−5, 49) = −1, which is rejected, whereas truncation would give column 0.
            val col = Math.floorDiv(x - ox, cc)
            val lig = Math.floorDiv(y - oy, cc)
            if (col !in 0..7 || lig !in 0..7) return -1
            // This is the exact inverse of coin, including the flip.
            return if (retourne) lig * 8 + (7 - col) else (7 - lig) * 8 + col
        }

        fun cliquer(c: Int) {
            val e = seance ?: return
            if (c < 0 || !e.aMoi()) return
            val pos = e.position
            // Piece codes are signed, with positive values for White and 0 for an empty square. A
            // piece is "mine" when its sign matches the player's side.
            val mienne = pos.cases[c].let { it != 0 && (it > 0) == e.joueurBlanc }
            // A click on an empty or enemy square while a piece is selected is treated as a move
            // attempt.
            if (selection >= 0 && !mienne) {
                // If no legal move matches, nothing is played and the selection is simply cleared.
                val tentes = e.legaux().filter { it.de == selection && it.vers == c }
                selection = -1; repaint()
                // Plusieurs coups pour la même case (promotions) : on préfère la promotion en dame.
                val coup = tentes.firstOrNull { it.promotion == DAME } ?: tentes.firstOrNull()
                coup?.let { this@FenetreOuvertures.jouer(it) }
                return
            }
            // Clicking an own piece selects it, and clicking another own piece switches to it.
            // Clicking the same piece again, or any other square with nothing selected, clears the
            // selection.
            selection = if (mienne && selection != c) c else -1
            repaint()
        }

        override fun paintComponent(g0: Graphics) {
            val g = FeuillePartie.lisse(g0)
            val e = seance ?: return
            val (c, _) = geo()
            // The square contents are read once for both drawing passes.
            val cases = e.cases()
            for (i in 0 until 64) {
                val p = coin(i)
                // Parity picks the colour, so index 0 gives (0 + 0) % 2 = 0, a dark square.
                g.color = if ((i % 8 + i / 8) % 2 == 1) Color(238, 218, 182) else Color(176, 128, 88)
                g.fillRect(p.x, p.y, c, c)
                // A translucent overlay marks both the origin and destination of the last move.
                if (dernier != null && (i == dernier!!.de || i == dernier!!.vers)) {
                    g.color = Color(215, 200, 60, 120); g.fillRect(p.x, p.y, c, c)
                }
                if (i == selection) {
                    g.color = Color(40, 170, 80, 150); g.fillRect(p.x, p.y, c, c)
                }
            }
            // Pieces are drawn in a second pass so that no highlight covers them.
            for (i in 0 until 64) {
                if (cases[i] != 0) {
                    val p = coin(i)
                    Pieces.dessiner(g, cases[i], p.x, p.y, c, false)
                }
            }
            // Flèche du coup attendu après une erreur.
            indice?.let { f ->
                val a0 = coin(f.de); val b0 = coin(f.vers)
                // These are the centres of the origin and destination squares.
                val ax = a0.x + c / 2.0; val ay = a0.y + c / 2.0
                val bx = b0.x + c / 2.0; val by = b0.y + c / 2.0
                // The length is floored at 1 to avoid dividing by zero if origin and destination
                // coincide.
                val longueur = maxOf(1.0, Math.hypot(bx - ax, by - ay))
                // This gives the unit direction from origin to destination.
                val ux = (bx - ax) / longueur; val uy = (by - ay) / longueur
                val tete = c * 0.38
                g.color = Color(26, 166, 77, 210)
                g.stroke = BasicStroke((c / 7f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                // The shaft stops 0.8 head-lengths before the tip, so the round cap stays hidden
                // under the triangle.
                g.draw(Line2D.Double(ax, ay,
                    bx - ux * tete * 0.8, by - uy * tete * 0.8))
                val tri = Path2D.Double().apply {
                    moveTo(bx, by)
                    // Each base corner steps back one head length along the direction and 0.6 of
                    // it along the perpendicular (−uy, ux). For example, c = 60 gives tete = 22.8
                    // and a half-width of 13.68.
                    lineTo(bx - ux * tete - uy * tete * 0.6, by - uy * tete + ux * tete * 0.6)
                    lineTo(bx - ux * tete + uy * tete * 0.6, by - uy * tete - ux * tete * 0.6)
                    closePath()
                }
                g.fill(tri)
            }
        }
    }
}
