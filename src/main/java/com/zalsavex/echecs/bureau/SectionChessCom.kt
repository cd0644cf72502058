/*
 * Builds a Swing panel that reads the games already stored in ImportChessCom and draws a monthly
 * average rating curve for one time control, a win/draw/loss tally, the score with each colour,
 * the most common ways games were lost and the most played openings. The top row imports or
 * updates by username, erases the stored games and picks the time control. Every one of these
 * actions ends in maj, which rebuilds the time-control list and repaints. Dessin reads
 * ImportChessCom.parties each time it paints, and shares with maj only the cadence field, which
 * holds the time control being charted.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel

// Le panneau « Mes parties chess.com » : la progression du classement dans le temps,
// le bilan et les ouvertures, à partir des parties déjà importées.
class SectionChessCom : JPanel(BorderLayout()) {

    /**
     * Prefilled with the username kept by ImportChessCom, so an update needs no retyping.
     */
    private val champ = ChampIndice(tr("Votre pseudo chess.com", "Your chess.com username")).apply {
        text = ImportChessCom.pseudo; columns = 18
    }
    private val bouton = JButton()
    private val effacer = JButton(tr("Effacer", "Erase"))
    private val etat = JLabel(" ")
    /**
     * Holds the internal time-control key such as "rapid", not the label shown in the list; NOMS
     * maps one to the other.
     */
    private var cadence = "rapid"
    private val choixCadence = JComboBox<String>()
    private val dessin = Dessin()

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(10, 16, 10, 16)
        fun pseudoSaisi() = champ.text
        // Clicking the button and pressing Enter in the field do the same thing, with maj passed
        // as the callback that refreshes the panel.
        bouton.addActionListener { ImportChessCom.importer(pseudoSaisi()) { maj() } }
        champ.addActionListener { ImportChessCom.importer(pseudoSaisi()) { maj() } }
        effacer.addActionListener {
            val oui = JOptionPane.showConfirmDialog(this, tr(
                "Effacer de l'ordinateur les parties chess.com importées ?",
                "Erase the imported chess.com games from this computer?"),
                "chess.com", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
            // The status text is cleared too, so maj shows a blank line instead of an old import
            // message.
            if (oui) { ImportChessCom.oublier(); ImportChessCom.etat = ""; maj() }
        }
        choixCadence.addActionListener {
            // selectedItem is null while maj empties the list, and that event is ignored here.
            val n = choixCadence.selectedItem as? String ?: return@addActionListener
            // Maps the shown label back to its key; a time control missing from NOMS is shown
            // under its raw key, so the label itself is the key.
            cadence = NOMS.entries.firstOrNull { it.value == n }?.key ?: n
            dessin.revalidate(); dessin.repaint()
        }
        val ligne = JPanel(FlowLayout(FlowLayout.LEFT, 6, 2)).apply { isOpaque = false; add(champ); add(bouton); add(effacer); add(choixCadence) }
        add(JPanel(BorderLayout()).apply { isOpaque = false
            add(JLabel(tr("Mes parties chess.com", "My chess.com games")).apply {
                font = FeuillePartie.police(19, Font.BOLD, "Serif"); foreground = Teinte.encre }, BorderLayout.NORTH)
            add(ligne, BorderLayout.CENTER); add(etat, BorderLayout.SOUTH) }, BorderLayout.NORTH)
        add(dessin, BorderLayout.CENTER)
        maj()
    }

    private fun maj() {
        val parties = ImportChessCom.parties
        bouton.text = if (parties.isEmpty()) tr("Importer", "Import") else tr("Mettre à jour", "Update")
        // Disabled while an import is running, so a second one cannot be started on top of it.
        bouton.isEnabled = !ImportChessCom.enCours
        effacer.isVisible = parties.isNotEmpty()
        // A single space keeps the label one line tall, so the layout does not jump when the
        // message is empty.
        etat.text = ImportChessCom.etat.ifEmpty { " " }
        // Le classement se suit cadence par cadence : on propose celles qui ont au moins
        // dix parties.
        val dispo = parties.groupBy { it.cadence }.filter { it.value.size >= 10 }
            .entries.sortedByDescending { it.value.size }.map { it.key }
        // Remplir la liste déclenche son écouteur : on garde la cadence d'avant.
        val avant = cadence
        // Adding the first item to the emptied list selects it and fires the listener, which
        // overwrites cadence; that is why it was saved in avant just before.
        choixCadence.removeAllItems()
        dispo.forEach { choixCadence.addItem(NOMS[it] ?: it) }
        // Hidden when there are zero or one eligible time controls, since there is nothing to
        // choose.
        choixCadence.isVisible = dispo.size > 1
        // Keeps the previous choice if it still has at least ten games, otherwise the most played
        // control, otherwise "rapid" when no control qualifies.
        cadence = if (avant in dispo) avant else (dispo.firstOrNull() ?: "rapid")
        choixCadence.selectedItem = NOMS[cadence] ?: cadence
        dessin.revalidate(); dessin.repaint()
        revalidate(); repaint()
    }

    private inner class Dessin : JComponent() {
        /**
         * Only 40 pixels are needed for the one-line hint when nothing is imported.
         */
        override fun getPreferredSize(): Dimension = Dimension(700,
            if (ImportChessCom.parties.isEmpty()) 40 else 560)

        override fun paintComponent(g0: Graphics) {
            val g = FeuillePartie.lisse(g0)
            val l = ImportChessCom.parties
            g.font = FeuillePartie.police(13); g.color = Teinte.doux
            val fmt = SimpleDateFormat("d MMM yyyy",
                if (Langue.actuelle == Langue.EN) Locale.ENGLISH else Locale.FRANCE)
            if (l.isEmpty()) {
                g.drawString(tr("Importez vos parties pour voir toute votre progression, depuis le début.",
                    "Import your games to see all your progress, from the start."), 0, 20); return
            }
            // The span shown uses the dates of the first and last entries in the list.
            g.drawString(tr("${l.size} parties de « ${ImportChessCom.pseudo} », du ${fmt.format(Date(l.first().date))} au ${fmt.format(Date(l.last().date))}.",
                "${l.size} games of \"${ImportChessCom.pseudo}\", from ${fmt.format(Date(l.first().date))} to ${fmt.format(Date(l.last().date))}."), 0, 18)
            // Le classement moyen, par mois.
            val sel = l.filter { it.cadence == cadence }
            val cal = Calendar.getInstance()
            // Each month becomes year * 12 + month, with a zero-based month, so consecutive months
            // differ by one and the sorted map runs in time order. Months with no games do not
            // appear, and the curve spaces the remaining points evenly.
            val parMois = sel.groupBy { cal.timeInMillis = it.date; cal[Calendar.YEAR] * 12 + cal[Calendar.MONTH] }
                .toSortedMap().map { (mois, p) -> mois to p.map { it.classement }.average() }
            var y = 34
            val w = width
            // At least two months are needed, because x divides by parMois.size - 1.
            if (parMois.size >= 2) {
                // The 50-point margin on each side also keeps maxi - mini at 100 or more, so yv
                // never divides by zero, even when every monthly average is the same.
                val mini = parMois.minOf { it.second } - 50
                val maxi = parMois.maxOf { it.second } + 50
                val h = 150; val x0 = 40; val gw = w - x0 - 10
                fun x(i: Int) = x0 + i.toDouble() / (parMois.size - 1) * gw
                // Higher ratings are drawn higher up. The function reads y when it is called, so
                // every call must come before y is advanced below the chart.
                fun yv(v: Double) = y + h - (v - mini) / (maxi - mini) * h
                // Quelques repères de classement, en lignes discrètes.
                g.font = FeuillePartie.police(10); g.color = Teinte.doux
                // Guide lines at the lowest average, the midpoint and the highest average, since
                // mini and maxi carry the 50-point margin.
                for (v in doubleArrayOf(mini + 50, (mini + maxi) / 2, maxi - 50)) {
                    g.color = Rendu.avecAlpha(Teinte.doux, 0.18); g.drawLine(x0, yv(v).toInt(), x0 + gw, yv(v).toInt())
                    g.color = Teinte.doux; g.drawString("${Math.round(v)}", 0, yv(v).toInt() + 4)
                }
                val ligne = Path2D.Double(); val aire = Path2D.Double()
                // The area starts on the baseline, follows the curve and returns to the baseline,
                // which closes the shape for the gradient fill.
                aire.moveTo(x(0), (y + h).toDouble())
                parMois.forEachIndexed { i, (_, v) ->
                    if (i == 0) ligne.moveTo(x(i), yv(v)) else ligne.lineTo(x(i), yv(v)); aire.lineTo(x(i), yv(v))
                }
                aire.lineTo(x(parMois.size - 1), (y + h).toDouble()); aire.closePath()
                g.paint = GradientPaint(0f, y.toFloat(), Rendu.avecAlpha(Teinte.or, 0.3),
                                        0f, (y + h).toFloat(), Rendu.avecAlpha(Teinte.or, 0.02))
                g.fill(aire)
                g.color = Teinte.or; g.stroke = BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); g.draw(ligne)
                y += h + 18
                g.font = FeuillePartie.police(12); g.color = Teinte.doux
                val cad = NOMS[cadence] ?: cadence
                // The best single-game rating in this time control; "current" is the rating of the
                // last game in the list.
                val plusHaut = sel.maxOf { it.classement }
                g.drawString(tr("Classement $cad moyen par mois · plus haut : $plusHaut · actuel : ${sel.last().classement}",
                    "Average $cad rating per month · highest: $plusHaut · current: ${sel.last().classement}"), 0, y)
                y += 14
            }
            // Les chiffres : bilan et score par couleur.
            val victoires = l.count { it.resultat == 1 }; val nul = l.count { it.resultat == 0 }
            var x = 0
            listOf(Triple("$victoires", tr("victoires", "wins"), Color(0x21, 0x99, 0x54)),
                   Triple("$nul", tr("nulles", "draws"), Teinte.argent),
                   Triple("${l.size - victoires - nul}", tr("défaites", "losses"), Color(0xD1, 0x26, 0x26)),
                   Triple("${ImportChessCom.pct(l.filter { it.blancs })} %", tr("avec les blancs", "with White"), Teinte.encre),
                   Triple("${ImportChessCom.pct(l.filter { !it.blancs })} %", tr("avec les noirs", "with Black"), Teinte.encre))
                .forEach { (gros, petit, c) ->
                    g.font = FeuillePartie.police(17, Font.BOLD); g.color = c
                    g.drawString(gros, x, y + 22)
                    g.font = FeuillePartie.police(11); g.color = Teinte.doux
                    g.drawString(petit, x, y + 38)
                    // Each column moves right by the width of its small caption, at least 40
                    // pixels, plus a 22-pixel gap.
                    x += maxOf(g.fontMetrics.stringWidth(petit), 40) + 22 }
            y += 56
            // Les défaites : par quoi.
            val perdues = l.filter { it.resultat == -1 }
            if (perdues.isNotEmpty()) {
                g.font = FeuillePartie.police(13); g.color = Teinte.doux
                // Losses are grouped by how the game ended, and only the three most frequent
                // endings are written.
                val parFin = perdues.groupBy { it.fin }.mapValues { it.value.size }
                    .entries.sortedByDescending { it.value }
                g.drawString(tr("Vos défaites : ", "Your losses: ") + parFin.take(3).joinToString(", ") {
                    tr("${it.value} par ${it.key}", "${it.value} by ${it.key}") } + ".", 0, y)
                y += 24
            }
            // Le répertoire : les ouvertures que vous jouez, score à l'appui.
            g.font = FeuillePartie.police(12, Font.BOLD); g.color = Teinte.doux
            g.drawString(tr("VOS OUVERTURES LES PLUS JOUÉES", "YOUR MOST PLAYED OPENINGS"), 0, y); y += 10
            // The key starts with "B|" or "N|", so one opening played with each colour gives two
            // rows. Only openings with at least 8 games are kept, at most 8 of them, and drop(2)
            // later removes the prefix.
            val parOuv = l.groupBy { (if (it.blancs) "B" else "N") + "|" + ImportChessCom.nomOuverture(it) }
                .filter { it.value.size >= 8 }.entries.sortedByDescending { it.value.size }.take(8)
            // La ligne où ça coince : la moins bien réussie parmi celles jouées au moins
            // vingt fois.
            val probleme = parOuv.filter { it.value.size >= 20 }.minByOrNull { ImportChessCom.pct(it.value) }?.key
            for ((cle, parties) in parOuv) {
                y += 26
                val blancs = cle.startsWith("B")
                val pct = ImportChessCom.pct(parties)
                g.color = if (blancs) Color.WHITE else Color.BLACK
                // A white or black disc with an outline shows which colour was played.
                g.fillOval(0, y - 11, 12, 12); g.color = Teinte.doux; g.drawOval(0, y - 11, 12, 12)
                g.font = FeuillePartie.police(14, Font.BOLD); g.color = Teinte.encre
                val nom = cle.drop(2)
                g.drawString(nom, 20, y)
                // lb is where the next item starts after the name, and it moves past the tag when
                // one is drawn.
                var lb = 20 + g.fontMetrics.stringWidth(nom) + 8
                if (cle == probleme) {
                    g.font = FeuillePartie.police(11, Font.BOLD)
                    val tag = tr("à travailler", "to work on")
                    val lt = g.fontMetrics.stringWidth(tag) + 12
                    g.color = Color(0xD1, 0x59, 0x26)
                    g.fill(RoundRectangle2D.Double(lb.toDouble(), y - 13.0, lt.toDouble(), 17.0, 17.0, 17.0))
                    g.color = Color.WHITE; g.drawString(tag, lb + 6, y - 1)
                    lb += lt
                }
                g.font = FeuillePartie.police(13, Font.BOLD); g.color = Teinte.encre
                // Right-aligned against the component's right edge.
                g.drawString("$pct %", w - g.fontMetrics.stringWidth("$pct %"), y)
                // Le taux de réussite, en petite barre.
                g.color = Rendu.avecAlpha(Teinte.doux, 0.15); g.fillRoundRect(w - 140, y - 9, 80, 8, 8, 8)
                g.color = if (pct >= 50) Color(0x21, 0x99, 0x54) else Color(0xD9, 0x73, 0x1A)
                // Integer width, e.g. pct 63 gives 80 * 63 / 100 = 50 pixels; at least 4 pixels,
                // so a score of 0% still shows.
                g.fillRoundRect(w - 140, y - 9, maxOf(4, 80 * pct / 100), 8, 8, 8)
                g.font = FeuillePartie.police(12); g.color = Teinte.doux
                val nb = tr("${parties.size} parties", "${parties.size} games")
                // Ends 150 pixels from the right edge, just left of the bar, which starts at w -
                // 140.
                g.drawString(nb, w - 150 - g.fontMetrics.stringWidth(nb), y)
            }
        }
    }

    companion object {
        /**
         * A getter rather than a stored map, so the labels are rebuilt in the current language on
         * every access.
         */
        val NOMS: Map<String, String>
            get() = mapOf("rapid" to tr("Rapide", "Rapid"), "blitz" to "Blitz",
                          "bullet" to "Bullet", "daily" to tr("Par jour", "Daily"))
    }
}
