package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.JPanel
import kotlin.math.abs
import kotlin.math.exp

/**
 * La « qui gagne ? » d'une position.
 *
 * Deux façons de la lire :
 *  - une phrase dans la langue de l'interface : « Avantage aux Blancs, environ
 *    un pion » est immédiatement compris, là où « +1,1 » demande d'être initié ;
 *  - une jauge dont la part blanche suit l'évaluation, avec l'évaluation
 *    chiffrée au-dessus.
 *
 * @param evals liste des évaluations (centipions), du début à la fin de la partie.
 */
class Jauge(private val evals: () -> List<Int>) : JPanel() {

    /**
     * When null, the title is drawn in dark grey (60, 60, 60).
     */
    var texteCouleur: Color? = null

    init {
        // Not opaque, so the parent shows around the rounded bar.
        isOpaque = false
        preferredSize = Dimension(240, 56)
        getAccessibleContext().accessibleName = tr("Qui gagne ?", "Who is winning?")
    }

    /** La position actuelle, en une phrase lisible. */
    fun phrase(): String {
        val e = evals().lastOrNull() ?: return tr(
            "Pas encore d'évaluation.",
            "No evaluation yet.",
        )
        // The number is formatted in the default locale, so French shows "2,5" where English shows
        // "2.5".
        val pions = abs(e) / 100.0
        val fmt = "%.1f".format(pions)
        return when {
            // Under 30 centipawns either way counts as balanced, whatever the sign.
            pions < 0.3 -> tr("Partie équilibrée.", "The game is balanced.")
            e > 0 -> tr(
                "Avantage aux Blancs, environ $fmt pion(s).",
                "White is better by about $fmt pawn(s).",
            )
            else -> tr(
                "Avantage aux Noirs, environ $fmt pion(s).",
                "Black is better by about $fmt pawn(s).",
            )
        }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val evals = evals()
        val e = evals.lastOrNull()

        val marge = 4
        // At the preferred height of 56, the bar starts at y = 28 and is 21 px tall. It is never
        // shorter than 12 px.
        val y = (height * 0.50).toInt()
        val hauteur = (height * 0.38).toInt().coerceAtLeast(12)
        val largeur = width - marge * 2

        // Titre au-dessus de la jauge (le texte précis, pour qui le lit).
        g.font = g.font.deriveFont(Font.BOLD, (height * 0.20f).coerceIn(9f, 13f))
        g.color = texteCouleur ?: Color(60, 60, 60)
        val titre = if (e == null) tr(
            "Qui gagne ? — pas encore d'évaluation (analyse en direct)",
            "Who is winning? — no evaluation yet (live analysis)",
        ) else "${tr("Qui gagne ? ", "Who is winning? ")}${if (e >= 0) "+" else ""}${"%.1f".format(e / 100.0)}"
        // The title baseline sits 6 px above the bar.
        g.drawString(titre, marge, y - 6)

        // Fond neutre.
        g.color = Color(30, 30, 30)
        // An arc equal to the height gives fully rounded ends.
        g.fillRoundRect(marge, y, largeur, hauteur, hauteur, hauteur)

        // Part des Blancs : une courbe de confiance (un grand avantage ne déborde
        // pas la jauge, il l'amène simplement tout près du bord).
        val part = if (e == null) 0.5 else 1.0 / (1.0 + exp(-e / 350.0))
        // The clip is saved so the rounded clip below can be undone after the white fill.
        val clip = g.clip
        g.clip = RoundRectangle2D.Double(
            marge.toDouble(), y.toDouble(), largeur.toDouble(), hauteur.toDouble(), hauteur.toDouble(), hauteur.toDouble(),
        )
        g.color = Color(245, 245, 240)
        // Examples: e = 0 gives 0.5, e = +350 gives about 0.73, e = -350 gives about 0.27. The
        // value never reaches 0 or 1.
        g.fillRect(marge, y, (largeur * part).toInt(), hauteur)
        g.clip = clip

        // Le point de partage.
        g.color = Color(150, 150, 150)
        // The midline marks the 0.5 share, an even evaluation.
        g.drawLine(marge + largeur / 2, y, marge + largeur / 2, y + hauteur)

        // Disposes the copy from create(), so g0's state is left untouched.
        g.dispose()
    }
}
