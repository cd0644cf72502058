/*
 * Records a chess game as three parallel lists: positions, moves and the SAN text of each move, so
 * that the current position is always the last stored one. jouer checks a move against the current
 * legal moves, builds its announcement from the position before the move, then extends all three
 * lists. annuler shrinks all three lists together. etat classifies the current position,
 * annonceFin turns that result into a French or English sentence through tr, and texteNotation
 * prints the numbered move list.
 */
package com.zalsavex.echecs

class Partie(depart: Position = Position.depart()) {
    /**
     * Starts with the start position and always holds one entry more than coups, so position never
     * reads an empty list.
     */
    private val positions:ArrayList<Position> = arrayListOf(depart)
    private val coups = ArrayList<Coup>()
    private val notations = ArrayList<String>()

    val position: Position
        get() = positions.last()

    val historique: List<Coup>
        get() = coups

    val notationsJouees: List<String>
        get() = notations

    fun coupsLegaux(): List<Coup> = position.coupsLegaux()

    /** Plays [c] if it is legal and returns its announcement, or null if the move is illegal. */
    fun jouer(c: Coup): Annonce? {
        val legaux = position.coupsLegaux()
        if (!legaux.contains(c)) {
            return null
        }
        // Both texts are built from the position before the move, and the full legal list is
        // passed to Notation.san.
        val annonce = Annonce(Notation.san(position, c, legaux), Notation.parle(position, c))
        coups.add(c)
        notations.add(annonce.san)
        // Appended last, so position still returns the pre-move position during the steps above.
        positions.add(position.jouer(c))
        return annonce
    }

    /** Takes back the last move; returns false when there is nothing to undo. */
    fun annuler(): Boolean {
        if (coups.isEmpty()) {
            return false
        }
        // All three lists are trimmed together so their sizes stay in step.
        coups.removeAt(coups.size - 1)
        notations.removeAt(notations.size - 1)
        positions.removeAt(positions.size - 1)
        return true
    }

    fun etat(): Etat {
        val p = position
        // This check comes first, so a mate or stalemate wins over every draw rule below.
        if (p.coupsLegaux().isEmpty()) {
            return if (p.enEchec()) Etat.MAT else Etat.PAT
        }
        if (p.materielInsuffisant()) {
            return Etat.NULLE_MATERIEL
        }
        if (p.demiCoups >= 100) {
            return Etat.NULLE_50_COUPS
        }
        // Threefold repetition: same position key seen at least three times
        val cle = p.cle()
        // The count includes the current position, so two earlier matches reach 3.
        if (positions.count { it.cle() == cle } >= 3) {
            return Etat.NULLE_REPETITION
        }
        return Etat.EN_COURS
    }

    fun annonceFin(): String? = when (etat()) {
        Etat.EN_COURS -> null
        // White to move in a mated position means White is mated.
        Etat.MAT -> if (position.traitAuxBlancs)
            tr("\u00c9chec et mat. Les noirs gagnent.", "Checkmate. Black wins.")
        else
            tr("\u00c9chec et mat. Les blancs gagnent.", "Checkmate. White wins.")
        Etat.PAT -> tr("Pat. Partie nulle.", "Stalemate. The game is a draw.")
        Etat.NULLE_MATERIEL -> tr(
            "Partie nulle : il ne reste pas assez de pi\u00e8ces pour mater.",
            "Draw: not enough pieces left to checkmate."
        )
        Etat.NULLE_50_COUPS -> tr(
            "Partie nulle : cinquante coups sans prise ni coup de pion.",
            "Draw: fifty moves without a capture or a pawn move."
        )
        Etat.NULLE_REPETITION -> tr(
            "Partie nulle : la m\u00eame position est apparue trois fois.",
            "Draw: the same position appeared three times."
        )
    }

    /** Move list in numbered algebraic notation, e.g. "1. e4 e5 2. Nf3". */
    fun texteNotation(): String {
        val sb = StringBuilder()
        val premierNumero = positions.first().numero
        var blancAuTrait = positions.first().traitAuxBlancs
        // Example: Black to move at numero 5 with ["e5","Nf3"] gives "5... e5 6. Nf3".
        var n = premierNumero
        notations.forEachIndexed { i, san ->
            if (blancAuTrait) {
                sb.append(n).append(". ")
            } else if (i == 0) {
                // Game starting with Black to move
                sb.append(n).append("... ")
            }
            sb.append(san).append(' ')
            if (!blancAuTrait) {
                n++
            }
            blancAuTrait = !blancAuTrait
        }
        return sb.toString().trim()
    }
}
