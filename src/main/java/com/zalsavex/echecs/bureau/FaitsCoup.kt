package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.CAVALIER
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.PION
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.ROI
import kotlin.math.abs

/** Faits lisibles d'un coup joué, calculés sur les deux positions encadrantes. */
class FaitsCoup(avant: Position, apres: Position, c: Coup) {
    val piece = avant.cases[c.de]
    val cavalier = abs(piece) == CAVALIER
    /**
     * A pawn changing file onto an empty square is counted as an en passant capture.
     */
    val enPassant = abs(piece) == PION && c.de % 8 != c.vers % 8 && avant.cases[c.vers] == 0
    val prise = avant.cases[c.vers]
    val priseQuelconque = prise != 0 || enPassant
    val roque = abs(piece) == ROI && abs(c.vers % 8 - c.de % 8) == 2
    // Cases de départ et d'arrivée de la tour qui bouge dans le roque, ou null si pas de roque.
    val tour: Pair<Int, Int>? = if (!roque) null else {
        val r = c.de / 8 * 8
        // Toward column 7, the rook goes from 7 to 5; otherwise it goes from 0 to 3, on the king's
        // rank.
        if (c.vers % 8 > c.de % 8) Pair(r + 7, r + 5) else Pair(r, r + 3)
    }
    val promotion = c.promotion != 0
    /**
     * This is the checked king's square for the side now to move, or -1.
     */
    val echec = if (apres.enEchec()) apres.caseDuRoi(apres.traitAuxBlancs) else -1
    val pieceArrivee = apres.cases[c.vers]
}
