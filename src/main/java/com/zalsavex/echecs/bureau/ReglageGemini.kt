/*
 * A settings panel for the Gemini key that rebuilds its whole content from Gemini.cleConnue.
 * Without a key, it shows setup steps, a button that opens the key page, a clipboard paste button
 * and a password field. With a key, it shows a live-voice checkbox and buttons to test the key,
 * listen to the voice and erase the key. Each way of saving a key goes through enregistrer, which
 * stores the key, rebuilds the panel and starts a test. Network calls run on daemon threads, and
 * their status updates are posted back to the Swing event thread through the shared label etat.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Component
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.net.URI
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * Réglage de la clé Gemini : obtention sur la page de Google, collage,
 * essai de la clé et écoute de la voix. Tout tient en une page.
 */
class ReglageGemini(private val parent: Component) : JPanel(GridBagLayout()) {

    /**
     * Status line shared by both layouts; a single space is used as its blank text here and on
     * every reset.
     */
    private val etat = JLabel(" ")
    /**
     * True while a key test runs; essayer returns at once when it is set, so repeated clicks start
     * only one test thread; it is cleared only on the event thread once the result arrives.
     */
    private var essai = false

    init {
        isOpaque = false
        remplir()
    }

    /**
     * Appends c as a new full-width row in column 0: gridy is the current component count, so each
     * call lands one row below the previous one, and the count restarts from zero after removeAll.
     */
    private fun ligne(c: Component) {
        val g = GridBagConstraints().apply {
            gridx = 0; gridy = componentCount; anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL; weightx = 1.0
            insets = Insets(2, 2, 2, 2)
        }
        add(c, g)
    }

    /**
     * Fixed 430px width makes long text wrap instead of widening the panel; t may itself contain
     * tags such as <b> or <br>.
     */
    private fun texte(t: String) = JLabel("<html><div style='width:430px'>$t</div></html>")

    private fun bouton(t: String, f: () -> Unit) = JButton(t).apply { addActionListener { f() } }

    private fun remplir() {
        // Clearing first restarts ligne's row numbering and drops the previous layout; remplir
        // runs again after saving or erasing a key.
        removeAll()
        if (!Gemini.cleConnue) {
            ligne(texte("<b>" + tr("🔑 Obtenir ma clé Gemini gratuite (2 minutes)",
                "🔑 Get my free Gemini key (2 minutes)") + "</b>"))
            ligne(texte(tr("Avec cette clé, le personnage invente ce qu'il dit et parle avec une vraie voix de comédien. C'est gratuit, sans carte bancaire.",
                "With this key, the character makes up what they say and speaks with a real actor's voice. It's free, no credit card.")))
            ligne(texte(tr(
                "1. Cliquez sur « Ouvrir la page de Google » ci-dessous.<br>" +
                "2. Connectez-vous avec votre compte Google (le même que pour Gmail ou YouTube).<br>" +
                "3. La première fois, acceptez les conditions de Google.<br>" +
                "4. Cliquez sur « Create API key » (Créer une clé), puis sur le bouton de copie à côté de la clé.<br>" +
                "5. Revenez ici et cliquez sur « Coller ma clé ».",
                "1. Click \"Open Google's page\" below.<br>" +
                "2. Sign in with your Google account (the same as for Gmail or YouTube).<br>" +
                "3. The first time, accept Google's terms.<br>" +
                "4. Click \"Create API key\", then the copy button next to the key.<br>" +
                "5. Come back here and click \"Paste my key\".")))

            val gauche = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { isOpaque = false }
            gauche.add(bouton(tr("Ouvrir la page de Google", "Open Google's page")) {
                // If the desktop browse action is unsupported or fails, etat tells the user to
                // open the page themselves.
                try { Desktop.getDesktop().browse(URI("https://aistudio.google.com/apikey")) }
                catch (e: Exception) { etat.text = tr("Ouvrez vous-même : aistudio.google.com/apikey", "Open it yourself: aistudio.google.com/apikey") }
            })
            gauche.add(bouton(tr("Coller ma clé", "Paste my key")) {
                // Any clipboard failure, such as no text flavour or a busy clipboard, or a
                // non-String result gives null, which is then handled like an empty clipboard.
                val presse = try {
                    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
                } catch (e: Exception) { null }
                if (presse.isNullOrBlank()) etat.text = tr("Rien à coller : copiez d'abord la clé sur la page de Google.", "Nothing to paste: first copy the key on Google's page.")
                else enregistrer(presse)
            })
            ligne(gauche)

            val champ = JPasswordField(28)
            ligne(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(JLabel(tr("Ou collez la clé ici :", "Or paste the key here:")))
                add(champ)
            })
            ligne(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(bouton(tr("Enregistrer et essayer la clé", "Save and try the key")) {
                    // password is a char array and becomes a String only here; blank input is
                    // ignored without any message.
                    val c = String(champ.password)
                    if (c.isNotBlank()) enregistrer(c)
                })
            })
            ligne(texte("<small>" + tr(
                "La clé reste sur cet ordinateur, elle n'est jamais affichée. Un abonnement Gemini payant n'est pas nécessaire (et ne suffit pas : il faut cette clé).",
                "The key stays on this computer and is never shown. A paid Gemini subscription is not needed (and is not enough: you need this key).") + "</small>"))
        } else {
            ligne(JLabel(tr("Clé Gemini enregistrée ●●●●", "Gemini key saved ●●●●")))
            val voix = JCheckBox(tr("Le personnage parle avec sa voix Gemini (en direct)",
                "The character speaks with their Gemini voice (live)"), Gemini.voixActive).apply {
                isOpaque = false
                // Each toggle writes the checkbox state straight to Gemini.voixActive, which also
                // supplied its initial state.
                addActionListener { Gemini.voixActive = isSelected }
            }
            ligne(voix)
            ligne(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(bouton(tr("Essayer la clé", "Try the key")) { essayer() })
                add(bouton(tr("Écouter la voix du Professeur", "Listen to the Professor's voice")) { ecouter() })
                // After erasing, the status is blanked and the panel is rebuilt from the new key
                // state.
                add(bouton(tr("Effacer la clé", "Erase the key")) { Gemini.effacerCle(); etat.text = " "; remplir() })
            })
            ligne(texte("<small>" + tr(
                "Gemini écrit ce que dit le personnage quand l'IA locale n'est pas installée, et lui donne une vraie voix de comédien (environ 2 secondes par phrase). Il faut Internet ; si Google ne répond pas, la voix habituelle prend le relais.",
                "Gemini writes what the character says when the local AI is not installed, and gives them a real actor's voice (about 2 seconds per sentence). Internet is needed; if Google does not answer, the usual voice takes over.") + "</small>"))
        }
        // etat is added last in both branches, so the same label survives each rebuild and keeps
        // its current text.
        ligne(etat)
        revalidate(); repaint()
        // The window is validated too, if the panel already sits in one, because the two layouts
        // differ in height.
        SwingUtilities.getWindowAncestor(this)?.validate()
    }

    private fun enregistrer(c: String) {
        // The key is trimmed and stored before the rebuild, so remplir sees it, and the test
        // starts immediately afterwards.
        Gemini.cle = c.trim()
        remplir()
        essayer()
    }

    private fun essayer() {
        if (essai) return
        essai = true
        etat.text = tr("Essai en cours…", "Testing…")
        // Gemini.tester runs off the event thread; only the message of the returned pair is shown.
        thread(isDaemon = true) {
            val (_, msg) = Gemini.tester()
            SwingUtilities.invokeLater {
                // Flag and label are touched only on the event thread.
                essai = false
                etat.text = msg
            }
        }
    }

    private fun ecouter() {
        etat.text = tr("Préparation de la voix…", "Preparing the voice…")
        thread(isDaemon = true) {
            // Requests speech for a fixed sentence with the "professeur" voice, passing 15000 as
            // the third argument.
            val w = Gemini.voix(
                "Bonjour. Je serai votre adversaire aujourd'hui. Jouons proprement, et réfléchissons à chaque coup.",
                "professeur", 15000)
            SwingUtilities.invokeLater {
                // A null result shows Gemini.derniereErreur in the status, while success blanks
                // it.
                etat.text = if (w == null) tr("La voix n'a pas pu être fabriquée (", "The voice could not be made (") + Gemini.derniereErreur + ")." else " "
            }
            // Playback stays on the background thread after the status update is queued; any
            // exception from jouer is swallowed, so the thread just ends.
            if (w != null) {
                try { Gemini.jouer(w) } catch (e: Exception) {}
            }
        }
    }
}
