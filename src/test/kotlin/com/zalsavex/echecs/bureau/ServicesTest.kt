/*
 * Tests the program's outside services (chess.com import, Gemini, the local language model, the
 * speech server, the update check, and the launch and usage counters) against Python stub
 * processes, on ports read from environment variables. With one test instance per class, the
 * temporary directory and the list of launched processes are shared by every test. Each test
 * starts its stub through stub(), which blocks until the port accepts connections, then polls
 * asynchronous results with attendre. All processes are destroyed and the directory deleted after
 * the last test.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The outside services, through the program's own classes, against the stand-ins of stubs/. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServicesTest {
    /**
     * Receives the stub logs and every file the tests create; user.home points here, so per-user
     * files such as J27's usage queue land under it.
     */
    private val dossier = Files.createTempDirectory("services").toFile()
    private val lances = mutableListOf<Process>()

    /**
     * Set at construction, before any test method runs.
     */
    init { System.setProperty("user.home", dossier.path) }

    @AfterAll fun fin() { lances.forEach { it.destroy() }; dossier.deleteRecursively() }

    /**
     * Calls ok every 100 ms until it returns true; once the deadline passes, check throws
     * IllegalStateException("délai dépassé"). ok always runs at least once, even with ms = 0.
     */
    private fun attendre(ms: Long = 15_000, ok: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (!ok()) { check(System.currentTimeMillis() < fin) { "délai dépassé" }; Thread.sleep(100) }
    }

    /** Port of the address that pom.xml (surefire) gives in [variable]. */
    private fun port(variable: String) =
        requireNotNull(System.getenv(variable)) { "$variable is set in pom.xml" }.substringAfterLast(':').toInt()

    /** Starts stubs/[nom] on [port] and waits until it listens. */
    private fun stub(nom: String, port: Int, vararg args: String) {
        // Runs "python3 stubs/<nom> <port> <args…>" with stderr merged into dossier/<nom>.log, and
        // records the process so fin() can destroy it.
        lances += ProcessBuilder(listOf("python3", "stubs/$nom", "$port") + args)
            .redirectErrorStream(true).redirectOutput(File(dossier, "$nom.log")).start()
        attendre { try { Socket("127.0.0.1", port).close(); true } catch (_: Exception) { false } }
    }

    /** A stand-in program copied where the program looks for it, under [nom]. */
    private fun placer(stub: String, d: File, nom: String) =
        File("stubs/$stub").copyTo(File(d.apply { mkdirs() }, nom)).setExecutable(true)

    @Test fun `J19 import of a user's chess com games, unknown user`() {
        // The stub gets this directory as its argument: two games, where Alice wins with White
        // (1-0), then plays Black as "alice" in a draw.
        val pgn = File(dossier, "pgn").apply { mkdirs() }
        File(pgn, "a.pgn").writeText(
            "[Date \"2024.01.05\"]\n[White \"Alice\"]\n[Black \"bob\"]\n[Result \"1-0\"]\n[ECO \"C50\"]\n" +
                "[Termination \"Alice won by checkmate\"]\n\n1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6 4. Qxf7# 1-0\n\n" +
                "[Date \"2024.02.01\"]\n[White \"bob\"]\n[Black \"alice\"]\n[Result \"1/2-1/2\"]\n\n1. d4 d5 1/2-1/2\n")
        stub("chesscom.py", port("ECHECS_CHESSCOM"), pgn.path)
        // Passes an empty callback, then waits for enCours to drop, since the import runs in the
        // background.
        fun importer(p: String) { ImportChessCom.importer(p) {}; attendre { !ImportChessCom.enCours } }
        importer("Alice")
        // Maps the colour and score from the user's side: White and 1 for the win, Black and 0 for
        // the draw, although the second game names her "alice".
        assertEquals(listOf(true to 1, false to 0), ImportChessCom.parties.map { it.blancs to it.resultat })
        // The Termination tag "Alice won by checkmate" is expected to come out as the translated
        // "mat"/"checkmate".
        assertEquals(listOf("bob", "C50", tr("mat", "checkmate")), ImportChessCom.parties[0].let { listOf(it.adversaire, it.eco, it.fin) })
        // The failed lookup must set etat while keeping the previous two games and the stored
        // pseudo "alice".
        importer("personne")
        assertEquals(tr("Échec de l'import : pseudo inconnu sur chess.com", "Import failed: unknown username on chess.com"), ImportChessCom.etat)
        assertEquals(2, ImportChessCom.parties.size)
        assertEquals("alice", ImportChessCom.pseudo)
    }

    @Test fun `J20 Gemini text and voice, refused key`() {
        // The stub accepts only the key given here; any other key is refused.
        stub("gemini.py", port("ECHECS_GEMINI"), "bonne-cle")
        Gemini.cle = "bonne-cle"
        assertTrue(Gemini.tester().first)
        // voix must return audio, and Gemini.duree of it must exceed 500.
        assertTrue(Gemini.duree(assertNotNull(Gemini.voix("Bonjour à vous.", "professeur"))) > 500)
        Gemini.cle = "autre-cle"
        val (ok, msg) = Gemini.tester()
        assertFalse(ok)
        assertTrue(tr("refuse la clé", "refuses the key") in msg, msg)
        // Removes the key so later tests start without one.
        Gemini.effacerCle()
    }

    @Test fun `J21 local AI not ready, then ready against llama-server`() {
        Gemini.effacerCle()
        // An empty directory has no server to start, so the message is "serveur absent" and
        // demander answers null.
        val vide = CommentaireIA(File(dossier, "sans-llm").apply { mkdirs() })
        vide.demarrer()
        assertEquals("serveur absent", vide.message)
        assertNull(vide.demander("le Professeur", "Le joueur a pris ton fou.", emptyList(), false))

        val llm = File(dossier, "llm")
        // Places the llama-server stub and an empty model file, named as the program looks for
        // them.
        placer("llama-server.py", File(llm, "llama"), "llama-server")
        File(llm, "Qwen3-4B-Q4_K_M.gguf").writeText("")
        val ia = CommentaireIA(llm)
        ia.demarrer()
        try {
            attendre { ia.pret }
            assertNotNull(ia.demander("le Professeur, qui vouvoie", "Le joueur a pris ton fou.", emptyList(), false))
            // The spoken "cheval f trois" must resolve to index 1, "cavalier f3".
            assertEquals(1, ia.choisir("cheval f trois", listOf("fou c4", "cavalier f3", "dame h5"), false))
        } finally { ia.arreter() }
    }

    @Test fun `J22 realistic voice registered and spoken by tts-server`() {
        val d = File(dossier, "voix-qwen")
        placer("tts-server.py", d, "tts-server")
        listOf("qwen-talker-1.7b-base-Q8_0.gguf", "qwen-tokenizer-12hz-Q8_0.gguf").forEach { File(d, it).writeText("") }
        // A voice created earlier on this machine (voix/ref/<id>-fr.wav + .txt).
        val donnees = File(dossier, "donnees")
        File(donnees, "voix/ref").mkdirs()
        // 9600 zero bytes, wrapped by Gemini.wav, stand for a reference recording of this voice.
        File(donnees, "voix/ref/professeur-fr.wav").writeBytes(Gemini.wav(ByteArray(9600)))
        File(donnees, "voix/ref/professeur-fr.txt").writeText("Bonjour.")
        val journal = CopyOnWriteArrayList<String>()
        // Opening and closing a ServerSocket(0) yields a port that was free at that moment, for
        // the speech server.
        val v = VoixQwen(donnees, { journal += it }, ServerSocket(0).use { it.localPort })
        v.demarrer(OutilsQwen.chercher(listOf(d)), false, "professeur")
        try {
            // dire is retried until it returns true, because prete alone may come before the
            // server accepts text.
            attendre { v.prete && v.dire("Bonjour à vous.", "professeur") }
            // Played, or (without a sound card) the line fails to open after the 200 reply.
            attendre { journal.any { "lecture de professeur-fr" in it } }
            assertTrue(journal.any { "terminée" in it || "IllegalArgumentException" in it }, journal.toString())
        } finally { v.fermer() }
    }

    /**
     * Depth-first search of the component tree for the first JOptionPane.
     */
    private fun pane(c: Component): JOptionPane? =
        c as? JOptionPane ?: (c as? Container)?.components?.firstNotNullOfOrNull { pane(it) }

    @Test fun `J26 update check, newer and equal code`() {
        // Needs real windows; the test is skipped in a headless environment.
        assumeFalse(GraphicsEnvironment.isHeadless())
        val d = File(dossier, "maj").apply { mkdirs() }
        stub("maj.py", port("ECHECS_MISE_A_JOUR"), d.path)
        // Writes the manifest if given, runs verifier, waits for a visible option pane, returns
        // its message and answers it with reponse on the event thread.
        fun dialogue(manifeste: String?, reponse: Int = JOptionPane.NO_OPTION,
                     verifier: () -> Unit = { MiseAJour.verifier(JPanel(), surDemande = true) }): String {
            if (manifeste != null) File(d, "derniere.json").writeText(manifeste)
            verifier()
            var texte = ""
            attendre {
                val p = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { pane(it) }
                if (p != null) { texte = "${p.message}"; SwingUtilities.invokeAndWait { p.value = reponse } }
                p != null
            }
            return texte
        }
        // Code 71 is the "equal code" case of the test's name; the dialog must still name version
        // 1.0.14.
        assertTrue("1.0.14" in dialogue("""{"code": 71, "version": "1.0.14"}"""))
        val neuf = dialogue("""{"code": 72, "version": "1.0.15", "notes": "Plus rapide", "jar": "http://127.0.0.1/x.jar", "taille": 9}""")
        assertTrue("1.0.15" in neuf && "Plus rapide" in neuf, neuf)

        // Installing needs the program in a jar: MiseAJour is loaded from one, and echecs-new.jar would land beside it.
        val jeu = File(d, "jeu/echecs.jar").apply { parentFile.mkdirs() }
        // The jar holds only the MiseAJour* classes from target/classes.
        JarOutputStream(jeu.outputStream()).use { z ->
            File("target/classes/com/zalsavex/echecs/bureau").listFiles { f -> f.name.startsWith("MiseAJour") }!!
                .forEach { z.putNextEntry(JarEntry("com/zalsavex/echecs/bureau/${it.name}")); z.write(it.readBytes()) }
        }
        // Loads names containing MiseAJour from the jar first and delegates the rest to the
        // parent, so this copy of the class comes from echecs.jar.
        val chargeur = object : URLClassLoader(arrayOf(jeu.toURI().toURL()), javaClass.classLoader) {
            override fun loadClass(nom: String, r: Boolean): Class<*> = if ("MiseAJour" !in nom) super.loadClass(nom, r)
                else synchronized(getClassLoadingLock(nom)) { findLoadedClass(nom) ?: findClass(nom) }
        }
        // This class is distinct from MiseAJour as seen by the test, so it is reached by
        // reflection through its INSTANCE field.
        val maj = chargeur.loadClass(MiseAJour::class.java.name)
        val x = "jar remplacé".toByteArray().also { File(d, "x.jar").writeBytes(it) }
        // The downloaded bytes cannot hash to 64 zeros, so answering YES starts an install that
        // must fail its check.
        dialogue("""{"code": 72, "version": "1.0.15", "jar": "http://127.0.0.1:${port("ECHECS_MISE_A_JOUR")}/echecs/x.jar",
            "taille": ${x.size}, "sha256": "${"0".repeat(64)}"}""", JOptionPane.YES_OPTION) {
            maj.getMethod("verifier", Component::class.java, Boolean::class.javaPrimitiveType)
                .invoke(maj.getField("INSTANCE").get(null), JPanel(), true)
        }
        // A jar whose SHA-256 is not the manifest's is refused.
        val refus = dialogue(null, JOptionPane.OK_OPTION) {}
        assertTrue("SHA-256" in refus, refus)
        // The refused download must leave no echecs-new.jar beside the jar.
        assertFalse(File(jeu.parentFile, "echecs-new.jar").exists())
    }

    @Test fun `J27 launch counter and usage reach the recorder`() {
        val recu = File(dossier, "recu.jsonl")
        stub("compteur.py", port("ECHECS_COMPTEUR"), recu.path)
        Compteur.lancement()
        Usage.compte("essai:j27")
        Usage.fermer()
        // The recorder stub appends what it receives; both the launch path "/l" and the usage key
        // must arrive.
        attendre { recu.isFile && recu.readText().let { "\"/l\"" in it && "essai:j27" in it } }
        // Accepted: the queue is emptied.
        assertFalse(File(dossier, "Zalsavex/Echecs/usage-attente.txt").exists())
    }
}
