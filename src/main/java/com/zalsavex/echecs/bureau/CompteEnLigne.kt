/*
 * Opens a modal dialog that gives the player an online identity. The player either registers a
 * username through the client or recovers an account with a username and recovery code. Both
 * network calls run on daemon threads and hand their result back to the Swing event thread. On
 * success the identity is stored, the dialog is disposed and the recovery code is shown. The
 * dialog is application-modal, so `assurer` blocks until it closes and then reports whether an
 * identity now exists.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr

import java.awt.Component
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Window

import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

import kotlin.concurrent.thread

/**
 * Création du compte en ligne : un pseudo suffit, AUCUN e-mail ni mot de passe.
 * - inscription : le serveur fournit un code de récupération, qui est AFFICHÉ au joueur
 *   (c'est la façon de retrouver un compte sur un autre appareil) ;
 * - « j'ai déjà un compte » : pseudo + code → on reprend le compte.
 */
object CompteEnLigne {

    /** Rend true si une identité est disponible (déjà connue ou créée). */
    fun assurer(parent: Window, client: ClientEnLigne): Boolean {
        // When `IdentiteEnLigne.connue` is already true, the method returns at once and the dialog
        // is never built.
        if (IdentiteEnLigne.connue) return true
        val d = JDialog(parent, tr("Choisissez votre pseudo", "Choose your username"), Dialog.ModalityType.APPLICATION_MODAL)
        val p = JPanel(GridBagLayout()).apply { border = EmptyBorder(14, 16, 14, 16) }
        var y = 0
        // Each component goes into a new row of the single-column grid. `y` is incremented after
        // use, so rows follow call order. HORIZONTAL fill stretches fields to the dialog's width.
        fun ajouter(c: java.awt.Component) {
            p.add(c, GridBagConstraints().apply {
                gridx = 0; gridy = y++; anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL
                insets = Insets(4, 2, 4, 2)
            })
        }
        val titre = JLabel(tr("Choisissez votre pseudo", "Choose your username")).apply {
            font = font.deriveFont(Font.BOLD, 18f)
        }
        ajouter(titre)
        // The fixed-width HTML div makes the long label wrap instead of widening the dialog.
        ajouter(JLabel("<html><div style='width:380px'>" +
            tr("Les autres joueurs vous verront sous ce nom. Pas d'e-mail ni de mot de passe : 3 à 20 caractères (lettres, chiffres, _ - .).",
               "Other players will see you under this name. No e-mail or password: 3 to 20 characters (letters, digits, _ - .).") +
            "</div></html>"))
        val champ = JTextField(18)
        ajouter(champ)
        // Si un pseudo chess.com est connu, on peut l'utiliser tel quel — optionnel.
        val chessCom = ImportChessCom.pseudo.trim()
        ajouter(JButton(tr("Utiliser mon pseudo chess.com ($chessCom)",
                "Use my chess.com username ($chessCom)")).apply {
            // The button is always added but stays hidden when the trimmed chess.com username is
            // empty, so an empty name is never offered.
            isVisible = chessCom.isNotEmpty()
            addActionListener { champ.text = chessCom; champ.requestFocusInWindow() }
        })
        val creer = JButton(tr("Créer mon compte", "Create my account"))
        val deja = JButton(tr("J'ai déjà un compte", "I already have an account"))
        val etat = JLabel(" ")
        ajouter(etat)
        ajouter(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply { add(deja); add(creer) })

        creer.addActionListener {
            // Disabling the button blocks a second registration while one is running. It is
            // re-enabled on the event thread whether the call succeeds or fails.
            creer.isEnabled = false
            etat.text = tr("Création du compte…", "Creating the account…")
            thread(isDaemon = true) {
                // `runCatching` captures any exception from the network call, so the worker thread
                // ends normally and the outcome is handled on the event thread.
                val r = runCatching { client.inscription(champ.text.trim()) }
                SwingUtilities.invokeLater {
                    creer.isEnabled = true
                    r.onSuccess {
                        IdentiteEnLigne.garder(it)
                        d.dispose()
                        montrerCode(parent)
                    }
                    // On failure the status label shows the exception's message. After a success
                    // this yields nothing, because the result holds no exception.
                    r.exceptionOrNull()?.let { etat.text = it.message }
                }
            }
        }

        deja.addActionListener {
            val pane = JPanel(GridLayout(0, 1, 4, 4))
            val ps = JTextField(champ.text, 18)
            val code = JTextField(14)
            pane.add(JLabel(tr("Pseudo :", "Username:"))); pane.add(ps)
            pane.add(JLabel(tr("Code de récupération :", "Recovery code:"))); pane.add(code)
            // If the prompt is cancelled or closed, the method leaves the main dialog open and
            // sends no request.
            if (JOptionPane.showConfirmDialog(d, pane,
                    tr("J'ai déjà un compte", "I already have an account"),
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return@addActionListener
            etat.text = tr("Recherche du compte…", "Looking for the account…")
            thread(isDaemon = true) {
                val r = runCatching { client.recuperer(ps.text.trim(), code.text.trim()) }
                SwingUtilities.invokeLater {
                    r.onSuccess {
                        IdentiteEnLigne.garder(it)
                        d.dispose()
                        // Un nouveau code remplace l'ancien : le montrer, comme à la création.
                        montrerCode(parent, retrouve = true)
                    }
                    r.exceptionOrNull()?.let { etat.text = it.message }
                }
            }
        }

        // Pressing Enter in the dialog triggers account creation.
        d.rootPane.defaultButton = creer
        d.contentPane = p
        d.pack()
        d.setLocationRelativeTo(parent)
        // The dialog is application-modal, so this call blocks until the dialog is disposed after
        // a success or closed by the player.
        d.isVisible = true
        // If the player closed the dialog without succeeding, no identity was stored and this
        // returns false.
        return IdentiteEnLigne.connue
    }

    /** Affiche le code de récupération : c'est LA façon de revenir sur un autre appareil. */
    fun montrerCode(parent: java.awt.Component?, retrouve: Boolean = false) {
        // Both callers in `assurer` run this after `IdentiteEnLigne.garder`, so it shows the code
        // just stored.
        val code = IdentiteEnLigne.recup
        // A read-only text field, unlike a label, lets the player select and copy the code.
        val champ = JTextField(code).apply {
            isEditable = false
            font = Font(Font.MONOSPACED, Font.BOLD, 22)
            horizontalAlignment = SwingConstants.CENTER
        }
        val texte = (if (retrouve)
            tr("Compte retrouvé. Votre ancien code ne marche plus ; voici le nouveau.<br>",
               "Account found. Your old code no longer works; here is the new one.<br>") else "") +
            tr("Notez ce code : il permet de retrouver votre compte sur un autre appareil.",
               "Write this code down: it lets you recover your account on another device.")
        // Passing an array as the message stacks the explanation above the code field in a single
        // information dialog.
        JOptionPane.showMessageDialog(parent, arrayOf<Any>(
            JLabel("<html><div style='width:360px'>" + texte + "</div></html>"), champ),
            tr("Code de récupération", "Recovery code"), JOptionPane.INFORMATION_MESSAGE)
    }
}
