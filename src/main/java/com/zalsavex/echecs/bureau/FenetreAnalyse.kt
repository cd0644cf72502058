/*
 * A modeless dialog that shows a game analysis as it runs and once it is done: progress, a
 * player/opponent summary, an evaluation curve, a small board for the selected move, and a move
 * list with explanations. A 400 ms Swing timer calls rafraichir, which re-reads the shared
 * AnalysePartie and TravailAnalyse state, updates every panel and, the first time the analysis is
 * finished, jumps to its turning point. Buttons, arrow keys, list clicks and curve clicks all move
 * the selection through choisir, which clamps the index, syncs the list and repaints. The
 * reprendre callback receives the selected index, and approfondir hands one move back to the
 * worker and refreshes when it calls back.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.AnalysePartie
import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.tr
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.event.MouseAdapter
import javax.swing.AbstractAction
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/** Fenêtre d'analyse : courbe de la partie, coup courant sur un mini-échiquier
 *  et explications. Mise à jour régulière pendant que l'analyse avance. */
class FenetreAnalyse(
    parent: Window,
    val travail: TravailAnalyse,
    private val reprendre: (Int) -> Unit
) : JDialog(parent, tr("Analyse de la partie", "Game analysis"), Dialog.ModalityType.MODELESS) {

    internal val analyse: AnalysePartie = travail.analyse
    /**
     * Index of the selected move. Only choisir writes it, clamping it to 0..total-1; it stays at 0
     * when the analysis has no moves.
     */
    var choisi = 0
        private set

    /**
     * Range 0..100, but its painted string is overwritten with "done / total" counts instead of
     * the default percentage.
     */
    private val progres = JProgressBar(0, 100).apply { isStringPainted = true }
    private val texteProgres = JLabel(" ")
    private val panneauProgres = JPanel(BorderLayout(4, 2)).apply {
        add(texteProgres, BorderLayout.NORTH); add(progres, BorderLayout.CENTER)
    }
    private val bilan = JLabel(" ")
    private val courbe = Courbe()
    private val echiquier = MiniEchiquier()
    private val titreCoup = JLabel(" ").apply { font = font.deriveFont(Font.BOLD, 15f) }
    private val explication = JTextArea(4, 30).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
        font = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 15)
    }
    private val profondeur = JLabel(" ").apply { font = font.deriveFont(11f) }
    private val approfondir = JButton(tr("Approfondir ce coup", "Look deeper at this move"))
    private val modeleListe = DefaultListModel<Int>()
    private val liste = JList(modeleListe)
    /**
     * Fires on the event thread, so rafraichir can touch components directly; it starts at the end
     * of init and stops in dispose.
     */
    private val minuteur = Timer(400) { rafraichir() }
    /**
     * Guards the automatic jump to the turning point so it happens once, and later refreshes do
     * not override the user's own choice.
     */
    private var placeAuDepart = false

    init {
        contentPane = JPanel(BorderLayout(8, 8)).apply {
            border = EmptyBorder(4, 6, 8, 6)
            val haut = JPanel(BorderLayout(4, 4)).apply {
                border = EmptyBorder(8, 10, 4, 10)
                add(panneauProgres, BorderLayout.NORTH)
                add(bilan, BorderLayout.CENTER)
                add(courbe, BorderLayout.SOUTH)
            }
            add(haut, BorderLayout.NORTH)

            // Navigation coup par coup.
            val nav = JPanel(FlowLayout(FlowLayout.CENTER, 4, 0)).apply {
                // One variable is reused for the four navigation buttons; each is added before it
                // is replaced.
                var b = JButton("⏮").apply { toolTipText = tr("Début", "Start"); addActionListener { choisir(0) } }
                add(b)
                b = JButton("◀").apply {
                    toolTipText = tr("Coup précédent (←)", "Previous move (←)")
                    addActionListener { choisir(choisi - 1) }
                }
                add(b)
                b = JButton("▶").apply {
                    toolTipText = tr("Coup suivant (→)", "Next move (→)")
                    addActionListener { choisir(choisi + 1) }
                }
                add(b)
                // With an empty analysis this asks for index -1, which choisir ignores because it
                // returns early when total is 0.
                b = JButton("⏭").apply { toolTipText = tr("Fin", "End"); addActionListener { choisir(analyse.total - 1) } }
                add(b)
                add(JButton(tr("Moment clé", "Key moment")).apply {
                    addActionListener { momentSuivant() }
                })
            }
            val boutons = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                add(JButton(tr("Reprendre ici", "Resume from here")).apply {
                    font = font.deriveFont(Font.BOLD)
                    toolTipText = tr(
                        "La partie repart juste avant ce coup, contre l'ordinateur, pour essayer autre chose. " +
                                "Le bouton « Revenir à l'analyse » vous ramène ici.",
                        "The game restarts just before this move, against the computer, to try something else. " +
                                "The \"Back to the analysis\" button brings you back here."
                    )
                    // Passes the index of the selected move; the tooltip above says play restarts
                    // just before it.
                    addActionListener { reprendre(choisi) }
                })
                add(approfondir)
                // The button is disabled and relabelled until the worker calls back; rafraichir
                // then runs majCoup, which decides from the move and travail.approfondissement
                // whether to enable it again.
                approfondir.addActionListener {
                    Usage.compte("analyse:approfondir")
                    approfondir.isEnabled = false
                    approfondir.text = tr("Calcul…", "Computing…")
                    travail.approfondir(choisi) {
                        approfondir.text = tr("Approfondir ce coup", "Look deeper at this move")
                        rafraichir()
                    }
                }
            }

            // Panneau de droite : explication + liste des coups.
            liste.cellRenderer = ListCellRenderer { list, v, _, sel, _ ->
                val i = v as Int
                val c = analyse.coup(i)
                // Move number plus "." when White is to move and "…" when Black is, e.g. "12."
                // then "12…".
                val num = "${analyse.positions[i].numero}" + if (analyse.positions[i].traitAuxBlancs) "." else "…"
                // Uses the analysed move's SAN when it exists, otherwise computes it from the
                // position and the played move.
                val san = c?.san ?: Notation.san(analyse.positions[i], analyse.coups[i])
                val icone = c?.let { Qualites.icone(it.rang) } ?: ""
                val marque = if (icone.isNotEmpty()) {
                    // Masking with 0xffffff drops the alpha byte and padStart restores leading
                    // zeros, e.g. pure green 0x00ff00 gives "ff00", padded to "00ff00".
                    val col = "#" + Integer.toHexString(Qualites.couleur(c!!.rang).rgb and 0xffffff).padStart(6, '0')
                    "<span style='color:$col'><b>$icone</b></span>"
                } else ""
                // Moves not yet analysed get a small trailing ellipsis instead of a quality mark.
                JLabel(
                    "<html>$num <b>$san</b> $marque" +
                            (if (c == null) " <small>…</small>" else "") + "</html>"
                ).apply {
                    border = EmptyBorder(2, 6, 2, 6)
                    isOpaque = true
                    background = if (sel) list.selectionBackground else list.background
                    foreground = if (sel) list.selectionForeground else list.foreground
                }
            }
            liste.addListSelectionListener {
                // Ignores intermediate drag events and the selection changes that choisir makes
                // itself, which already equal choisi, so selecting from code does not loop back.
                if (!it.valueIsAdjusting && liste.selectedIndex >= 0 && liste.selectedIndex != choisi)
                    choisir(liste.selectedIndex)
            }
            // The model is filled once with 0..total-1, so the list length is fixed when the
            // dialog opens.
            for (i in 0 until analyse.total) modeleListe.addElement(i)

            val droite = JPanel(BorderLayout(6, 6)).apply {
                add(JPanel(BorderLayout(4, 4)).apply {
                    add(titreCoup, BorderLayout.NORTH)
                    add(explication, BorderLayout.CENTER)
                    add(profondeur, BorderLayout.SOUTH)
                }, BorderLayout.NORTH)
                add(JScrollPane(liste).apply { preferredSize = Dimension(220, 200) }, BorderLayout.CENTER)
                add(boutons, BorderLayout.SOUTH)
            }

            val gauche = JPanel(BorderLayout(4, 4)).apply {
                add(echiquier, BorderLayout.CENTER)
                add(nav, BorderLayout.SOUTH)
            }

            val centre = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, gauche, droite).apply {
                // The left side, board and navigation, gets 55 % of any extra width.
                resizeWeight = 0.55
                border = null
            }
            add(centre, BorderLayout.CENTER)
            val bas = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                add(JButton(tr("Fermer", "Close")).apply { addActionListener { dispose() } })
            }
            add(bas, BorderLayout.SOUTH)
        }
        // Raccourcis clavier.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).let { im ->
            val am = rootPane.actionMap
            // Binds a key with no modifier in the WHEN_IN_FOCUSED_WINDOW map, so it works
            // whichever child has focus; nom is only the key that links the input map to the
            // action map.
            fun lier(k: Int, nom: String, f: () -> Unit) {
                im.put(KeyStroke.getKeyStroke(k, 0), nom)
                am.put(nom, object : AbstractAction() {
                    override fun actionPerformed(e: ActionEvent) = f()
                })
            }
            lier(KeyEvent.VK_LEFT, "prec") { choisir(choisi - 1) }
            lier(KeyEvent.VK_RIGHT, "suiv") { choisir(choisi + 1) }
            lier(KeyEvent.VK_HOME, "debut") { choisir(0) }
            lier(KeyEvent.VK_END, "fin") { choisir(analyse.total - 1) }
            lier(KeyEvent.VK_ESCAPE, "fermer") { dispose() }
        }
        defaultCloseOperation = DISPOSE_ON_CLOSE
        setSize(980, 760)
        setLocationRelativeTo(parent)
        // The timer is started and a first refresh runs immediately, so the dialog does not stay
        // blank for the first 400 ms.
        minuteur.start()
        rafraichir()
    }

    /**
     * Close button, Escape and the window's close box all end here (DISPOSE_ON_CLOSE calls
     * dispose), so the timer always stops with the dialog.
     */
    override fun dispose() {
        minuteur.stop()
        super.dispose()
    }

    /**
     * Clamps out-of-range requests instead of rejecting them: with 10 moves, 12 becomes 9 and -1
     * becomes 0, so the arrows simply stop at the ends.
     */
    fun choisir(i: Int) {
        if (analyse.total == 0) return
        choisi = i.coerceIn(0, analyse.total - 1)
        // The list is touched only when it differs, which keeps its selection listener from
        // calling choisir again.
        if (liste.selectedIndex != choisi) {
            liste.selectedIndex = choisi
            liste.ensureIndexIsVisible(choisi)
        }
        majCoup()
        courbe.repaint()
        echiquier.repaint()
    }

    /**
     * Cycles through the key moments: with moments [3, 8, 15] and choisi 8 it goes to 15, and from
     * 15 it wraps to the first entry, 3.
     */
    private fun momentSuivant() {
        val m = analyse.momentsCles(5)
        if (m.isEmpty()) return
        choisir(m.firstOrNull { it > choisi } ?: m.first())
    }

    /**
     * Called by the timer, at startup and after deepening; it rebuilds progress, summary, list,
     * curve and move details from the current analysis state.
     */
    private fun rafraichir() {
        val fini = analyse.termine()
        val tot = analyse.aApprofondirTotal()
        // The progress panel shows during the first pass, and afterwards only while the worker is
        // still deepening a non-empty set of key moments.
        panneauProgres.isVisible = !fini || (travail.enCours && tot > 0)
        if (!fini) {
            progres.value = analyse.pourcentage()
            progres.string = "${analyse.faits} / ${analyse.total}"
            texteProgres.text = tr(
                "Relecture de la partie, coup par coup… Vous pouvez déjà regarder les premiers coups.",
                "Replaying the game, move by move… You can already look at the first moves."
            )
        } else if (travail.enCours && tot > 0) {
            // maxOf guards against division by zero; e.g. 3 deepened out of 8 gives 37 %.
            progres.value = analyse.approfondis * 100 / maxOf(1, tot)
            progres.string = "${analyse.approfondis} / $tot"
            texteProgres.text = tr("Vérification plus profonde des moments clés…", "Checking the key moments more deeply…")
        }
        // Bilan du joueur et de l'adversaire.
        val j = analyse.joueurBlanc
        bilan.text = "<html><div style='width:900px'><b style='font-size:15px'>" +
                tr("Vous : ${analyse.precision(j)} % de précision",
                    "You: ${analyse.precision(j)}% accuracy") +
                "</b> &nbsp; · &nbsp; " +
                tr("Adversaire : ${analyse.precision(!j)} %",
                    "Opponent: ${analyse.precision(!j)}%") +
                " &nbsp; · &nbsp; " + tr(
                    "${analyse.compteRang(j, 4)} gaffe(s), ${analyse.compteRang(j, 3)} erreur(s), " +
                            "${analyse.compteRang(j, 2)} imprécision(s)",
                    "${analyse.compteRang(j, 4)} blunder(s), ${analyse.compteRang(j, 3)} mistake(s), " +
                            "${analyse.compteRang(j, 2)} inaccuracy(ies)"
                ) +
                (if (fini) "<br>${analyse.resume()}" else "") +
                "</div></html>"
        // Once the first complete refresh is seen, the board jumps to the turning point, else the
        // first key moment, else move 0.
        if (fini && !placeAuDepart) {
            placeAuDepart = true
            choisir(analyse.tournant() ?: analyse.momentsCles(5).firstOrNull() ?: 0)
        }
        liste.repaint()
        courbe.repaint()
        majCoup()
        // When nothing is running and the analysis is finished, the timer is slowed to 2 s rather
        // than stopped.
        if (!travail.enCours && fini) minuteur.delay = 2000
    }

    /**
     * Fills the title, explanation and depth for choisi, or a placeholder when that move is not
     * analysed yet.
     */
    private fun majCoup() {
        val c = analyse.coup(choisi)
        // Deepening is offered only for an analysed move and only while no other deepening is
        // running.
        approfondir.isEnabled = c != null && !travail.approfondissement
        if (c == null) {
            titreCoup.text = tr(
                "Coup ${analyse.positions[choisi].numero}",
                "Move ${analyse.positions[choisi].numero}"
            )
            explication.text = tr("Ce coup n'est pas encore analysé…", "This move has not been analysed yet…")
            profondeur.text = " "
            return
        }
        titreCoup.text = tr(
            "Coup ${c.numero}${if (c.blancs) "" else "…"} · " +
                    (if (c.duJoueur) "vous" else "adversaire") + " · ${c.nomQualite}",
            "Move ${c.numero}${if (c.blancs) "" else "…"} · " +
                    (if (c.duJoueur) "you" else "opponent") + " · ${c.nomQualite}"
        )
        titreCoup.foreground = Qualites.couleur(c.rang)
        // The evaluation text is appended in parentheses after the explanation.
        explication.text = c.explication() + "  (${c.evaluationTexte()})"
        profondeur.text = tr(
            "Analysé à ${c.profondeur} demi-coups de profondeur.",
            "Analysed ${c.profondeur} half-moves deep."
        )
    }

    /* ===================== Courbe de la partie ===================== */

    inner class Courbe : JComponent() {
        /**
         * The curve has total+1 points, one per position; the band between points i and i+1 stands
         * for move i.
         */
        init {
            preferredSize = Dimension(600, 110)
            toolTipText = tr(
                "Courbe de la partie : en haut les blancs mènent, en bas les noirs. " +
                        "Cliquez pour choisir un coup.",
                "Game curve: White leads at the top, Black at the bottom. Click to pick a move."
            )
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    if (analyse.total <= 0) return
                    // Maps the click to a fraction of the width inside the 8 px margins, then to a
                    // move: width 616, click at x 200 with 40 moves gives 0.32 × 40 − 0.5 = 12.3,
                    // rounded to 12, the band holding that point.
                    val x = (e.x - 8.0) / (width - 16.0).coerceAtLeast(1.0)
                    choisir(Math.round(x * analyse.total - 0.5).toInt())
                }
            })
        }

        /**
         * Converts a curve index to pixels inside 8 px margins; maxOf(1) avoids dividing by zero
         * when there are no moves.
         */
        private fun x(i: Double): Double = 8 + (i / maxOf(1, analyse.total)) * (width - 16)

        override fun paintComponent(g0: java.awt.Graphics) {
            val g = FeuillePartie.lisse(g0)
            val h = height
            val m = h / 2.0
            g.color = java.awt.Color(245, 245, 248)
            g.fillRect(0, 0, width, h)
            g.color = java.awt.Color(220, 220, 226)
            g.drawLine(8, m.toInt(), width - 8, m.toInt())
            // Courbe.
            val p = Path2D.Double()
            var premier = true
            // Indices run to total inclusive; points whose value is not available yet are skipped,
            // so the line joins the surrounding known points.
            for (i in 0..analyse.total) {
                val c = analyse.courbe(i) ?: continue
                val px = x(i.toDouble())
                // A value of 1 lands 6 px below the top, 0 on the middle line and -1 6 px above
                // the bottom.
                val py = m - c * (m - 6)
                if (premier) p.moveTo(px, py) else p.lineTo(px, py)
                premier = false
            }
            g.color = java.awt.Color(60, 60, 70)
            g.stroke = BasicStroke(2f)
            g.draw(p)
            // Marques des moments clés.
            for (i in analyse.momentsCles(5)) {
                val c = analyse.coup(i) ?: continue
                // The dot goes on point i+1, the position after key move i, in that move's quality
                // colour.
                val v = analyse.courbe(i + 1) ?: continue
                g.color = Qualites.couleur(c.rang)
                g.fill(Ellipse2D.Double(x(i + 1.0) - 5, m - v * (m - 6) - 5, 10.0, 10.0))
            }
            // Coup sélectionné.
            g.color = java.awt.Color(30, 110, 255, 140)
            g.stroke = BasicStroke(2f)
            // The selection line sits in the middle of the selected move's band, between its two
            // points.
            val sx = x(choisi + 0.5).toInt()
            g.drawLine(sx, 2, sx, h - 2)
        }
    }

    /* ===================== Mini-échiquier ===================== */

    private inner class MiniEchiquier : JComponent() {
        init {
            preferredSize = Dimension(440, 440)
        }

        override fun paintComponent(g0: java.awt.Graphics) {
            val g = FeuillePartie.lisse(g0)
            // The board is a square sized to the smaller side, centred: a 440×500 component gives
            // side 432, squares of 54 px, offsets 4 and 34.
            val cote = minOf(width, height) - 8
            val t = cote / 8
            val ox = (width - t * 8) / 2
            val oy = (height - t * 8) / 2
            // The board is shown from Black's side when the player has Black.
            val ret = !analyse.joueurBlanc
            val cases = analyse.cases(choisi)
            for (c in 0..63) {
                val p = coin(ret, ox, t, oy, c)
                // Colour follows the parity of column plus row, so square 0 gets the darker
                // colour.
                g.color = if ((c % 8 + c / 8) % 2 == 1)
                    java.awt.Color(238, 218, 182) else java.awt.Color(176, 128, 88)
                g.fillRect(p.x, p.y, t, t)
            }
            val ca = analyse.coup(choisi)
            // getOrNull gives no highlight or arrow when no played move exists at this index.
            val joue = analyse.coups.getOrNull(choisi)
            // Cases de départ et d'arrivée du coup.
            joue?.let { c ->
                for (s in listOf(c.de, c.vers)) {
                    val p = coin(ret, ox, t, oy, s)
                    g.color = java.awt.Color(215, 200, 60, 110)
                    g.fillRect(p.x, p.y, t, t)
                }
            }
            // Pieces are drawn after the square highlights and before the arrows, so highlights
            // sit under pieces and arrows on top.
            for (c in 0..63) {
                if (cases[c] != 0) {
                    val p = coin(ret, ox, t, oy, c)
                    Pieces.dessiner(g, cases[c], p.x, p.y, t, false)
                }
            }
            // Flèche du coup joué.
            joue?.let { c ->
                val couleur = ca?.let { x -> Qualites.couleur(x.rang) } ?: java.awt.Color(120, 120, 130)
                fleche(g, ox, t, oy, ret, c.de, c.vers, couleur)
            }
            // Flèche du meilleur coup s'il différait.
            if (ca != null && ca.estLeMeilleur.not()) {
                val m = ca.bilan.meilleur
                fleche(g, ox, t, oy, ret, m.de, m.vers, java.awt.Color(26, 166, 77))
            }
        }

        /**
         * Square c has column c % 8 and row c / 8, counted from the bottom; unflipped, c = 0 lands
         * bottom-left (col 0, row 7 on screen), flipped it lands top-right (col 7, row 0).
         */
        private fun coin(ret: Boolean, ox: Int, t: Int, oy: Int, c: Int): Point {
            val col = if (ret) 7 - (c % 8) else c % 8
            val lig = if (ret) c / 8 else 7 - (c / 8)
            return Point(ox + col * t, oy + lig * t)
        }

        /**
         * Draws from square centre to square centre; the shaft stops 0.8 of the head length short
         * so its round cap stays hidden under the triangular head.
         */
        private fun fleche(
            g: Graphics2D, ox: Int, t: Int, oy: Int, ret: Boolean,
            de: Int, vers: Int, couleur: java.awt.Color
        ) {
            val a = coin(ret, ox, t, oy, de)
            val b = coin(ret, ox, t, oy, vers)
            val ax = a.x + t / 2.0
            val ay = a.y + t / 2.0
            val bx = b.x + t / 2.0
            val by = b.y + t / 2.0
            // The floor of 1 avoids dividing by zero when both squares are the same.
            val l = java.lang.Math.hypot(bx - ax, by - ay).coerceAtLeast(1.0)
            val dx = (bx - ax) / l
            val dy = (by - ay) / l
            val taille = t * 0.38
            g.color = Rendu.avecAlpha(couleur, 0.82)
            g.stroke = BasicStroke(t / 7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(Line2D.Double(ax, ay, bx - dx * taille * 0.8, by - dy * taille * 0.8))
            val tete = Path2D.Double().apply {
                moveTo(bx, by)
                // The two base corners sit one head length back from the tip and 0.6 of that
                // length to each side, along the perpendicular (-dy, dx).
                lineTo(bx - dx * taille - dy * taille * 0.6, by - dy * taille + dx * taille * 0.6)
                lineTo(bx - dx * taille + dy * taille * 0.6, by - dy * taille - dx * taille * 0.6)
                closePath()
            }
            g.fill(tete)
        }
    }
}
