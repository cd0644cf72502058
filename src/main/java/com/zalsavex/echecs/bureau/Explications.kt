/*
 * Builds guided explanations made of arrowed steps, either for a played move judged imprecise or
 * worse, or for a single suggested move. pourBilan adds a red step for the move played, an orange
 * step for the opponent's first reply if it is legal after that move, and a green step for the
 * best move if it is legal in the starting position. pourConseil always yields exactly one blue
 * step. Both builders draw their id from one shared counter.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.BilanCoup
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.Qualite
import com.zalsavex.echecs.tr

/** Construit les explications guidées (étapes fléchées) d'un coup joué ou d'un conseil. */
object Explications {
    /**
     * Shared by both builders and incremented before use, so the first explanation gets id 1 and
     * ids keep rising across bilans and hints.
     */
    private var compteur = 0

    fun pourBilan(posAvant: Position, b: BilanCoup): Explication? {
        // Returns null when the quality ranks below IMPRECISION or the best move is the move
        // played; otherwise the result always holds the red step plus zero, one or two more.
        if (b.qualite < Qualite.IMPRECISION || b.meilleur == b.coup) return null
        val etapes = mutableListOf<Etape>()
        // 1. le coup joué (erreur)
        etapes.add(Etape(posAvant, b.coup, CouleurFleche.ROUGE,
            tr("Vous avez joué : ", "You played: ") + Notation.parle(posAvant, b.coup) + ".",
            tr("Vous avez joué : ", "You played: ") + Notation.parle(posAvant, b.coup, true) + "."))
        // 2. la réponse de l'adversaire : premier coup de la suite
        val apres = posAvant.jouer(b.coup)
        // Only the first move of the following line is shown, and only if it is legal in the
        // position reached after the played move.
        b.suiteApres.firstOrNull()?.let { cReponse ->
            if (apres.coupsLegaux().contains(cReponse)) {
                etapes.add(Etape(apres, cReponse, CouleurFleche.ORANGE,
                    tr("L'adversaire peut répondre : ", "Your opponent can reply: ") + Notation.parle(apres, cReponse) + ".",
                    tr("L'adversaire peut répondre : ", "Your opponent can reply: ") + Notation.parle(apres, cReponse, true) + "."))
            }
        }
        // 3. le meilleur coup
        if (posAvant.coupsLegaux().contains(b.meilleur)) {
            etapes.add(Etape(posAvant, b.meilleur, CouleurFleche.VERT,
                tr("Il valait mieux : ", "Better was: ") + Notation.parle(posAvant, b.meilleur) + ".",
                tr("Il valait mieux : ", "Better was: ") + Notation.parle(posAvant, b.meilleur, true) + "."))
        }
        // The title comes from the quality's parle label.
        return Explication(++compteur, etapes, b.qualite.parle)
    }

    /**
     * No legality check here: the hint move is wrapped as given.
     */
    fun pourConseil(pos: Position, c: Coup): Explication =
        Explication(++compteur, listOf(
            Etape(pos, c, CouleurFleche.BLEU,
                tr("Je vous conseille : ", "I suggest: ") + Notation.parle(pos, c) + ".",
                tr("Je vous conseille : ", "I suggest: ") + Notation.parle(pos, c, true) + ".")),
            tr("Conseil", "Hint"))
}
