package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.DAME
import com.zalsavex.echecs.Position

/** Deux clics de déplacement préparés avant que ce soit son tour. Un seul à la
 *  fois : poser le suivant abandonne l'autre. */
class CoupEnAvance {
    var de = -1; private set          // case d'origine du coup préparé
    var vers = -1; private set        // case d'arrivée : quand elle est posée, le préparé est complet
    var sel = -1; private set         // le premier choix, en attendant le second

    /**
     * True only once a destination is set too, because de and vers are assigned together.
     */
    val prevu: Boolean get() = de >= 0

    fun annuler() { de = -1; vers = -1; sel = -1 }

    /** Lecture du clic : départ, puis d'arrivée, puis rien. Tout clic est consommé. */
    fun toucher(position: Position, joueurBlanc: Boolean, c: Int): Boolean {
        val p = position.cases[c]
        // Positive values are white pieces, negative are black, zero is empty.
        val mienne = p != 0 && (p > 0) == joueurBlanc
        if (vers >= 0) { // un coup est déjà posé : n'importe quel clic efface tout
            annuler()
            if (mienne) { sel = c; return true } // cliquer une pièce : nouveau départ
            return true                          // cliquer ailleurs : effacé, ce qui convient
        }
        // A first click on an empty or enemy square is ignored but still consumed.
        if (sel < 0) { if (mienne) sel = c; return true }
        if (c == sel) { sel = -1; return true }   // second clic sur la même case : annulé
        if (mienne) { sel = c; return true }      // autre pièce à soi : départ différent
        // Legality is not checked here; it is checked only when the move is played.
        de = sel; vers = c; sel = -1
        return true
    }

    /** Le coup préparé, prêt à jouer — null si rien n'est préparé. Remet tout à zéro. */
    fun aJouer(position: Position): Coup? {
        val d = de
        val v = vers
        // Cleared first, so an illegal preparation is dropped rather than kept.
        annuler()
        if (d < 0) return null
        val coups = position.coupsLegaux().filter { it.de == d && it.vers == v }
        // When several legal moves share these squares, promotion to a queen is preferred, otherwise
        // the first one.
        return coups.firstOrNull { it.promotion == DAME } ?: coups.firstOrNull()
    }
}
