/*
 * Tests the chess rules: legal move generation through perft counts, end-of-game states, algebraic
 * and spoken notation, FEN reading and writing, and the speech rate mapping of Personnage. The
 * helpers build moves from UCI text and replay them in a Partie. Each move goes through !!, so a
 * test fails at once if Partie.jouer returns null. The language is reset to French after each
 * test.
 */
package com.zalsavex.echecs

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ReglesTest {
    @AfterTest fun langue() { Langue.actuelle = Langue.FR }

    /**
     * Counts leaf positions at depth d by recursion; at depth 1 it counts the legal moves without
     * playing them.
     */
    private fun perft(p: Position, d: Int): Long =
        if (d == 1) p.coupsLegaux().size.toLong() else p.coupsLegaux().sumOf { perft(p.jouer(it), d - 1) }

    /**
     * The two squares come from the first four characters; any fifth character gives piece code 5,
     * which the notation test writes as =Q.
     */
    private fun coup(uci: String) =
        Coup(caseDepuisNom(uci.substring(0, 2)), caseDepuisNom(uci.substring(2, 4)), if (uci.length > 4) 5 else 0)

    /**
     * Empty pieces of the split are dropped, so the default empty string plays no move.
     */
    private fun partie(fen: String = Position.FEN_DEPART, coups: String = "") =
        Partie(Position.depuisFen(fen)).apply { coups.split(" ").filter { it.isNotEmpty() }.forEach { jouer(coup(it))!! } }

    // Valeurs de référence publiées (position de départ, « Kiwipete », positions 3 à 5).
    @Test fun perft() {
        // 8902 is the number of positions reached after three plies from the start.
        assertEquals(8902, perft(Position.depart(), 3))
        assertEquals(97862, perft(Position.depuisFen("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1"), 3))
        assertEquals(43238, perft(Position.depuisFen("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1"), 4))
        assertEquals(9467, perft(Position.depuisFen("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1"), 3))
        assertEquals(62379, perft(Position.depuisFen("rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ - 1 8"), 3))
    }

    @Test fun etats() {
        // Fool's mate: black mates on its second move.
        val mat = partie(coups = "f2f3 e7e5 g2g4 d8h4")
        assertEquals(Etat.MAT, mat.etat())
        assertEquals("Échec et mat. Les noirs gagnent.", mat.annonceFin())
        assertEquals(Etat.PAT, partie("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").etat())
        assertEquals(Etat.NULLE_MATERIEL, partie("8/8/4k3/8/3b4/8/7B/K7 w - - 0 1").etat())  // fous de même couleur
        assertEquals(Etat.EN_COURS, partie("8/8/4k3/3b4/8/8/7B/K7 w - - 0 1").etat())      // couleurs opposées
        // The counter starts at 99 half-moves, and one quiet rook move takes it to 100, the
        // fifty-move limit.
        assertEquals(Etat.NULLE_50_COUPS, partie("8/8/4k3/8/8/8/8/K6R w - - 99 80", "h1h2").etat())
        // After one knight shuffle the start position has appeared twice, which is not yet a draw;
        // the second shuffle brings it back a third time.
        val rep = partie(coups = "g1f3 g8f6 f3g1 f6g8")
        assertEquals(Etat.EN_COURS, rep.etat())
        "g1f3 g8f6 f3g1 f6g8".split(" ").forEach { rep.jouer(coup(it)) }
        assertEquals(Etat.NULLE_REPETITION, rep.etat())
        // Once the game is drawn, jouer refuses any move and returns null.
        assertNull(rep.jouer(coup("e2e5")))
    }

    @Test fun notation() {
        Langue.actuelle = Langue.EN
        assertEquals("1. f3 e5 2. g4 Qh4#", partie(coups = "f2f3 e7e5 g2g4 d8h4").texteNotation())
        // e4 a6 e5 f5 : prise en passant, puis capture de pièce avec échec.
        val p = partie(coups = "e2e4 a7a6 e4e5 f7f5")
        // After f7f5 the FEN carries f6 as the en passant square, because the white pawn on e5 can
        // take there.
        assertEquals("rnbqkbnr/1pppp1pp/p7/4Pp2/8/8/PPPP1PPP/RNBQKBNR w KQkq f6 0 3", p.position.fen())
        assertEquals("exf6", Notation.san(p.position, coup("e5f6")))
        fun san(fen: String, uci: String) = Notation.san(Position.depuisFen(fen), coup(uci))
        val roques = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"
        assertEquals("O-O", san(roques, "e1g1"))
        assertEquals("O-O-O", san(roques, "e1c1"))
        assertEquals("Rxa8+", san(roques, "a1a8"))
        assertEquals("dxe8=Q#", san("4r1k1/3P1ppp/8/8/8/8/8/K7 w - - 0 1", "d7e8q"))
        // Both rooks reach d1, so the file is added. In N1d2 both knights share the b file, so the
        // rank is used. Qa1b2 needs the full square because queens on a1, a3 and c1 all reach b2,
        // sharing both file and rank with a1.
        assertEquals("Rad1", san("4k3/8/8/8/8/8/4K3/R6R w - - 0 1", "a1d1"))
        assertEquals("N1d2", san("4k3/8/8/8/8/1N6/8/1N2K3 w - - 0 1", "b1d2"))
        assertEquals("Qa1b2", san("4k3/8/8/8/8/Q7/8/Q1Q1K3 w - - 0 1", "a1b2"))
        Langue.actuelle = Langue.FR
        assertEquals("Cf3", san(Position.FEN_DEPART, "g1f3"))
        // The spoken form writes the file and rank letters as French words, then adds capture,
        // promotion and mate in that order.
        assertEquals("Cavalier gé un en èf trois", Notation.parle(Position.depart(), coup("g1f3")))
        assertEquals("Pion dé sept prend la tour en heu huit, promotion en dame, échec et mat",
            Notation.parle(Position.depuisFen("4r1k1/3P1ppp/8/8/8/8/8/K7 w - - 0 1"), coup("d7e8q")))
        assertEquals("Grand roque", Notation.parle(Position.depuisFen(roques), coup("e1c1")))
    }

    @Test fun fen() {
        val kiwipete = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1"
        assertEquals(kiwipete, Position.depuisFen(kiwipete).fen())
        // Sans pion noir à côté de e4, la case en passant n'est pas écrite ; le trait et les
        // roques suivent le coup de roi.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1",
            Position.depart().jouer(coup("e2e4")).fen())
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1",
            Position.depuisFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1").jouer(coup("e1g1")).fen())
        // A board with only three ranks and no move counters is rejected with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { Position.depuisFen("8/8/8 w - -") }
    }

    /** Le débit de la voix Windows, par crans de 5 % bornés à ±6. */
    @Test fun tauxSysteme() {
        // Rates are counted in 5 % steps from 1.0: 0.90 gives -2 and 1.15 gives 3, while 2.0 would
        // give 20 and is capped at 6.
        assertEquals(listOf(-2, 0, 3, 6), listOf(0.90, 1.0, 1.15, 2.0).map { Personnage.tauxSysteme(it) })
    }
}
