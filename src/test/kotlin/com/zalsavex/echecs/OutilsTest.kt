/*
 * Runs three command-line tools in process and checks what they print or write: the match runner,
 * the board image and the opening table builder. sortie swaps System.out for a UTF-8 buffer while
 * the block runs. It restores the previous stream even if the block throws, so captured text stays
 * out of the other tests.
 */
package com.zalsavex.echecs

import com.zalsavex.echecs.bureau.Ouvertures
import com.zalsavex.echecs.bureau.Planche
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OutilsTest {
    @TempDir lateinit var dossier: File

    private fun sortie(bloc: () -> Unit): String {
        val avant = System.out
        val tampon = ByteArrayOutputStream()
        System.setOut(PrintStream(tampon, true, "UTF-8"))
        try { bloc() } finally { System.setOut(avant) }
        return tampon.toString("UTF-8")
    }

    // J29 : une partie par série ; une ligne de bilan par série d'Elo.
    @Test fun match() {
        // Only lines starting with "Elo " are kept; the rating pair is the text before " ->", and
        // with argument 1 every line must contain "/ 1)".
        val lignes = sortie { Match.main(arrayOf("1")) }.lines().filter { it.startsWith("Elo ") }
        assertEquals(listOf("1200 contre 800", "1600 contre 1200", "2000 contre 1600", "2200 contre 2000"),
            lignes.map { it.removePrefix("Elo ").substringBefore(" ->") })
        lignes.forEach { assertTrue(Regex("/ 1\\)").containsMatchIn(it), it) }
    }

    // J30
    @Test fun planche() {
        val f = File(dossier, "planche.png")
        Planche.main(arrayOf(f.path))
        val img = ImageIO.read(f)
        assertEquals(960 to 640, img.width to img.height)
    }

    // J31 : une ligne lue, une ligne au coup illégal comptée et écartée.
    @Test fun ouvertures() {
        // Five TSV files, a to e, are written and only a has rows. Its second row plays 1...Ke7
        // after 1. e4, onto a square the e7 pawn still holds, so it is counted as unreadable.
        for (n in "abcde") File(dossier, "$n.tsv").writeText("eco\tname\tpgn\n" + if (n == 'a')
            "C01\tFrench Defense: Exchange Variation\t1. e4 e6 2. d4 d5 3. exd5 exd5\nB00\tBroken\t1. e4 Ke7\n" else "")
        val out = File(dossier, "ouvertures.tsv")
        val dit = sortie { Ouvertures.main(arrayOf(dossier.path, out.path)) }
        assertEquals("1 ouvertures écrites, 1 illisibles", dit.trim())
        // The output line keys the position after the moves by a FEN without move counters,
        // followed by the ECO code, the English name and the French name.
        assertEquals("rnbqkbnr/ppp2ppp/8/3p4/3P4/8/PPP2PPP/RNBQKBNR w KQkq -\tC01\t" +
            "French Defense: Exchange Variation\tDéfense française : variante échange\n", out.readText())
    }
}
