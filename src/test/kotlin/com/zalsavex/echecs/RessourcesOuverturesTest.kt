/*
 * Loads the opening data shipped with the program through the same code that uses it. The first
 * test replays every line of every catalogue opening in an Entrainement. It checks at each step
 * that the expected move matches the book, and alternates player and opponent moves until the
 * training ends. The second test feeds the positions of an Italian Game to Ouvertures.reconnaitre
 * and checks the code and both names.
 */
package com.zalsavex.echecs

import com.zalsavex.echecs.bureau.Ouvertures
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Les fichiers d'ouvertures livrés, lus par le code qui s'en sert. */
class RessourcesOuverturesTest {

    @Test
    fun `chaque ligne du catalogue livre se joue jusqu'au bout`() {
        val toutes = CatalogueOuvertures.toutes
        // The catalogue must offer openings for both sides, and every opening must have at least
        // two lines.
        assertTrue(toutes.any { it.campBlancs } && toutes.any { !it.campBlancs })
        for (o in toutes) {
            assertTrue(o.lignes.size >= 2, o.id)
            for ((i, l) in o.lignes.withIndex()) {
                // Un coup illégal arrête la ligne dans le livre : le coup attendu ne suit plus.
                val e = Entrainement(o, ligneChoisie = i)
                for (u in l.coups) {
                    val c = e.coupAttendu()
                    assertEquals(u, c?.toString(), "${o.id} : ${l.nomFr}")
                    if (e.aMoi()) e.jouerJoueur(c!!) else e.jouerAdversaire()
                }
                assertTrue(e.termine())
            }
        }
    }

    @Test
    fun `la table livree reconnait la partie italienne`() {
        var p = Position.depart()
        val positions = mutableListOf(p)
        for (u in listOf("e2e4", "e7e5", "g1f3", "b8c6", "f1c4")) {
            // Each move is found by its UCI text among the legal moves, and every position,
            // including the start, is kept for recognition.
            p = p.jouer(p.coupsLegaux().first { it.toString() == u })
            positions += p
        }
        val o = Ouvertures.reconnaitre(positions)!!
        assertEquals("C50", o.eco)
        assertEquals("Italian Game", o.en)
        assertEquals("Partie italienne", o.fr)
    }
}
