/*
 * Runs the online play client end to end against a local Python stub server, started once and
 * shared by every test in the class. The companion picks a port, starts the stub and blocks until
 * the stub prints its first line. The tests then register accounts, exchange invitation codes and
 * post moves through ClientEnLigne, while SuiviPartie builds each move and takes the server's
 * state back in. The ranking test goes through Classement, which reads only ECHECS_SERVEUR, so it
 * is skipped when that variable is unset. The last test drives a real Fenetre on the Swing thread
 * and watches its board and clock follow the server game.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.bureau.tele.Horloge
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import javax.swing.SwingUtilities
import java.nio.file.Path

/** J16 et J17 à travers ClientEnLigne, SuiviPartie et Classement, contre stubs/serveur_en_ligne.py. */
class EnLigneTest {
    /**
     * The server process and base URL are shared by all tests, so accounts and games created by
     * one test are still on the server for the next one.
     */
    companion object {
        private lateinit var serveur: Process
        private lateinit var adresse: String

        @JvmStatic @BeforeAll
        fun demarrer(@TempDir dossier: Path) {
            // Pointing user.home at the temporary folder keeps the identity, preferences and
            // statistics written by these tests out of the real home directory.
            System.setProperty("user.home", dossier.toString())
            // Classement ne lit que ECHECS_SERVEUR : s'il est donné, le serveur prend son port.
            val port = System.getenv("ECHECS_SERVEUR")?.substringAfterLast(':')?.toIntOrNull()
                ?: ServerSocket(0).use { it.localPort }
            // The port comes from ECHECS_SERVEUR when it is set, so a value ending in ":8765"
            // gives 8765. Otherwise a socket bound to port 0 supplies a free port, and use closes
            // it before the stub binds it. The stub's error output is discarded.
            serveur = ProcessBuilder("python3", "stubs/serveur_en_ligne.py", "$port")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // readLine blocks until the stub prints its first line, so no request is sent before
            // it listens; the text of that line is ignored.
            serveur.inputStream.bufferedReader().readLine()   // première ligne : il écoute
            adresse = "http://127.0.0.1:$port"
        }

        @JvmStatic @AfterAll
        fun arreter() = serveur.destroy()
    }

    /**
     * Registers the pseudo with an empty id and key, then returns a second client whose suppliers
     * read "id" and "cle" from the registration reply, so later requests go out as that account.
     */
    private fun compte(pseudo: String): ClientEnLigne {
        val r = ClientEnLigne(adresse, { "" }, { "" }).inscription(pseudo)
        return ClientEnLigne(adresse, { r["id"] as String }, { r["cle"] as String })
    }

    @Test
    fun invitationParCodePuisMatDuBerger() {
        val alice = compte("alice")
        val bruno = compte("bruno")
        // alice takes White at 3+2; bruno needs only the returned code to see and accept the
        // invitation.
        val code = alice.inviter(null, "direct", "blancs", "3+2")["code"] as String
        assertEquals("alice", bruno.invitation(code)["de"])
        val depart = bruno.accepter(code)
        val joueurs = listOf(alice to SuiviPartie(depart, "alice"), bruno to SuiviPartie(depart, "bruno"))
        var derniere = depart
        // The shortest mate (f3, e5, g4, Qh4): even indices are alice as White, odd indices are
        // bruno.
        for ((i, u) in listOf("f2f3", "e7e5", "g2g4", "d8h4").withIndex()) {
            val (client, suivi) = joueurs[i % 2]
            // depuisUci reads the tracker's current position, so it must already contain the
            // previous move; preparer returns n, the move text and a nullable fin map, which are
            // passed to jouer as they are.
            val d = suivi.preparer(SuiviPartie.depuisUci(suivi.partie.position, u)!!)
            @Suppress("UNCHECKED_CAST")
            derniere = client.jouer(depart.id, d["n"] as Int, d["coup"] as String, d["fin"] as Map<String, String>?)
            // After each move, both trackers are refreshed from the server; without this, the next
            // player's tracker would still hold the position before the last move.
            joueurs.forEach { (c, s) -> s.appliquer(c.partie(depart.id)!!) }
        }
        assertEquals("0-1", derniere.resultat)
        assertEquals("mat", derniere.raison)
        assertTrue(derniere.deltaNoirs!! > 0)
        // 184000 ms is 180000 for 3 minutes plus a 2 s increment for each of White's two moves;
        // the 3000 ms margin absorbs time spent between moves.
        assertEquals(184_000.0, derniere.pendule!!.resteBlancs, 3_000.0)   // 3 min + 2 × 2 s
        // Passing derniere.maj as the last known update yields null when the game has not changed
        // since then.
        assertNull(alice.partie(depart.id, derniere.maj))                   // rien de neuf
        @Suppress("UNCHECKED_CAST")
        val enLigne = ClientEnLigne(adresse).demande("GET", "/v1/classement", null, false)["enLigne"] as List<Map<String, Any?>>
        assertEquals(listOf("bruno", "alice"), enLigne.map { it["pseudo"] }.filter { it == "alice" || it == "bruno" })                // bruno a gagné des points
    }

    @Test
    fun classementEnvoyeEtLu() {
        assumeTrue(System.getenv("ECHECS_SERVEUR") != null, "Classement ne lit que ECHECS_SERVEUR")
        Classement.participe = true
        Pseudo.valeur = "carla"
        Classement.envoyer(Statistiques())
        val lire = { ClientEnLigne().demande("GET", "/v1/classement", null, false) }
        val fin = System.currentTimeMillis() + 5_000
        // envoyer's result may reach the server later, so this polls for up to 5 s until it
        // reports one player; numbers arrive as Double here, hence 1.0.
        while (lire()["joueurs"] != 1.0 && System.currentTimeMillis() < fin) Thread.sleep(50)
        @Suppress("UNCHECKED_CAST")
        val ligne = (lire()["meilleurs"] as List<Map<String, Any?>>).single()
        assertEquals("carla", ligne["pseudo"])
        assertEquals(1000.0, ligne["elo"])
    }

    @Test
    fun partieEnLigneJoueeDansLaFenetre() {
        Prefs.mettre("pseudoDemande", true); Prefs.mettre("chesscom.demande", true)
        // Storing the registration reply through IdentiteEnLigne makes a no-argument ClientEnLigne
        // act as chloe, both in this test and inside the window.
        IdentiteEnLigne.garder(ClientEnLigne(adresse, { "" }, { "" }).inscription("chloe"))
        val dan = compte("dan")
        // dan takes Black, so chloe, who accepts, plays White.
        val code = dan.inviter(null, "direct", "noirs", "3+2")["code"] as String
        val p = ClientEnLigne().accepter(code)
        // Builds a fresh tracker from the server's current game on every call, so nothing needs to
        // carry over between moves.
        fun joue(client: ClientEnLigne, moi: String, u: String) {
            val s = SuiviPartie(client.partie(p.id)!!, moi)
            val d = s.preparer(SuiviPartie.depuisUci(s.partie.position, u)!!)
            @Suppress("UNCHECKED_CAST")
            client.jouer(p.id, d["n"] as Int, d["coup"] as String, d["fin"] as Map<String, String>?)
        }
        // La fenêtre ouvre la partie après deux coups : sa feuille les liste.
        joue(ClientEnLigne(), "chloe", "f2f3"); joue(dan, "dan", "e7e5")
        lateinit var f: Fenetre
        lateinit var feuille: FeuillePartie
        SwingUtilities.invokeAndWait {
            f = Fenetre()
            // suivreEnLigne is private and is invoked by reflection on the Swing thread with the
            // server game, which already holds two moves.
            Fenetre::class.java.getDeclaredMethod("suivreEnLigne", PartieEnLigne::class.java).apply { isAccessible = true }.invoke(f, ClientEnLigne().partie(p.id))
            feuille = Fenetre::class.java.getDeclaredField("feuille").apply { isAccessible = true }.get(f) as FeuillePartie
        }
        // Walks the component tree one level at a time until a level comes up empty, and returns
        // the first Plateau it meets; this is done on the Swing thread.
        fun plateau(): Plateau { var r: Plateau? = null; SwingUtilities.invokeAndWait {
            r = generateSequence(listOf<java.awt.Component>(f)) { l -> l.flatMap { (it as? java.awt.Container)?.components?.toList() ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<Plateau>().first() }; return r!! }
        // Polls every 100 ms; check fails the test after 8 s.
        fun attendre(case: Int, piece: Int) {
            val fin = System.currentTimeMillis() + 8000
            while (plateau().position.cases[case] != piece) { check(System.currentTimeMillis() < fin); Thread.sleep(100) }
        }
        // Squares count rank×8+file from a1, so 36 is e5, and -1 is a black pawn: this waits until
        // the window shows dan's e7e5.
        attendre(36, -1)
        SwingUtilities.invokeAndWait { assertEquals(listOf("f3", "e5"), feuille.entrees.map { it.texte }); assertEquals("dan", feuille.nomPerso) }
        // Sans autre coup, la pendule des Blancs, au trait, tourne.
        fun blancs(): Long { var r = 0L; SwingUtilities.invokeAndWait {
            // ms[0] is White's remaining time, read from the window's private horloge field.
            r = (Fenetre::class.java.getDeclaredField("horloge").apply { isAccessible = true }.get(f) as Horloge).logique.ms[0] }; return r }
        // White's clock counts down, so a smaller value one second later shows that White's clock
        // is running.
        val avant = blancs(); Thread.sleep(1000); assertTrue(blancs() < avant)
        // chloe plays g2–g4 from the window, which sends the move to the server; square 30 holding
        // 1 confirms the white pawn.
        SwingUtilities.invokeAndWait { f.coupSouris(14, 30) }
        attendre(30, 1)
        // Reprendre ne touche pas à une partie en ligne.
        SwingUtilities.invokeAndWait { f.action("reprendre") }
        // The pawn is still on g4 after reprendre.
        assertEquals(1, plateau().position.cases[30])
        // dan's Qh4 mates; 31 is h4, and -5 is the black queen that moved there.
        joue(dan, "dan", "d8h4"); attendre(31, -5)
        val fin = System.currentTimeMillis() + 5000
        // Polls for up to 5 s until the server ends the game, then expects a Black win.
        while (dan.partie(p.id)!!.enCours && System.currentTimeMillis() < fin) Thread.sleep(100)
        assertEquals("0-1", dan.partie(p.id)!!.resultat)
        SwingUtilities.invokeAndWait { f.dispose() }
    }
}
