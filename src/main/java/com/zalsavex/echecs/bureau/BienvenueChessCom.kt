package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Component
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Première assistance : demande le pseudo chess.com et lance la récupération des parties.
 * Le bouton « Je n'ai pas de compte » ferme sans rien faire (la demande est mémorisée comme vue).
 * Aucun mot de passe n'est demandé, et chess.com n'est interrogé qu'après que l'utilisateur a
 * donné son pseudo.
 */
object BienvenueChessCom {
    /** À montrer une fois, et seulement si l'on ne connaît encore ni pseudo ni parties. */
    fun aMontrer(): Boolean =
        !Prefs.bool("chesscom.demande", false) &&
            ImportChessCom.pseudo.isBlank() && ImportChessCom.parties.isEmpty()

    fun montrer(parent: Window) {
        // Marked as seen before the dialog opens. Any way of closing it, including the window's
        // close box, makes aMontrer false from then on.
        Prefs.mettre("chesscom.demande", true)
        // Application-modal: the isVisible call at the end blocks until the dialog is disposed.
        val d = JDialog(parent, tr("Avez-vous un compte chess.com ?", "Do you have a chess.com account?"),
            Dialog.ModalityType.APPLICATION_MODAL)
        val p = JPanel(GridBagLayout()).apply { border = BorderFactory.createEmptyBorder(14, 16, 14, 16) }

        val titre = JLabel(tr("Avez-vous un compte chess.com ?", "Do you have a chess.com account?")).apply {
            font = font.deriveFont(Font.BOLD, 18f)
        }
        val texte = JLabel("<html><div style='width:400px'>" + tr(
            "Donnez votre pseudo : le jeu récupère vos parties publiques (sans mot de passe) pour " +
                "suivre votre progression depuis le début et commenter vos ouvertures habituelles. " +
                "Vous pourrez le faire plus tard dans la roue dentée.",
            "Give your username: the game fetches your public games (no password) to follow your " +
                "progress from the start and comment on your usual openings. You can do it later " +
                "from the gear icon.") + "</div></html>")
        val champ = ChampIndice(tr("Votre pseudo chess.com", "Your chess.com username")).apply { columns = 18 }
        val etat = JLabel(" ")
        val importer = JButton(tr("Importer mes parties", "Import my games"))
        val non = JButton(tr("Je n'ai pas de compte", "I don't have an account"))
        val boutons = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            add(non); add(importer)
        }

        var y = 0
        // y increases on each call, so the components stack in one column in the order of the
        // list.
        fun ajouter(c: Component) {
            p.add(c, GridBagConstraints().apply {
                gridx = 0; gridy = y++; anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL
                insets = Insets(4, 2, 4, 2)
            })
        }
        listOf(titre, texte, champ, etat, boutons).forEach(::ajouter)

        // Closes without importing. The request is already recorded as seen.
        non.addActionListener { d.dispose() }
        // Entrée et le bouton font la même chose : lancer l'import, ou fermer une fois
        // l'import terminé avec des parties (le bouton prend alors le libellé « Fermer »).
        val lancer = {
            if (!ImportChessCom.enCours) {
                // The button's own label marks the finished state. It becomes the translated
                // "Close" only after an import that brought back games.
                if (importer.text == tr("Fermer", "Close")) {
                    d.dispose()
                } else {
                    val pseudo = champ.text
                    // While an import is running (enCours), repeated presses are ignored. The
                    // callback refreshes the dialog from ImportChessCom's state.
                    ImportChessCom.importer(pseudo) {
                        etat.text = ImportChessCom.etat
                        val fini = !ImportChessCom.enCours
                        importer.isEnabled = fini
                        // After a finished import with no games the field is re-enabled, so
                        // another username can be tried. After success it stays locked.
                        champ.isEnabled = fini && ImportChessCom.parties.isEmpty()
                        if (fini && ImportChessCom.parties.isNotEmpty()) {
                            importer.text = tr("Fermer", "Close")
                            non.isVisible = false
                            etat.text = resumeChessCom()
                        }
                        // The status text can change length, so the dialog is resized to fit it.
                        d.pack()
                    }
                }
            }
        }
        importer.addActionListener { lancer() }
        champ.addActionListener { lancer() }
        d.rootPane.defaultButton = importer

        d.contentPane = p
        d.pack()
        d.setLocationRelativeTo(parent)
        d.isVisible = true
    }
}
