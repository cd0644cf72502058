/*
 * Checks that Interprete.lire turns typed or spoken French and English text into a Saisie for a
 * given position. The result can be a valid move, an ambiguous list, a promotion still to choose,
 * an illegal move with its reason, or text that is not understood. lire builds the position from a
 * FEN, or uses the start position when none is given. The @AfterTest hook puts the language back
 * to French because some tests switch it to English.
 */
package com.zalsavex.echecs

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class InterpreteTest {

    private val depart = Position.depart()
    private fun lire(t: String, fen: String? = null) =
        Interprete.lire(t, if (fen == null) depart else Position.depuisFen(fen))

    @AfterTest
    fun langue() { Langue.actuelle = Langue.FR }

    @Test
    fun casesEcritesEtDites() {
        for (t in listOf("e2 e4", "e2-e4", "E2E4", "e4", "pion e4", "e deux e quatre", "e two to e four"))
            // Squares are numbered a1 = 0 to h8 = 63 rank by rank, so e2 is 4 + 8 × 1 = 12 and e4
            // is 4 + 8 × 3 = 28.
            assertEquals(Saisie.Valide(Coup(12, 28)), lire(t), t)
    }

    @Test
    fun notationEtNomsDePieces() {
        for (t in listOf("Nf3", "Cf3", "nf3", "Cg1-f3", "knight f3", "cavalier g1 f3", "cavalier gé un èf trois"))
            // Here g1 = 6 and f3 = 5 + 16 = 21; "gé" and "èf" are the spelled-out French names of
            // the files.
            assertEquals(Saisie.Valide(Coup(6, 21)), lire(t), t)
    }

    @Test
    fun pionAvantPieceSansNomEtPrise() {
        // A white pawn on e4 and a queen on d1 can both take on d5. The bare square goes to the
        // pawn (28 to 35), and naming the queen picks d1 = 3.
        val fen = "4k3/8/8/3p4/4P3/8/8/3QK3 w - - 0 1"
        assertEquals(Saisie.Valide(Coup(28, 35)), lire("d5", fen))
        assertEquals(Saisie.Valide(Coup(28, 35)), lire("exd5", fen))
        assertEquals(Saisie.Valide(Coup(3, 35)), lire("dame prend d5", fen))
    }

    @Test
    fun ambiguiteEtDepartPrecise() {
        val fen = "4k3/8/8/8/8/8/8/1N3N1K w - - 0 1"
        // Knights on b1 (1) and f1 (5) both reach d2 (11), so the bare square lists both moves; a
        // start file, written or spoken, decides between them.
        assertEquals(Saisie.Ambigu(listOf(Coup(1, 11), Coup(5, 11))), lire("d2", fen))
        assertEquals(Saisie.Valide(Coup(1, 11)), lire("Nbd2", fen))
        assertEquals(Saisie.Valide(Coup(5, 11)), lire("cavalier effe dé deux", fen))
    }

    @Test
    fun lettreRSelonLaLangue() {
        // R stands for the king in French and for the rook in English, so the same text moves the
        // king from e1 (4) or the rook from a1 (0) to d1 (3).
        val fen = "4k3/8/8/8/8/8/8/R3K3 w - - 0 1"
        assertEquals(Saisie.Valide(Coup(4, 3)), lire("Rd1", fen))
        Langue.actuelle = Langue.EN
        assertEquals(Saisie.Valide(Coup(0, 3)), lire("Rd1", fen))
    }

    @Test
    fun roques() {
        val fen = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"
        // A bare "roque" with both castlings open is ambiguous; castling is given as the king's
        // move, e1 to g1 (4 to 6) or e1 to c1 (4 to 2).
        assertEquals(Saisie.Ambigu(listOf(Coup(4, 6), Coup(4, 2))), lire("roque", fen))
        for (t in listOf("petit roque", "O-O", "0-0+", "castles kingside")) assertEquals(Saisie.Valide(Coup(4, 6)), lire(t, fen), t)
        for (t in listOf("grand roque", "0-0-0", "castle queenside")) assertEquals(Saisie.Valide(Coup(4, 2)), lire(t, fen), t)
        // From the start position castling is blocked, so the text is recognised and answered as
        // Illegal with a reason, not Incompris.
        assertEquals(Saisie.Illegal("Ce roque n'est pas possible."), lire("petit roque"))
    }

    @Test
    fun promotionDemandeeOuDonnee() {
        val fen = "k7/4P3/8/8/8/8/8/4K3 w - - 0 1"
        // With no piece named, a pawn move to the last rank asks for the promotion piece, which
        // otherwise becomes the third argument of Coup.
        assertEquals(Saisie.PromotionDemandee(52, 60), lire("e8", fen))
        for ((t, p) in listOf("e8=Q" to DAME, "e8D" to DAME, "e7 e8 dame" to DAME, "e8=R" to TOUR, "promotion cavalier" to CAVALIER))
            assertEquals(Saisie.Valide(Coup(52, 60, p)), lire(t, fen), t)
    }

    @Test
    fun coupsIllegauxAvecRaison() {
        // Each reason names the cause: a move the piece cannot make, an empty start square, or an
        // opponent's piece.
        assertEquals(Saisie.Illegal("Ce coup n'est pas permis."), lire("e2 e5"))
        assertEquals(Saisie.Illegal("Il n'y a pas de pièce en e3."), lire("e3 e4"))
        assertEquals(Saisie.Illegal("La pièce en e7 n'est pas à vous."), lire("e7 e5"))
        Langue.actuelle = Langue.EN
        // Fou cloué par la tour e8.
        assertEquals(Saisie.Illegal("That move would leave your king in check."), lire("Bd3", "4r1k1/8/8/8/8/8/4B3/4K3 w - - 0 1"))
    }

    @Test
    fun texteQuiNEstPasUnCoup() {
        // The empty string, chat, a lone piece name, and text with a stray extra square or letter
        // all give Incompris.
        for (t in listOf("", "bonjour, ça va ?", "roi", "e2 e4 e6", "e2 e4 b"))
            assertEquals(Saisie.Incompris, lire(t), t)
    }
}
