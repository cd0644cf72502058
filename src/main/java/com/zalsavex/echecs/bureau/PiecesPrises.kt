package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.tr
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel
import kotlin.math.abs

/**
 * Bandeau des pièces capturées et de l'écart de matériel. Entièrement déduit de la position
 * (les pièces manquantes par rapport à l'armée de départ).
 */
class PiecesPrises(
    private val position: () -> Position,
    private val contraste: () -> Boolean,
) : JPanel() {
    // Couleur du texte ; null = gris par défaut.
    var texteCouleur: Color? = null

    /** 0 = taille automatique selon la hauteur du panneau. */
    var taillePiece = 0

    /** Vrai = affiche l'écart de matériel « +N ». */
    var ecart = true

    /**
     * Kings (6) have no entry here or in depart, so they add no material and are never listed as
     * captured.
     */
    private val valeurs = mapOf(1 to 1, 2 to 3, 3 to 3, 4 to 5, 5 to 9)  // pion..dame
    private val depart = mapOf(5 to 1, 4 to 2, 3 to 2, 2 to 2, 1 to 8)

    init {
        // Nothing fills the background, so the parent shows through.
        isOpaque = false
        preferredSize = Dimension(240, 90)
        getAccessibleContext().accessibleName = tr("Pièces prises", "Captured pieces")
    }

    /** Les pièces de la couleur donnée qui manquent par rapport à l'armée de départ. */
    private fun prises(p: Position, captureesSontNoires: Boolean): List<Int> {
        // Counts the pieces of the captured colour still on the board. The missing pieces are the
        // starting count minus this.
        val restantes = HashMap<Int, Int>()
        for (c in 0 until 64) {
            val v = p.cases[c]
            if (v != 0 && (v < 0) == captureesSontNoires) restantes.merge(abs(v), 1) { a, b -> a + b }
        }
        val out = ArrayList<Int>()
        for (t in listOf(5, 4, 3, 2, 1)) {
            // Clamped at zero because of promotion: with two queens on the board, 1 - 2 would be
            // negative.
            repeat(maxOf(0, (depart[t] ?: 0) - (restantes[t] ?: 0))) { out.add(t) }
        }
        return out
    }

    private fun materiel(p: Position): Int {
        var s = 0
        for (c in 0 until 64) {
            val v = p.cases[c]
            // Positive favours White. For example, if Black has lost only a rook, the sum is 5.
            if (v != 0) s += (valeurs[abs(v)] ?: 0) * if (v > 0) 1 else -1
        }
        return s
    }

    /** Phrase décrivant les pièces prises par chaque camp. */
    fun phrase(): String {
        val p = position()
        return tr("Les Blancs ont pris : ${enMots(prises(p, true))}. " +
            "Les Noirs ont pris : ${enMots(prises(p, false))}.",
            "White has taken: ${enMots(prises(p, true))}. " +
            "Black has taken: ${enMots(prises(p, false))}.")
    }

    override fun paintComponent(g0: Graphics) {
        // Draws on a copy so that the hint, font and colour set here do not carry over to the
        // caller's Graphics.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val p = position()
        val d = materiel(p)   // + : les Blancs ont l'avantage
        // For example, a height of 90 gives 90/2 - 4 = 41, a step of 22 and a font size of 18.45.
        val taille = if (taillePiece > 0) taillePiece else (height / 2 - 4).coerceIn(14, 48)
        val pas = (taille * 0.55).toInt().coerceAtLeast(8)
        g.font = g.font.deriveFont(Font.BOLD, (taille * 0.45f).coerceAtLeast(11f))
        for (ligne in 0 until 2) {
            val captureesSontNoires = ligne == 0   // ligne du haut = Blancs ont pris des noires
            val y = 2 + ligne * (height / 2)
            g.color = texteCouleur ?: Color(90, 90, 90)
            g.drawString(
                if (captureesSontNoires) tr("Blancs ont pris", "White took")
                else tr("Noirs ont pris", "Black took"),
                2, y + g.fontMetrics.ascent - 1)
            var x = 6 + g.fontMetrics.stringWidth(
                if (captureesSontNoires) tr("Blancs ont pris", "White took") else tr("Noirs ont pris", "Black took")) + 8
            for (pi in prises(p, captureesSontNoires)) {
                // Black pieces take a negative code, as in Position.cases.
                Pieces.dessiner(g, if (captureesSontNoires) -pi else pi, x, y, taille, contraste.invoke())
                x += pas
            }
            // Côté « +/- » : toujours du point de vue du camp qui a pris.
            val avance = if (captureesSontNoires) d else -d
            // Only the side that is ahead gets a mark, so equal material shows nothing on either
            // line.
            if (ecart && avance > 0) {
                g.color = Color(20, 120, 50)
                g.drawString("+$avance", x + 6, y + g.fontMetrics.ascent)
            }
        }
        g.dispose()
    }

    private fun enMots(l: List<Int>): String = if (l.isEmpty()) tr("rien", "nothing")
    else l.groupingBy { it }.eachCount().entries.joinToString(", ") { "${it.value} ${Notation.nomPiece(it.key)}" }
}
