/*
 * Drives the real main window through its screens: character and level choice, the gallery's board
 * styles, layouts and colour themes, the settings dialog, the game analysis window and the opening
 * training. The analysis worker and the file installer are then tested on their own. Each UI test
 * opens a window through ouvrir, acts inside edt blocks, and reads the effect back from the
 * components or from Prefs and Disposition. The installer tests start a local HTTP server that
 * answers byte ranges and records each request, so the test can check which ranges were fetched.
 */
package com.zalsavex.echecs.bureau

import com.sun.net.httpserver.HttpServer
import com.zalsavex.echecs.Adversaire
import com.zalsavex.echecs.AnalysePartie
import com.zalsavex.echecs.CatalogueOuvertures
import com.zalsavex.echecs.Personnage
import com.zalsavex.echecs.Position
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Component
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.random.Random

/** The screens opened from the main window (J10-J15, J25), and the engines behind the analysis and the installs. */
class EcransTest : AvecFenetre() {
    /** Runs [bloc] later on the Swing thread (a modal dialog blocks it) and returns the new window of type [T]. */
    private fun <T : Window> ouvrir(type: Class<T>, bloc: () -> Unit): T {
        // The windows that exist before the block runs are noted, so an already open window of the
        // same type is not taken for the new one.
        val avant = edt { Window.getWindows().toSet() }
        // invokeLater is used because a modal dialog shown by the block keeps invokeAndWait from
        // returning until the dialog closes.
        SwingUtilities.invokeLater(bloc)
        var w: T? = null
        // The wait ends at the first new window of the requested type that is showing.
        attendre { w = Window.getWindows().filter { type.isInstance(it) && it !in avant && it.isShowing }.map(type::cast).firstOrNull(); w != null }
        return w!!
    }

    private fun bouton(r: Component, texte: String) =
        tous(r, AbstractButton::class.java).first { it.text == texte || it.getClientProperty("texteComplet") == texte }

    /**
     * Looks up the first Plateau in the window tree again on each access.
     */
    private val plateau get() = tous(f, Plateau::class.java).first()

    @Test
    fun `J10 the choice sets the character and level of the next game`() {
        val p = Personnage.TOUS[3]
        // The saved character and level are read first so they can be written back at the end of
        // the test.
        val (avant, niveau) = Reglages.chargerPersonnage() to Prefs.int_("niveau", 1200)
        val d = ouvrir(JDialog::class.java) { f.ouvrirChoix() }
        edt {
            bouton(d, p.nom).doClick()
            // The combo box index is the position of level 1600 in Adversaire.NIVEAUX.
            tous(d, JComboBox::class.java).first().selectedIndex = Adversaire.NIVEAUX.indexOf(1600)
            bouton(d, "Jouer contre ce personnage").doClick()
        }
        assertFalse(edt { d.isDisplayable })
        assertEquals(p.id, Reglages.chargerPersonnage().first)
        assertEquals(1600, Prefs.int_("niveau", 0))
        // The first component of the top bar shows the opponent's name and Elo.
        assertEquals("Contre ${p.nom} (Elo 1600)", edt { (f.haut.getComponent(0) as JLabel).text })
        Reglages.enregistrerPersonnage(Personnage.parId(avant.first), avant.second); Prefs.mettre("niveau", niveau)
    }

    @Test
    fun `J11 a board style chosen in the gallery shows at once and is kept`() {
        val st = Plateau.STYLES.last()
        val d = ouvrir(JDialog::class.java) { f.ouvrirGalerie() }
        edt { bouton(d, st.nom).doClick() }
        // assertSame checks that the board holds the same style object as the list entry.
        assertSame(st, edt { plateau.style })
        assertEquals(st.nom, Prefs.texte("plateau.style"))
        edt { d.dispose() }
    }

    @Test
    fun `J11 J12 a layout chosen in the gallery is applied and saved, and a hidden widget comes back`() {
        val d = ouvrir(JDialog::class.java) { f.ouvrirGalerie() }
        edt { bouton(d, "Minimal (plateau et télé)").doClick() }
        // The clock widget is found by its id; the minimal layout hides it and saves both the
        // model name and its visibility.
        val horloge = edt { tous(f, CadreWidget::class.java).first { it.id == "horloge" } }
        assertFalse(edt { horloge.isVisible })
        assertEquals("minimal", Disposition.charger().getProperty("modele"))
        assertEquals("false", Disposition.charger().getProperty("horloge.visible"))
        // Clicking the widget's button in the gallery shows it again and saves true.
        edt { bouton(d, "Pendule").doClick() }
        assertTrue(edt { horloge.isVisible })
        assertEquals("true", Disposition.charger().getProperty("horloge.visible"))
        edt { d.dispose() }
    }

    @Test
    fun `J11 with a dark colour theme the widget titles and the statistics stay readable`() {
        val d = ouvrir(JDialog::class.java) { f.ouvrirGalerie() }
        edt { bouton(d, "Nuit étoilée").doClick() }
        fun contraste(texte: Color, fond: Color) = kotlin.math.abs(Habillage.luminance(texte) - Habillage.luminance(fond))
        edt {
            // Contrast is the absolute difference of the two luminances. Every widget title
            // against its background, and every statistics label outside a combo box against
            // white, must differ by more than 0.4.
            for (c in tous(f, CadreWidget::class.java)) assertTrue(contraste(tous(c, JLabel::class.java).first { it.text == c.nom }.foreground, Color(c.ap.fond)) > 0.4, c.id)
            for (l in tous(tous(f, PageStats::class.java).first(), JLabel::class.java)
                .filter { SwingUtilities.getAncestorOfClass(JComboBox::class.java, it) == null }) assertTrue(contraste(l.foreground, Color.WHITE) > 0.4, l.text)
            // The wood and cream theme is chosen again before the gallery closes.
            bouton(d, "Bois et crème").doClick(); d.dispose()
        }
    }

    @Test
    fun `J13 J25 the settings switch the network off, show the system page, and close on Escape`() {
        val d = ouvrir(JDialog::class.java) { bouton(f, "Réglages").doClick() }
        edt {
            val pages = tous(d, JTabbedPane::class.java).first()
            // The system page is the last tab of the settings.
            assertTrue(pages.getComponentAt(pages.tabCount - 1) is PageSysteme)
            // This checkbox stores its state under reseau.desactive: the first click sets it to
            // true and the second back to false.
            bouton(d, "Le personnage joue comme un humain").doClick()
        }
        assertTrue(Prefs.bool("reseau.desactive", false))
        edt { bouton(d, "Le personnage joue comme un humain").doClick() }
        assertFalse(Prefs.bool("reseau.desactive", true))
        // Escape is tested through the action bound to it in the root pane, without a real key
        // event.
        edt { d.rootPane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(ActionEvent(d, ActionEvent.ACTION_PERFORMED, "")) }
        assertFalse(edt { d.isDisplayable })
    }

    @Test
    fun `J14 the game analysis reaches its accuracy, resumes from a move, and is reopened from the window`() {
        // Each UCI move is read on the position reached by the moves before it, so the inner fold
        // replays the list from the start for every move.
        val coups = listOf("e2e4", "e7e5", "g1f3", "b8c6").fold(listOf<com.zalsavex.echecs.Coup>()) { l, u ->
            l + SuiviPartie.depuisUci(l.fold(Position.depart()) { p, c -> p.jouer(c) }, u)!! }
        edt { f.nouvellePartie(Position.depart(), true, coups) }
        val fa = ouvrir(FenetreAnalyse::class.java) { bouton(f, "Analyser").doClick() }
        // The analysis runs on its own thread, and up to three minutes are allowed for it to
        // finish.
        attendre(180_000) { !fa.travail.enCours }
        val a = fa.analyse
        assertTrue(a.termine())
        // The accuracy shown in a label must match the value the analysis computes for the player.
        assertTrue(edt { tous(fa, JLabel::class.java).any { it.text.contains("Vous : ${a.precision(true)} % de précision") } })
        // Choosing index 2 and resuming closes the analysis window and sets the board to the
        // position at that index.
        edt { fa.choisir(2); bouton(fa, "Reprendre ici").doClick() }
        assertFalse(edt { fa.isDisplayable })
        assertEquals(a.positions[2].cases.toList(), edt { plateau.position.cases.toList() })
        val encore = ouvrir(FenetreAnalyse::class.java) { bouton(f, "Revenir à l'analyse").doClick() }
        // Reopening from the main window reuses the same TravailAnalyse, so the work is not
        // started again.
        assertSame(fa.travail, encore.travail)
        edt { encore.dispose() }
    }

    @Test
    fun `J15 the opening training opens from the board's menu and judges the moves`() {
        val fo = ouvrir(FenetreOuvertures::class.java) {
            plateau.dispatchEvent(MouseEvent(plateau, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3))
            Window.getWindows().flatMap { tous(it, AbstractButton::class.java) }.first { it.text == "Entraînement aux ouvertures…" }.doClick()
        }
        val o = CatalogueOuvertures.toutes.first { it.campBlancs }
        val bon = SuiviPartie.depuisUci(Position.depart(), o.lignes[0].coups[0])!!
        val message = edt { tous(fo, JTextArea::class.java).first() }
        // The wrong move is a legal first move that is neither the expected move nor the first
        // move of any line of this opening.
        edt { fo.commencer(o, true, 0); fo.jouer(Position.depart().coupsLegaux().first { it != bon && it.toString() !in o.lignes.map { l -> l.coups[0] } }) }
        assertTrue(edt { message.text.startsWith("Pas tout à fait") })
        edt { fo.jouer(bon) }
        assertTrue(edt { message.text.startsWith("Bien joué") })
        edt { fo.dispose() }
    }

    @Test
    fun `the analysis work stops when asked, and a deeper look ends on the Swing thread`() {
        val coups = listOf("e2e4", "e7e5").let { u -> val c0 = SuiviPartie.depuisUci(Position.depart(), u[0])!!
            listOf(c0, SuiviPartie.depuisUci(Position.depart().jouer(c0), u[1])!!) }
        // With arreter set before the worker starts, no move is analysed and faits stays at 0.
        val arrete = AnalysePartie(coups, true).apply { arreter = true }
        val t0 = TravailAnalyse(arrete)
        attendre { !t0.enCours }
        assertEquals(0, arrete.faits)
        // The first pass runs at depth 2 with 20 000 nodes; after approfondir(1), that move's
        // depth is 4.
        val t = TravailAnalyse(AnalysePartie(coups, true, profondeur = 2, noeuds = 20_000))
        attendre { !t.enCours }
        var fini = false
        // The callback records whether it runs on the Swing thread, where approfondir posts it
        // through invokeLater.
        t.approfondir(1) { fini = SwingUtilities.isEventDispatchThread() }
        attendre { fini }
        // approfondir clears its flag before posting the callback, so the flag is already false
        // here.
        assertFalse(t.approfondissement)
        assertEquals(4, t.analyse.coup(1)!!.profondeur)
    }

    /**
     * Gives the SHA-256 as lowercase hex, two digits per byte, in the 64-character form passed to
     * Fichier.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Serves [fichiers] on 127.0.0.1 by Range requests, noting each request as "path range". */
    private fun serveur(fichiers: Map<String, ByteArray>, demandes: MutableList<String>) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val b = fichiers[ex.requestURI.path.removePrefix("/")]
                // Unknown paths get a 404 with no body and are not recorded.
                if (b == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
                val r = ex.requestHeaders.getFirst("Range")
                demandes += "${ex.requestURI.path} $r"
                // The Range header is read as bytes=start-end, where the end is inclusive.
                val (de, a) = r.removePrefix("bytes=").split("-").map(String::toInt)
                // The end is capped at the file size, and the answer is 206 with just that slice.
                val morceau = b.copyOfRange(de, minOf(a + 1, b.size))
                ex.sendResponseHeaders(206, morceau.size.toLong())
                ex.responseBody.use { it.write(morceau) }
            }
            start()
        }

    @Test
    fun `the installer resumes a part file, moves to the next source and unpacks the archive`() {
        val zip = ByteArrayOutputStream().also { o -> ZipOutputStream(o).use { z ->
            z.putNextEntry(ZipEntry("voix-win/tts-server.exe")); z.write(Random(1).nextBytes(5000)); z.closeEntry() } }.toByteArray()
        val d = Files.createTempDirectory("installation").toFile()
        // A part file holds the first 100 bytes, as if already downloaded.
        File(d, "voix.zip.part").writeBytes(zip.copyOf(100))
        val demandes = CopyOnWriteArrayList<String>()
        val s = serveur(mapOf("voix.zip" to zip), demandes)
        val base = "http://127.0.0.1:${s.address.port}/"
        // The first source is missing and answers 404, so the installer moves on to the second;
        // archive = true makes it unpack the file.
        val f = InstallationQwen.Fichier("voix.zip", zip.size.toLong(), sha(zip), listOf(base + "absent", base + "voix.zip"), archive = true)
        var fait = 0L
        // A null result means success. The progress callback keeps the last byte count reported,
        // and the second lambda answering false means no cancellation.
        try { assertNull(InstallationQwen.installer({ n, _ -> fait = n }, { false }, listOf(f), d)) } finally { s.stop(0) }
        // Only one request is made, for the bytes after the 100 already held, up to the last byte.
        assertEquals(listOf("/voix.zip bytes=100-${zip.size - 1}"), demandes)
        assertEquals(5000L, File(d, "voix-win/tts-server.exe").length())
        // The part file is gone once the archive is unpacked.
        assertFalse(File(d, "voix.zip.part").exists())
        assertEquals(zip.size.toLong(), fait)
        d.deleteRecursively()
    }

    @Test
    fun `the installer skips a complete file, restarts an oversized part, rejects a wrong checksum and can be cancelled`() {
        val bon = Random(2).nextBytes(3000)
        val d = Files.createTempDirectory("installation").toFile()
        File(d, "ok.bin").writeBytes(bon)
        // The 4000-byte part is longer than the expected 3000 bytes, so the download restarts from
        // byte 0.
        File(d, "faux.bin.part").writeBytes(ByteArray(4000))
        val demandes = CopyOnWriteArrayList<String>()
        val s = serveur(mapOf("ok.bin" to bon, "faux.bin" to bon), demandes)
        val base = "http://127.0.0.1:${s.address.port}/"
        val l = listOf(InstallationQwen.Fichier("ok.bin", 3000, sha(bon), listOf(base + "ok.bin")),
            InstallationQwen.Fichier("faux.bin", 3000, "0".repeat(64), listOf(base + "faux.bin")))
        try {
            // ok.bin is already present with the right size and checksum, so it is never
            // requested. faux.bin downloads, but its all-zero checksum does not match, which gives
            // the corrupted-file message.
            assertTrue(InstallationQwen.installer({ _, _ -> }, { false }, l, d)!!.startsWith("faux.bin : fichier corrompu"))
            // With the cancel check returning true, the installer answers "annulé" before making
            // any request.
            assertEquals("annulé", InstallationQwen.installer({ _, _ -> }, { true }, l.drop(1), d))
        } finally { s.stop(0) }
        assertEquals(listOf("/faux.bin bytes=0-2999"), demandes)
        // The rejected download leaves no part file behind.
        assertFalse(File(d, "faux.bin.part").exists())
        d.deleteRecursively()
    }
}
