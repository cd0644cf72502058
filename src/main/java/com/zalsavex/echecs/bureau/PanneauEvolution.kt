/*
 * Builds a vertical panel with a period selector, a trend label and four charts stacked below it.
 * Changing the combo selection calls maj. maj passes the chosen day count, or null for all time,
 * to Statistiques.evolution and feeds its points to every chart. init never calls maj, so the view
 * stays empty until maj is called or the selection changes.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/**
 * Vue « Évolution » : choix de la période + graphiques de progression
 * (Elo estimé, résultats, perte moyenne, gaffes), avec une ligne de tendance
 * lisible. Les données viennent de [Statistiques.evolution].
 */
class PanneauEvolution(private val stats: Statistiques) : JPanel() {

    // null = toute la période.
    private val periodes: List<Pair<String, Int?>> = listOf(
        tr("7 derniers jours", "Last 7 days") to 7,
        tr("30 derniers jours", "Last 30 days") to 30,
        tr("12 derniers mois", "Last 12 months") to 365,
        tr("Depuis le début", "All time") to null
    )
    /**
     * The combo holds only the labels, and its selected index is looked up in periodes, so both
     * must keep the same order.
     */
    private val choix = JComboBox<String>(periodes.map { it.first }.toTypedArray<String>())
    private val tendance = JLabel()
    private val elo = GraphTemps(tr("Elo estimé", "Estimated Elo"), Color(234, 120, 20))
    private val barres = BarresTemps()
    private val perte = GraphTemps(tr("Perte moyenne par coup (plus bas = mieux)", "Average loss per move (lower is better)"), Color(200, 50, 60))
    private val gaffes = GraphTemps(tr("Gaffes par partie (plus bas = mieux)", "Blunders per game (lower is better)"), Color(140, 60, 200), true)

    init {
        // This runs before the listener is attached, so the default selection (index 1, 30 days)
        // does not trigger maj.
        choix.selectedIndex = 1 // 30 derniers jours par défaut
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false

        val haut = JPanel(FlowLayout(FlowLayout.LEFT, 6, 2)).apply {
            isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT
        }
        haut.add(JLabel(tr("Période :", "Period:")).apply { font = Font(Font.SANS_SERIF, Font.BOLD, 15); putClientProperty("garderCouleur", true) })
        haut.add(choix)
        add(haut)

        tendance.font = Font(Font.SANS_SERIF, Font.PLAIN, 14)
        tendance.putClientProperty("garderCouleur", true)
        tendance.border = EmptyBorder(4, 6, 6, 6)
        tendance.alignmentX = Component.LEFT_ALIGNMENT
        add(tendance)

        // BoxLayout on the Y axis lines children up by alignmentX, so each chart is left-aligned,
        // framed with padding and followed by a 6-pixel gap.
        for (c in listOf(elo, barres, perte, gaffes)) {
            c.alignmentX = Component.LEFT_ALIGNMENT
            c.border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color(220, 220, 228)), EmptyBorder(6, 8, 6, 8))
            add(c); add(Box.createVerticalStrut(6))
        }

        choix.addActionListener { maj() }
    }

    /**
     * Every chart gets the same label list, so all four share one x axis per point.
     */
    fun maj() {
        val ev = stats.evolution(periodes[choix.selectedIndex].second)
        val etiq = ev.points.map { it.etiquette }
        // The fixed-width div makes the JLabel wrap long trend text instead of widening the panel.
        tendance.text = "<html><div style='width:400px'><b>${tr("Tendance", "Trend")} (${ev.grain.nom})${tr(" :", ":")}</b> ${ev.tendance}</div></html>"
        elo.maj(etiq, ev.points.map { it.elo?.toDouble() })
        barres.maj(etiq, ev.points.map { Triple(it.gagnees, it.nulles, it.perdues) })
        perte.maj(etiq, ev.points.map { it.perte?.toDouble() })
        gaffes.maj(etiq, ev.points.map { it.gaffes })
    }
}
