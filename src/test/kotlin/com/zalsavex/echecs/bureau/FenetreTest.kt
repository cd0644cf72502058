/*
 * Drives the main window through typed text, mouse-move calls, actions and key events, checking
 * the board, move sheet, clock, statistics, television and phone web server. Widgets are found by
 * searching the component tree of f, which comes from AvecFenetre. UI reads and writes are wrapped
 * in edt, and attendre polls until the engine's reply, the clock or the server has caught up. The
 * last test starts separate JVMs on the same class path to check the startup error file and the
 * capture tool.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Position
import com.zalsavex.echecs.bureau.tele.Horloge
import com.zalsavex.echecs.bureau.tele.Tele
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** La fenêtre principale telle que l'application la construit, sous Xvfb. */
class FenetreTest : AvecFenetre() {
    /**
     * Returns the first component of the given type that tous finds under racine, or null.
     */
    private fun <T> trouver(racine: Component, type: Class<T>): T? = tous(racine, type).firstOrNull()

    /**
     * These getters search again on every access, so they always see the component currently in
     * the tree.
     */
    private val plateau get() = trouver(f, Plateau::class.java)!!
    private val feuille get() = trouver(f, FeuillePartie::class.java)!!

    /**
     * Fills the first text field and fires its action, as pressing Enter would.
     */
    private fun taper(t: String) = edt { trouver(f, JTextField::class.java)!!.apply { text = t; postActionEvent() } }

    @Test
    fun `au demarrage la fenetre montre la partie, les statistiques, la tele et le champ de saisie`() = edt {
        val onglets = trouver(f, JTabbedPane::class.java)!!
        // The tab at index 1 must be the statistics page.
        assertTrue(onglets.getComponentAt(1) is PageStats)
        assertTrue(trouver(f, JTextField::class.java) is ChampIndice)
        val ids = trouver(f, Scene::class.java)!!.cadres.map { it.id }
        assertTrue(ids.containsAll(listOf("plateau", "tele", "horloge", "jauge", "pieces", "courbe", "commentaires", "ouverture", "message")))
        // The television must show the character that Reglages loads from the saved settings.
        assertEquals(Reglages.chargerPersonnage().first, trouver(f, Tele::class.java)!!.personnageId)
    }

    @Test
    fun `un coup tape est joue, juge, et le personnage repond en moins de six secondes`() {
        edt { f.nouvellePartie() }
        taper("e2 e4")
        // Squares count rank×8+file from a1, so 28 is e4; 1 is a white pawn.
        assertEquals(1, edt { plateau.position.cases[28] })
        // Allows up to 6 s for the reply: White to move again and two entries on the sheet.
        attendre(6000) { plateau.position.traitAuxBlancs && feuille.entrees.size == 2 }
        attendre { feuille.entrees[0].verdict != null }
        assertTrue(edt { trouver(f, Courbe::class.java)!!.valeurs.isNotEmpty() })
        taper("cavalier g1 f3")
        // 21 is f3 and 2 a knight, so a move written with a piece word is parsed as well.
        assertEquals(2, edt { plateau.position.cases[21] })
    }

    @Test
    fun `un coup a la souris passe par coupSouris, un coup illegal est refuse`() {
        // e2 to e5 is illegal, so the pawn stays on square 12.
        edt { f.nouvellePartie(); f.coupSouris(12, 36) }
        assertEquals(1, edt { plateau.position.cases[12] })
        // d2–d4 is legal and lands on 27.
        edt { f.coupSouris(11, 27) }
        assertEquals(1, edt { plateau.position.cases[27] })
    }

    @Test
    fun `un mat termine la partie et l'enregistre dans les statistiques`() {
        val avant = Statistiques().parties.size
        // The rook goes from a1 to a8 and mates a king boxed in by its own pawns; the recorded
        // result 1 is a White win.
        edt { f.nouvellePartie(Position.depuisFen("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1")) }
        taper("a1 a8")
        val p = Statistiques().parties
        assertEquals(avant + 1, p.size)
        assertEquals(1, p.last().resultat)
    }

    @Test
    fun `la chute du drapeau fait perdre la partie`() {
        val avant = Statistiques().parties.size
        edt { trouver(f, Tele::class.java)!!.options.cadence = 0; f.nouvellePartie() }
        taper("e2 e4")
        attendre { plateau.position.traitAuxBlancs }
        // Sets White's time far below zero so the flag falls; the game is then recorded as -1, a
        // loss.
        edt { trouver(f, Horloge::class.java)!!.logique.ms[0] = -1_000_000 }
        attendre { Statistiques().parties.size == avant + 1 }
        assertEquals(-1, Statistiques().parties.last().resultat)
    }

    @Test
    fun `indice par commande tapee, reprise du coup, lectures`() {
        edt { f.nouvellePartie() }
        taper("indice")
        attendre { plateau.fleche != null }
        taper("e2 e4")
        attendre { plateau.position.traitAuxBlancs }
        edt { f.action("reprendre") }
        // reprendre takes back both the player's move and the reply: the pawn is back on e2, e4 is
        // empty and the sheet is empty.
        assertEquals(listOf(1, 0), edt { listOf(plateau.position.cases[12], plateau.position.cases[28]) })
        assertTrue(edt { feuille.entrees.isEmpty() })
        val message = edt { trouver(f, AreaContour::class.java)!! }
        edt { f.action("mes") }
        assertTrue(edt { message.text }.contains(com.zalsavex.echecs.Notation.listerPieces(Position.depart(), true, true)))
        edt { f.action("eval") }
        // The evaluation message must start with the gauge's own phrase.
        assertTrue(edt { message.text }.startsWith(edt { trouver(f, Jauge::class.java)!!.phrase() }))
        val lu = edt { message.text }
        // After "ses", typing "répète" must change the message text.
        edt { f.action("ses"); f.saisir("répète") }
        assertTrue(edt { message.text } != lu)
    }

    @Test
    fun `une reprise au depart rend au joueur la pendule qu'il voit tourner`() {
        edt { trouver(f, Tele::class.java)!!.options.cadence = 6; f.nouvellePartie() }   // sans limite : le temps monte
        taper("e2 e4")
        edt { f.action("reprendre") }
        val logique = edt { trouver(f, Horloge::class.java)!!.logique }
        // After a takeback to the start, White's clock (index 0) is the active one, and the sheet
        // is not waiting on the engine.
        assertEquals(0, edt { logique.actif })
        assertFalse(edt { feuille.reflechit })
        Thread.sleep(1500)
        val affiche = edt { logique.ms[0] }
        // With no limit the time counts up, so 1500 ms of waiting must show at least 1000.
        assertTrue(affiche >= 1000)
        taper("e2 e4")
        // Replaying the move must keep the time White saw, within 400 ms.
        assertEquals(affiche.toDouble(), edt { logique.ms[0] }.toDouble(), 400.0)
    }

    @Test
    fun `une nouvelle partie efface l'evaluation de la precedente`() {
        // A queen against a lone king yields a one-sided evaluation, which pushes the tension
        // above 0.5; a new game must reset it to 0 and clear the board score.
        edt { f.nouvellePartie(Position.depuisFen("4k3/8/8/8/8/8/8/3QK3 w - - 0 1")) }
        taper("d1 d2")
        attendre { feuille.entrees[0].verdict != null }
        val tele = edt { trouver(f, Tele::class.java)!! }
        assertTrue(edt { tele.tension } > 0.5)
        edt { f.nouvellePartie() }
        assertEquals(0.0, edt { tele.tension })
        assertEquals(null, edt { plateau.scoreBlancs })
    }

    @Test
    fun `Ctrl+Maj+F met l'echiquier sur tout l'ecran, Echap ramene l'ecran habituel`() {
        // Sends a key press straight to the board with the given modifier mask.
        fun touche(code: Int, mods: Int) = edt { plateau.dispatchEvent(KeyEvent(plateau, KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED)) }
        val avant = edt { plateau.size }
        touche(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        // Full screen means the board matches the bounds of the window's screen.
        attendre { plateau.size == f.graphicsConfiguration.bounds.size }
        touche(KeyEvent.VK_ESCAPE, 0)
        attendre { plateau.size == avant }
    }

    @Test
    fun `un coup prepare d'avance est joue quand vient le tour`() {
        edt { f.nouvellePartie() }
        taper("e2 e4")
        // While the reply is pending, touching g1 (6) and then f3 (21) queues the knight move,
        // which is played once Black has answered.
        edt { plateau.surToucherEnAvance!!(6); plateau.surToucherEnAvance!!(21) }
        attendre { plateau.position.cases[21] == 2 && !plateau.position.traitAuxBlancs }
    }

    @Test
    fun `le telephone joue un coup avec le jeton, et sans lui il est refuse`() {
        edt { f.nouvellePartie() }
        // The server field is private and read by reflection; it is started here explicitly.
        val serveur = Fenetre::class.java.getDeclaredField("serveur").apply { isAccessible = true }.get(f) as ServeurWeb
        serveur.demarrer()
        fun lire(chemin: String) = java.net.URI("http://127.0.0.1:${serveur.port}$chemin").toURL().openConnection() as java.net.HttpURLConnection
        // Without the k token, the state page answers 403.
        assertEquals(403, lire("/etat").responseCode)
        lire("/coup?c=e2e4&k=${serveur.jeton}").inputStream.readBytes()
        attendre { plateau.position.cases[28] == 1 }
        // After e2e4, the returned state contains the FEN rank "4P3".
        assertTrue(lire("/etat?k=${serveur.jeton}").inputStream.readBytes().decodeToString().contains("/4P3/"))
        serveur.arreter()
    }

    @Test
    fun `l'ecran d'erreur de demarrage et l'outil de captures`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cp = System.getProperty("java.class.path")
        val home = File(System.getProperty("user.home"), "essai").apply { mkdirs() }
        // The environment variable set for the child process makes its startup fail; the test
        // waits up to 30 s for the error file, then kills the process.
        val panne = ProcessBuilder(java, "-Duser.home=$home", "-cp", cp, "com.zalsavex.echecs.bureau.AppliKt")
            .apply { environment()["ZALSAVEX_ESSAI_PANNE"] = "fenetre" }.inheritIO().start()
        val erreur = File(home, "Zalsavex/Echecs/erreur-demarrage.txt")
        val fin = System.currentTimeMillis() + 30_000
        while (!erreur.isFile && System.currentTimeMillis() < fin) Thread.sleep(200)
        panne.destroyForcibly()
        assertTrue(erreur.readText().contains("ZALSAVEX_ESSAI_PANNE"))

        val dossier = File(home, "captures")
        // Essai receives the output folder and a move text, and must write all three captures
        // within 90 s.
        val essai = ProcessBuilder(java, "-Duser.home=$home", "-cp", cp, "com.zalsavex.echecs.bureau.Essai",
            dossier.path, "e2 e4").inheritIO().start()
        assertTrue(essai.waitFor(90, TimeUnit.SECONDS))
        assertTrue(listOf("01-depart", "02-apres-coups", "03-statistiques").all { File(dossier, "$it.png").isFile })
    }
}
