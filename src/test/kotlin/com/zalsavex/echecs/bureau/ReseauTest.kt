/*
 * Checks how Adversaire uses a move-scoring network loaded by ReseauOnnx, with tiny models written
 * by ModeleOnnx into a temporary home. The companion points user.home at that directory and
 * restores it afterwards. Each test empties the model folder, so files from one test never reach
 * the next. The tests cover loading and playing both colours, the net that refuses a losing top
 * choice, and falling back to search with no model, with the setting switched off, or with bad
 * output. They also cover the window loading the network by itself.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Adversaire
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.ReseauHumain
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReseauTest {
    companion object {
        /**
         * Captured when the companion is first initialised, before avant changes user.home.
         */
        private val ancienHome = System.getProperty("user.home")
        private val home: File = Files.createTempDirectory("reseau").toFile()
        // Sans APPDATA (Linux), chercher() regarde sous user.home.
        private val dossier = File(home, "Zalsavex/Echecs")

        @JvmStatic @BeforeAll fun avant() {
            // Skipped where APPDATA is set, since chercher then looks elsewhere.
            assumeTrue(System.getenv("APPDATA") == null)
            System.setProperty("user.home", home.path)
        }

        @JvmStatic @AfterAll fun apres() {
            System.setProperty("user.home", ancienHome)
            home.deleteRecursively()
        }
    }

    /**
     * Matches the method label in French or English.
     */
    private val reseau = Regex("réseau|network")

    /**
     * listFiles gives null if the folder was never created, so nothing happens then.
     */
    @AfterEach fun vider() { dossier.listFiles()?.forEach { it.delete() } }

    /**
     * Fails unless a move is returned and it is among the legal moves.
     */
    private fun legal(a: Adversaire, pos: Position, partie: List<Position> = emptyList()): Coup {
        val c = assertNotNull(a.choisir(pos, partie))
        assertTrue(c in pos.coupsLegaux())
        return c
    }

    @Test fun leReseauTrouveJoueLesDeuxCamps() {
        // Un grand fichier illisible est sauté : le petit est chargé.
        File(dossier.apply { mkdirs() }, ReseauOnnx.NOM_GRAND).writeText("pas un modèle")
        ModeleOnnx.ecrire(File(dossier, ReseauOnnx.NOM_PETIT))
        // Fixed seed 1 makes the choice repeatable.
        val a = Adversaire(1500, Random(1)).apply { reseau = ReseauOnnx.chercher() }
        assertNotNull(a.reseau)
        assertEquals(ReseauOnnx.NOM_PETIT, ReseauOnnx.fichierCharge?.name)

        val depart = Position.depart()
        legal(a, depart)
        assertTrue(a.dernierRapport!!.methode.contains(reseau))
        // The top candidate is e2e4 (12→28) or d2d4 (11→27), the two moves the model boosts.
        assertTrue(a.dernierRapport!!.candidats.first().first in setOf(Coup(12, 28), Coup(11, 27)))
        // Aux Noirs, le plateau est retourné : après Cf3, e7e5 / d7d5 ont la faveur du réseau.
        val apresCf3 = depart.jouer(Coup(6, 21))
        legal(a, apresCf3, listOf(depart))
        // 52→36 is e7e5 and 51→35 is d7d5.
        assertTrue(a.dernierRapport!!.candidats.first().first in setOf(Coup(52, 36), Coup(51, 35)))
    }

    @Test fun leFiletRefuseLaGaffeDuReseau() {
        // Le réseau veut Dxd5 (cavalier défendu par e6) : la dame est perdue.
        val pos = Position.depuisFen("6k1/ppp2ppp/4p3/3n4/8/8/PPP2PPP/3Q2K1 w - - 0 1")
        val a = Adversaire(1500, Random(1))
        a.reseau = ReseauHumain(ReseauOnnx(ModeleOnnx.ecrire(File(dossier, ReseauOnnx.NOM_PETIT))))
        val c = legal(a, pos)
        // The network ranks Qxd5 (3→35) first, yet the move actually played differs.
        assertEquals(Coup(3, 35), a.dernierRapport!!.candidats.first().first)
        assertTrue(c != Coup(3, 35))
        assertTrue(a.dernierRapport!!.methode.contains(Regex("filet|blunder")))
    }

    @Test fun sansModeleLaRechercheJoue() {
        // With an empty folder, no model is found.
        assertNull(ReseauOnnx.chercher())
        val a = Adversaire(1500, Random(1))
        legal(a, Position.depart())
        assertTrue(!a.dernierRapport!!.methode.contains(reseau))
    }

    @Test fun leReglageCoupeLeReseau() {
        ModeleOnnx.ecrire(File(dossier, ReseauOnnx.NOM_PETIT))
        Prefs.mettre("reseau.desactive", true)
        // finally removes the setting even if the assertion fails, so later tests still find the
        // model.
        try { assertNull(ReseauOnnx.chercher()) } finally { Prefs.enlever("reseau.desactive") }
    }

    @Test fun uneSortieTropCourteRendLaMainALaRecherche() {
        // Sortie de 64 scores au lieu de 4096 : l'indice d'un coup déborde.
        val a = Adversaire(1500, Random(1))
        // The 64-score output is too short for the 4096 from–to indices.
        a.reseau = ReseauHumain(ReseauOnnx(ModeleOnnx.ecrire(File(dossier, ReseauOnnx.NOM_PETIT), n = 64)))
        var erreur: Throwable? = null
        // surRepli receives the error raised when the network fails.
        a.surRepli = { erreur = it }
        legal(a, Position.depart())
        assertIs<IndexOutOfBoundsException>(erreur)
        // After that failure the network is dropped and search plays.
        assertNull(a.reseau)
        assertTrue(!a.dernierRapport!!.methode.contains(reseau))
    }

    @Test fun laFenetreChargeLeReseauEtJoueParLui() {
        ModeleOnnx.ecrire(File(dossier.apply { mkdirs() }, ReseauOnnx.NOM_PETIT))
        Prefs.mettre("pseudoDemande", true); Prefs.mettre("chesscom.demande", true)
        lateinit var f: Fenetre
        javax.swing.SwingUtilities.invokeAndWait { f = Fenetre() }
        val champ = Fenetre::class.java.getDeclaredField("reseau").apply { isAccessible = true }
        val fin = System.currentTimeMillis() + 10_000
        // The window loads the network in the background; this polls the private reseau field for
        // up to 10 s.
        while (champ.get(f) == null) { check(System.currentTimeMillis() < fin); Thread.sleep(50) }
        val transparence = Fenetre::class.java.getDeclaredField("pageStats").apply { isAccessible = true }.get(f) as PageStats
        fun textes(): String { var t = ""; javax.swing.SwingUtilities.invokeAndWait {
            t = generateSequence(listOf<java.awt.Component>(transparence)) { l -> l.flatMap { (it as? java.awt.Container)?.components?.toList() ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<javax.swing.JLabel>().joinToString(" ") { it.text ?: "" } }; return t }
        javax.swing.SwingUtilities.invokeAndWait { f.nouvellePartie(); f.saisir("e2 e4") }
        // Allows 8 s more for the statistics page to name the human network.
        while (!textes().contains(Regex("réseau humain|human network"))) { check(System.currentTimeMillis() < fin + 8_000); Thread.sleep(100) }
        javax.swing.SwingUtilities.invokeAndWait { f.dispose() }
    }
}
