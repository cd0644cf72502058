/*
 * Draws the AI's candidate moves as rows showing move text, signed score and a bar sized by the
 * row's share. Assigning lignes resets the preferred height and triggers relayout and repaint.
 * paintComponent then draws each row at a fixed 24 px pitch below a 30 px header, or a placeholder
 * message when the list is empty.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

/**
 * Список ходов-кандидатов ИИ: для каждого хода — оценка и вероятность
 * быть сыгранным в процентах.
 */
class Candidats : JPanel() {
    init {
        background = Color.WHITE
        preferredSize = Dimension(420, 60)
    }

    var lignes: List<Triple<String, Int, Double>> = emptyList()
        set(v) { field = v
            // Height is a 30 px header plus 24 px per row, keeping room for one row when the list
            // is empty; for 3 rows that is 30 + 72 = 102.
            preferredSize = Dimension(420, 30 + 24 * maxOf(1, v.size))
            revalidate(); repaint() }

    override fun paintComponent(g0: Graphics) {
        super.paintComponent(g0)
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setFont(Font("SansSerif", Font.BOLD, 14))
        g.setColor(Color(30, 30, 40))
        g.drawString(tr("Coups envisagés (score, chance d'être joué)",
                        "Candidate moves (score, chance of being played)"), 10, 18)
        g.setFont(Font("Monospaced", Font.PLAIN, 13))
        if (lignes.isEmpty()) {
            g.setColor(GRIS)
            g.drawString(tr("L'IA n'a pas encore joué.", "The AI has not played yet."), 10, 44)
            return
        }
        // The text columns take 230 px and part is a fraction from 0 to 1, so at width 420 with
        // part 0.5 the bar is (420 - 230) * 0.5 = 95 px.
        val barMax = width - 230
        lignes.forEachIndexed { i, (lan, cp, part) ->
            val y = 30 + i * 24
            g.setColor(Color(30, 30, 40)); g.drawString(lan.padEnd(8), 10, y + 15)
            g.drawString("%+6d".format(cp), 80, y + 15)
            // The first row gets the strong BLEU fill and the other rows a lighter blue.
            g.setColor(if (i == 0) BLEU else Color(147, 180, 245))
            // At least 2 px wide so a 0 % move still shows a sliver. The label starts 6 px past the
            // bar's end, at 156 plus the same width.
            g.fillRoundRect(150, y + 3, maxOf(2, (barMax * part).toInt()), 15, 6, 6)
            g.setColor(Color(30, 30, 40))
            g.drawString("%3.0f %%".format(part * 100), 156 + maxOf(2, (barMax * part).toInt()), y + 15)
        }
    }
}
