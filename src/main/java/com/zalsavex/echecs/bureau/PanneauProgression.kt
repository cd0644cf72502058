/*
 * Shows a player's per-game ratings in one scrollable panel: a header with an optional
 * caller-supplied component and three toggle filters, above a custom-painted surface that stacks
 * three cards. The shared state is the filter and the quality chosen for the curve; changing
 * either repaints the surface, which reads the filtered list again through the parties getter.
 * Painting runs top to bottom, the first two cards returning their bottom edge so the next starts
 * 16 pixels lower, and the preferred height repeats that arithmetic so the scroll pane matches.
 * The quality buttons are plain rectangles recorded during painting and hit-tested on click. The
 * companion opens the panel in its own non-modal window.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JToggleButton

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * La progression du joueur dans l'application.
 *
 * Trois vues dans une seule surface continue :
 *  — « Votre portrait » : un diagramme en toile d'araignée sur les six qualités (les qualités
 *    manquantes en creux, leur bilan en libellé descriptif), avec, en pointillé, si l'on a
 *    assez de parties, votre portrait d'avant ;
 *  — « Au fil des parties » : la courbe de la qualité choisie sur tout votre parcours ;
 *  — « Vos dernières parties » : le registre, la plus récente d'abord.
 *
 * Les boutons de qualité sont dessinés et reconnus au clic comme tout le reste.
 */
class PanneauProgression(
    private val haut: JComponent? = null,
    private val toutes: List<BilanPartie> = Progression.parties,
) : JPanel(BorderLayout()) {

    private var filtre = 0 // 0 toutes, 1 sans aides, 2 avec aides
    /**
     * Recomputed on each access, so painting and the preferred-size check always see the current
     * filter; with toutes empty, every filter gives an empty list.
     */
    private val parties: List<BilanPartie>
        get() = when (filtre) {
            1 -> toutes.filterNot { it.avecAides }
            2 -> toutes.filter { it.avecAides }
            else -> toutes
        }

    /**
     * The quality the curve shows. Only a click on a painted quality button changes it, and it is
     * kept when the filter changes.
     */
    private var choisie = QualiteJoueur.PRECISION
    private val dessin = Dessin()

    init {
        val tete = JPanel(FlowLayout(FlowLayout.LEFT, 6, 4)).apply { isOpaque = false }
        val groupe = ButtonGroup()
        // Each label's count is taken over toutes, not the filtered list, so it stays the same
        // whichever filter is active. Index i doubles as the filter code, and only the first
        // button starts selected, matching filtre = 0.
        listOf(
            tr("Toutes (${toutes.size})", "All (${toutes.size})"),
            tr(
                "Sans aides (${toutes.count { !it.avecAides }})",
                "Without aids (${toutes.count { !it.avecAides }})"
            ),
            tr(
                "Avec aides (${toutes.count { it.avecAides }})",
                "With aids (${toutes.count { it.avecAides }})"
            )
        ).forEachIndexed { i, t ->
            val b = JToggleButton(t, i == 0)
            // revalidate is needed as well as repaint because the preferred height depends on how
            // many filtered games the last-games card lists. Without it the scroll range would
            // keep the old height.
            b.addActionListener { filtre = i; dessin.revalidate(); dessin.repaint() }
            // The ButtonGroup keeps exactly one filter selected at a time.
            groupe.add(b)
            tete.add(b)
        }

        add(
            JPanel(BorderLayout()).apply {
                isOpaque = false
                haut?.let { add(it, BorderLayout.NORTH) }
                // With no games at all the filters are left out, since the surface then shows only
                // the invitation.
                if (toutes.isNotEmpty()) add(tete, BorderLayout.SOUTH)
            },
            BorderLayout.NORTH
        )
        add(JScrollPane(dessin).apply {
            border = null
            verticalScrollBar.unitIncrement = 24
        }, BorderLayout.CENTER)
        background = Teinte.papier
    }

    /**
     * Paints all three cards and handles clicks on the quality buttons; its preferred size is what
     * the surrounding scroll pane scrolls over.
     */
    inner class Dessin : JPanel() {
        /**
         * Hit areas for the curve's quality buttons, cleared and refilled by courbe on each paint,
         * so clicks match the layout last drawn. Before the first paint the list is empty and
         * clicks do nothing.
         */
        val boutons = ArrayList<Pair<Rectangle, QualiteJoueur>>()

        init {
            background = Themes.actuel.fondHaut
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // The first rectangle containing the point wins, and a click anywhere else is
                    // ignored. Repainting is enough here because getPreferredSize does not depend
                    // on the chosen quality.
                    boutons.firstOrNull { it.first.contains(e.point) }?.let {
                        choisie = it.second
                        repaint()
                    }
                }
            })
        }

        /**
         * The scroll pane relies on this height: the two fixed cards, then the last-games card,
         * which grows with its rows. When there are no games, only the short invitation needs room.
         */
        override fun getPreferredSize(): Dimension =
            Dimension(720, if (toutes.isEmpty()) 220 else 704 + 80 + minOf(parties.size, 8) * 40 + 16)

        override fun paintComponent(g0: Graphics) {
            super.paintComponent(g0)
            val g = FeuillePartie.lisse(g0)
            val w = width

            // With no games at all, only the invitation is drawn, which matches the 220-pixel
            // preferred height.
            if (toutes.isEmpty()) {
                g.font = FeuillePartie.police(20, Font.BOLD, "Serif")
                g.color = Teinte.encre
                centrer(g, tr("Votre portrait apparaîtra ici", "Your portrait will appear here"), w / 2, 60)
                g.font = FeuillePartie.police(15)
                g.color = Teinte.doux
                var y = 100
                // The text is wrapped to the width minus 40 pixels on each side, and each line is
                // centred with its baseline one font height below the previous one.
                for (l in FeuillePartie.lignes(
                    tr(
                        "Jouez une partie d'au moins 5 coups : à chaque partie, l'appli note votre précision, " +
                            "votre réflexion, votre calme, votre vigilance, votre audace et votre solidité, " +
                            "et vous montre comment vous évoluez.",
                        "Play a game of at least 5 moves: after each game, the app rates your accuracy, " +
                            "thinking, calm, vigilance, boldness and solidity, and shows you how you evolve."
                    ),
                    g.fontMetrics, w - 80
                )) {
                    centrer(g, l, w / 2, y); y += g.fontMetrics.height
                }
                return
            }

            // Read once so that the three cards work on the same filtered list.
            val l = parties
            // Only filters 1 and 2 can reach this branch, since filter 0 returns toutes, which is
            // non-empty at this point.
            if (l.isEmpty()) {
                g.font = FeuillePartie.police(15); g.color = Teinte.doux
                centrer(
                    g,
                    if (filtre == 1) tr("Aucune partie jouée sans aides pour l'instant.", "No game played without aids yet.")
                    else tr("Aucune partie jouée avec des aides pour l'instant.", "No game played with aids yet."),
                    w / 2, 60
                )
                return
            }

            // A 12-pixel top margin plus two 330-pixel cards, each followed by 16 pixels, gives
            // the 704 used in getPreferredSize.
            var y = 12
            y = portrait(g, l, 16, y, w - 32) + 16
            y = courbe(g, l, 16, y, w - 32) + 16
            dernieres(g, l, 16, y, w - 32)
        }

        /**
         * x is the horizontal centre of the text and y its baseline.
         */
        private fun centrer(g: Graphics2D, t: String, x: Int, y: Int) {
            g.drawString(t, x - g.fontMetrics.stringWidth(t) / 2, y)
        }

        /**
         * A faint black copy offset 1 pixel right and 3 down is filled first, so it shows as a
         * shadow under the card colour. The corner arcs are 32 pixels.
         */
        private fun carte(g: Graphics2D, x: Int, y: Int, w: Int, h: Int) {
            g.color = Color(0, 0, 0, 18)
            g.fill(RoundRectangle2D.Double(x + 1.0, y + 3.0, w.toDouble(), h.toDouble(), 32.0, 32.0))
            g.color = Themes.actuel.carte
            g.fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble(), 32.0, 32.0))
        }

        /**
         * Draws the title with its baseline 20 pixels below y, then wraps the subtitle to w,
         * moving down one line height before each line. It returns the y 8 pixels below the last
         * line, where the card's content starts.
         */
        private fun titre(g: Graphics2D, t: String, s: String, x: Int, y: Int, w: Int): Int {
            g.font = FeuillePartie.police(19, Font.BOLD, "Serif"); g.color = Teinte.encre
            g.drawString(t, x, y + 20)
            g.font = FeuillePartie.police(13); g.color = Teinte.doux
            var yy = y + 26
            for (l in FeuillePartie.lignes(s, g.fontMetrics, w)) { yy += g.fontMetrics.height; g.drawString(l, x, yy) }
            return yy + 8
        }

        // --- 1. Le portrait ----------------------------------------------------
        private fun portrait(g: Graphics2D, l: List<BilanPartie>, x: Int, y0: Int, w: Int): Int {
            // Example: with 12 games, recentes holds games 8 to 12 and avant holds games 3 to 7.
            // With 7 games, avant holds games 1 and 2. With 5 or fewer, avant is empty, so neither
            // the dotted outline nor the trend marks appear.
            val recentes = l.takeLast(5)
            val avant = l.dropLast(5).takeLast(5) // une tranche comparable, juste avant
            val h = 330
            carte(g, x, y0, w, h)
            // The comparison clause is added only when avant is non-empty, in the singular or
            // plural.
            val sous = (if (recentes.size == 1) tr("D'après votre dernière partie", "Based on your last game")
            else tr("D'après vos ${recentes.size} dernières parties", "Based on your last ${recentes.size} games")) +
                    if (avant.isEmpty()) "" else if (avant.size == 1)
                        tr(", comparé à la précédente (en pointillés)", ", compared with the previous one (dotted)")
                    else
                        tr(", comparé aux ${avant.size} précédentes (en pointillés)", ", compared with the ${avant.size} previous ones (dotted)")
            val y = titre(g, tr("Votre portrait", "Your portrait"), sous, x + 16, y0 + 10, w - 32)

            // A quality with no average in the slice becomes 0.0, so the radar still gets one
            // value per quality and that branch is pulled to the centre.
            val maintenant = QualiteJoueur.entries.map { Progression.moyenne(it, recentes) ?: 0.0 }
            val passe = if (avant.isEmpty()) null
            else QualiteJoueur.entries.map { Progression.moyenne(it, avant) ?: 0.0 }
            // The radar centre sits 141 pixels into the card and 115 below the subtitle, with an
            // 85-pixel radius; the legend starts at x + 300, to its right.
            radar(g, x + 16 + 125, y + 115, 85.0, maintenant, passe)

            // le bilan de chaque qualité, à droite
            var yy = y + 20
            val lx = x + 300
            for (q in QualiteJoueur.entries) {
                // A quality with no average is skipped entirely, so the remaining rows close up
                // with no gap.
                val v = Progression.moyenne(q, recentes) ?: continue
                g.color = q.couleur
                g.fillOval(lx, yy - 11, 12, 12)
                g.font = FeuillePartie.police(14, Font.BOLD); g.color = Teinte.encre
                g.drawString(q.nom, lx + 20, yy)
                // The descriptive word starts 8 pixels after the name, measured in the bold font
                // just set.
                val nx = lx + 20 + g.fontMetrics.stringWidth(q.nom) + 8
                g.font = FeuillePartie.police(13, Font.ITALIC); g.color = Teinte.doux
                g.drawString(q.mot(v), nx, yy)
                g.font = FeuillePartie.police(14, Font.BOLD); g.color = q.couleur
                // The rounded score is right-aligned to end 70 pixels from the card's right edge,
                // which leaves room for the trend mark at x + w - 56.
                g.drawString("${Math.round(v)}", x + w - 70 - g.fontMetrics.stringWidth("${Math.round(v)}"), yy)
                Progression.moyenne(q, avant)?.let { a ->
                    val d = (v - a).roundToInt()
                    g.color = when {
                        d > 2 -> Color(33, 153, 84)
                        d < -2 -> Color(209, 38, 38)
                        else -> Teinte.doux
                    }
                    g.font = FeuillePartie.police(11, Font.BOLD)
                    g.drawString(
                        "${if (d > 2) "↗" else if (d < -2) "↘" else "→"} ${if (d > 0) "+$d" else "$d"}",
                        x + w - 56, yy
                    )
                }
                yy += 34
            }
            return y0 + h
        }

        /**
         * Values are percentages of the radius r: 100 reaches the outer ring and 50 lies halfway.
         */
        private fun radar(
            g: Graphics2D, cx: Int, cy: Int, r: Double,
            maintenant: List<Double>, avant: List<Double>?
        ) {
            // n is fixed at 6 and radarForme reads v[0] to v[5], so both value lists, built with
            // one entry per QualiteJoueur, need at least six entries.
            val n = 6
            fun point(i: Int, echelle: Double): Pair<Double, Double> {
                // The angle starts at -π/2, so branch 0 points straight up. Because screen y grows
                // downward, each higher i turns 60 degrees clockwise.
                val a = -Math.PI / 2 + 2 * Math.PI * i / n
                return (cx + cos(a) * r * echelle / 100) to (cy + sin(a) * r * echelle / 100)
            }
            // Les anneaux (25, 50, 75, 100) en creux, très discrets, et les branches.
            g.stroke = BasicStroke(1f)
            for (anneau in listOf(25.0, 50.0, 75.0, 100.0)) {
                // The outer ring is drawn stronger (alpha 0.35) than the inner rings (0.15).
                g.color = Rendu.avecAlpha(Teinte.doux, if (anneau == 100.0) 0.35 else 0.15)
                g.draw(
                    radarForme(n, cx, r, cy, List(n) { anneau }),
                )
            }
            // The spokes reuse the colour left by the last ring, the 0.35 one.
            for (i in 0 until n) {
                val (px, py) = point(i, 100.0)
                g.drawLine(cx, cy, px.toInt(), py.toInt())
            }

            // Le portrait d'avant, en pointillé : l'écart se voit d'un coup d'œil.
            if (avant != null) {
                // The earlier outline is drawn before the current shape, so the translucent fill
                // lies over it.
                g.color = Teinte.argent
                g.stroke = BasicStroke(
                    2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
                    floatArrayOf(5f, 4f), 0f
                )
                g.draw(radarForme(n, cx, r, cy, avant))
            }
            // Le portrait actuel, rempli.
            val f = radarForme(n, cx, r, cy, maintenant)
            // A vertical gradient from the top of the outer ring (alpha 0.45) to its bottom
            // (0.15).
            g.paint = GradientPaint(
                0f, (cy - r).toFloat(), Rendu.avecAlpha(Teinte.or, 0.45),
                0f, (cy + r).toFloat(), Rendu.avecAlpha(Teinte.or, 0.15)
            )
            g.fill(f)
            g.color = Teinte.or
            g.stroke = BasicStroke(2.5f)
            g.draw(f)

            // Les six libellés, aux branches, dans la couleur de leur qualité.
            g.font = FeuillePartie.police(10, Font.BOLD)
            // Labels sit at 126% of the radius, about 107 pixels out for r = 85, each with a
            // coloured dot above the name. The order of entries fixes each quality's branch, the
            // same order used to build the value lists.
            QualiteJoueur.entries.forEachIndexed { i, q ->
                val (px, py) = point(i, 126.0)
                g.color = q.couleur
                g.fillOval(px.toInt() - 4, py.toInt() - 12, 8, 8)
                g.color = Teinte.doux
                centrer(g, q.nom, px.toInt(), py.toInt() + 8)
            }
        }

        /**
         * Builds a closed six-sided path with one vertex per branch, at v[i] percent of r along
         * the same angles as point.
         */
        private fun radarForme(n: Int, cx: Int, r: Double, cy: Int, v: List<Double>): Path2D.Double {
            val p = Path2D.Double()
            for (i in 0 until n) {
                val a = -Math.PI / 2 + 2 * Math.PI * i / n
                val px = cx + cos(a) * r * v[i] / 100
                val py = cy + sin(a) * r * v[i] / 100
                if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
            }
            p.closePath()
            return p
        }

        // --- 2. La courbe ------------------------------------------------------
        private fun courbe(g: Graphics2D, l: List<BilanPartie>, x: Int, y0: Int, w: Int): Int {
            // The card keeps its fixed 330-pixel height whether or not the buttons wrap onto extra
            // rows.
            val h = 330
            carte(g, x, y0, w, h)
            var y = titre(
                g, tr("Au fil des parties", "Game after game"),
                choisie.explication, x + 16, y0 + 10, w - 32
            )

            // les choix de qualité
            boutons.clear()
            // Buttons flow left to right, each 22 pixels wider than its name, with 8 pixels
            // between them. A button that would pass the card's right padding starts a new row 32
            // pixels lower.
            var bx = x + 16
            g.font = FeuillePartie.police(13, Font.BOLD)
            for (q in QualiteJoueur.entries) {
                val bw = g.fontMetrics.stringWidth(q.nom) + 22
                if (bx + bw > x + w - 16) { bx = x + 16; y += 32 }
                val r = Rectangle(bx, y, bw, 26)
                boutons.add(r to q)
                // The chosen quality is filled in its own colour with white text; the others get a
                // 12% tint with coloured text.
                g.color = if (q == choisie) q.couleur else Rendu.avecAlpha(q.couleur, 0.12)
                g.fillRoundRect(r.x, r.y, r.width, r.height, 26, 26)
                g.color = if (q == choisie) Color.WHITE else q.couleur
                g.drawString(q.nom, r.x + 11, r.y + 18)
                bx += bw + 8
            }
            y += 40

            // Pairs each game that has a note for the chosen quality with its 1-based position in
            // the filtered list. Games without the note therefore leave a gap on the axis instead
            // of shifting later points.
            val points = l.mapIndexedNotNull { i, p -> p.notes[choisie]?.let { (i + 1) to it } }
            // The plot height is what remains of the card below the buttons, minus 24 pixels for
            // the axis label.
            val gh = y0 + h - y - 24
            // A line needs two points; with fewer, only a short message is drawn.
            if (points.size < 2) {
                g.font = FeuillePartie.police(14); g.color = Teinte.doux
                g.drawString(
                    tr("Encore une ou deux parties pour voir la courbe.",
                        "One or two more games to see the curve."),
                    x + 16, y + 40
                )
                return y0 + h
            }
            // The plot starts 46 pixels in, which leaves room for the 0, 50 and 100 labels drawn
            // 26 pixels to its left.
            val gx = x + 46
            val gw = w - 46 - 24
            g.font = FeuillePartie.police(10); g.color = Teinte.doux
            for (v in intArrayOf(0, 50, 100)) {
                // Uses integer arithmetic: with gh = 180, the value 50 lands 90 pixels above the
                // baseline.
                val yy = y + gh - v * gh / 100
                g.color = Rendu.avecAlpha(Teinte.doux, 0.2)
                g.drawLine(gx, yy, gx + gw, yy)
                g.color = Teinte.doux
                g.drawString("$v", gx - 26, yy + 4)
            }
            val n = l.size
            // Game 1 maps to gx and game n to gx + gw, evenly spaced: with n = 5 and gw = 600,
            // game 3 falls at gx + 300. The n <= 1 guard avoids dividing by zero.
            fun px(i: Int) = gx + (if (n <= 1) 0.0 else (i - 1).toDouble() / (n - 1) * gw)
            // 100 maps to the plot's top y, and 0 to its baseline y + gh.
            fun py(v: Double) = y + gh - v / 100 * gh
            val ligne = Path2D.Double()
            val aire = Path2D.Double()
            // The line joins the points. The area starts on the baseline below the first point,
            // follows the same points, then closes down to the baseline below the last, so the
            // fill sits under the curve.
            points.forEachIndexed { k, p ->
                if (k == 0) { ligne.moveTo(px(p.first), py(p.second)); aire.moveTo(px(p.first), (y + gh).toDouble()) }
                if (k > 0) ligne.lineTo(px(p.first), py(p.second))
                aire.lineTo(px(p.first), py(p.second))
            }
            aire.lineTo(px(points.last().first), (y + gh).toDouble())
            aire.closePath()
            g.paint = GradientPaint(
                0f, y.toFloat(), Rendu.avecAlpha(choisie.couleur, 0.25),
                0f, (y + gh).toFloat(), Rendu.avecAlpha(choisie.couleur, 0.02)
            )
            g.fill(aire)
            g.color = choisie.couleur
            g.stroke = BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(ligne)
            for (p in points) g.fillOval(px(p.first).toInt() - 3, py(p.second).toInt() - 3, 7, 7)
            // le libellé de l'axe des parties
            g.font = FeuillePartie.police(10); g.color = Teinte.doux
            val t = tr("Parties", "Games")
            g.drawString(t, gx + gw - g.fontMetrics.stringWidth(t), y + gh + 16)
            return y0 + h
        }

        // --- 3. Les dernières parties -------------------------------------------
        private fun dernieres(g: Graphics2D, l: List<BilanPartie>, x: Int, y0: Int, w: Int) {
            // Shows up to 8 games, newest first. The card height of 80 plus 40 per row matches
            // getPreferredSize.
            val dern = l.takeLast(8).reversed()
            val h = 80 + dern.size * 40
            carte(g, x, y0, w, h)
            // The subtitle count is the filtered total, not just the rows shown, and uses the
            // plural above one.
            var y = titre(
                g, tr("Vos dernières parties", "Your last games"),
                tr(
                    "${l.size} partie${if (l.size > 1) "s" else ""} notée${if (l.size > 1) "s" else ""}",
                    "${l.size} rated game${if (l.size > 1) "s" else ""}"
                ),
                x + 16, y0 + 10, w - 32
            )
            // The pattern and locale follow the current language; Date reads p.date as
            // milliseconds since the epoch.
            val format = SimpleDateFormat(
                tr("d MMM yyyy, HH:mm", "MMM d, yyyy, HH:mm"),
                if (Langue.actuelle == Langue.EN) Locale.ENGLISH else Locale.FRANCE
            )
            for (p in dern) {
                y += 8
                // Issue 1 is drawn in gold, 0 as "=", -1 as a red flag, and any other value as
                // "‖".
                val (sym, c) = when (p.issue) {
                    1 -> "🏆" to Teinte.or
                    0 -> "=" to Teinte.argent
                    -1 -> "⚑" to Color(191, 77, 64)
                    else -> "‖" to Teinte.argent
                }
                g.color = c
                g.font = FeuillePartie.police(15, Font.BOLD)
                // The trophy is swapped for a star when drawn, so the symbol actually shown for
                // issue 1 is ★.
                g.drawString(sym.replace("🏆", "★"), x + 18, y + 16)
                // Names starting with "Le " or "La " get a lower-case first letter, so they read
                // as a continuation after "Contre".
                val adv = if (p.adversaire.startsWith("Le ") || p.adversaire.startsWith("La "))
                    p.adversaire.replaceFirstChar { it.lowercase() } else p.adversaire
                g.font = FeuillePartie.police(14, Font.BOLD); g.color = Teinte.encre
                g.drawString(
                    tr(
                        "Contre $adv (Elo ${p.elo}) · ${p.coups} coups",
                        "Against $adv (Elo ${p.elo}) · ${p.coups} moves"
                    ),
                    x + 44, y + 12
                )
                g.font = FeuillePartie.police(12); g.color = Teinte.doux
                g.drawString(
                    format.format(Date(p.date)) +
                            if (p.ouverture.isEmpty()) "" else " · ${p.ouverture}",
                    x + 44, y + 28
                )
                // Right-hand items are placed from the right edge leftward: the precision score
                // first, then a 12-pixel gap, then the "with aids" pill. Without a precision note,
                // the pill takes the edge.
                var rx = x + w - 20
                p.notes[QualiteJoueur.PRECISION]?.let { v ->
                    g.font = FeuillePartie.police(13, Font.BOLD)
                    g.color = QualiteJoueur.PRECISION.couleur
                    val s = "${Math.round(v)} %"
                    rx -= g.fontMetrics.stringWidth(s)
                    g.drawString(s, rx, y + 18)
                    rx -= 12
                }
                if (p.avecAides) {
                    g.font = FeuillePartie.police(11, Font.BOLD)
                    val s = tr("avec aides", "with aids")
                    val bw = g.fontMetrics.stringWidth(s) + 14
                    rx -= bw
                    g.color = Rendu.avecAlpha(Teinte.argent, 0.14)
                    g.fillRoundRect(rx, y + 4, bw, 20, 20, 20)
                    g.color = Teinte.argent
                    g.drawString(s, rx + 7, y + 18)
                }
                // The 8 pixels added before the row plus these 32 give the 40 pixels per row that
                // the card height assumes.
                y += 32
            }
        }
    }

    companion object {
        /** Ouvre la progression dans une fenêtre non modale. */
        fun ouvrir(parent: Window, haut: JComponent? = null) {
            // Each call builds a new panel, which with the default list reads Progression.parties
            // at that moment.
            JDialog(
                parent, tr("Comment j'évolue", "How I am progressing"), Dialog.ModalityType.MODELESS
            ).apply {
                contentPane.add(PanneauProgression(haut))
                // The window is 780 wide and 860 high, capped at 80 pixels less than the screen
                // height: on a 768-pixel-high screen it is 688 high.
                setSize(780, 860.coerceAtMost(Toolkit.getDefaultToolkit().screenSize.height - 80))
                setLocationRelativeTo(parent)
                isVisible = true
            }
        }
    }
}
