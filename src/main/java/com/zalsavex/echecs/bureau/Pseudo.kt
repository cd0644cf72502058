package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Pseudo du joueur, utilisé par les personnages et joint aux statistiques d'usage.
 *
 * Stockage : Prefs.
 */
object Pseudo {
    /** Pseudo saisi par le joueur, ou chaîne vide si non défini. Sauvegardé trimé et tronqué. */
    var valeur: String
        get() = Prefs.texte("pseudo").trim()
        set(v) = Prefs.mettre("pseudo", v.trim().take(30))

    /** True si la boîte de saisie a déjà été présentée (au moins une fois). */
    val demande: Boolean get() = Prefs.bool("pseudoDemande", false)

    /**
     * Affiche la fenêtre de saisie si la boîte n'a jamais été présentée.
     * Appelé au premier lancement de l'app, dans le thread Swing.
     */
    fun demanderAuPremierLancement(parent: Component, ensuite: () -> Unit) {
        // Already asked: the callback runs at once. Otherwise it runs only after the modal dialog
        // closes, one second later.
        if (demande) { ensuite(); return }
        // Petit délai pour laisser la fenêtre principale se montrer d'abord
        Timer(1000) {
            // demander always marks the box as presented, so it appears at most once, even after
            // "Later" or closing the window.
            demander(parent)
            ensuite()
        }.apply { isRepeats = false }.start()
    }

    /** Boîte de saisie du pseudo. Le joueur peut choisir "Plus tard". */
    fun demander(parent: Component) {
        val champ = ChampIndice(tr("Votre pseudo ou prénom","Your nickname or first name")).apply { columns = 22; text = valeur }
        val texte = JLabel("<html><div style='width:340px'>" +
            tr("Comment voulez-vous que les personnages vous appellent ? " +
            "Votre pseudo est aussi envoyé à l'auteur du jeu avec les statistiques d'usage ; vous pouvez le refuser dans les paramètres.","What should the characters call you? Your nickname is also sent to the game's author with the usage statistics; you can refuse this in the settings.") +
            "</div></html>")
        // r is the index of the chosen button: 0 for "OK", 1 for "Later", CLOSED_OPTION (-1) if
        // the window is closed. OK_OPTION equals 0, so it matches the first button.
        val r = JOptionPane.showOptionDialog(parent, arrayOf<Any>(texte, champ),
            tr("Bienvenue !","Welcome!"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            arrayOf("OK", tr("Plus tard","Later")), "OK")
        if (r == JOptionPane.OK_OPTION) {
            // A blank entry keeps the previous nickname rather than erasing it.
            champ.text.takeIf { it.isNotBlank() }?.let { valeur = it }
        }
        Prefs.mettre("pseudoDemande", true)
    }

    /** Champ de texte qui enregistre le pseudo à chaque modification. */
    fun champ(): JTextField {
        val f = ChampIndice(tr("Votre pseudo ou prénom","Your nickname or first name")).apply { columns = 18; text = valeur }
        f.document.addDocumentListener(object : DocumentListener {
            // Saves on every keystroke, trimmed and cut to 30 characters. Unlike demander, an
            // emptied field clears the nickname. Editing here also counts as having been asked.
            fun maj() { valeur = f.text; Prefs.mettre("pseudoDemande", true) }
            override fun insertUpdate(e: DocumentEvent) = maj()
            override fun removeUpdate(e: DocumentEvent) = maj()
            override fun changedUpdate(e: DocumentEvent) = maj()
        })
        return f
    }
}
