/*
 * Settings panel for chess.com import: the player types a username, launches
 * ImportChessCom.importer, or erases the stored games. maj reads ImportChessCom's shared state
 * (parties, enCours, etat) to set the button label, its enabled flag, the erase button's
 * visibility and the status line. maj runs once at construction, is passed as the import callback,
 * and runs again after an erase.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel

/**
 * Réglage « chess.com » : un pseudo public — aucun mot de passe —, un bouton
 * pour récupérer les parties, et leur effacement.
 */
class ReglageChessCom : JPanel(GridBagLayout()) {
    /**
     * The field is prefilled with the username ImportChessCom already holds.
     */
    private val champ = ChampIndice(tr("Votre pseudo chess.com","Your chess.com username")).apply { text = ImportChessCom.pseudo; columns = 16 }
    /**
     * The button is created without a label because maj sets its text.
     */
    private val bouton = JButton()
    private val effacer = JButton(tr("Effacer les parties importées","Erase the imported games"))
    /**
     * A single space keeps one line of height reserved until maj writes the status.
     */
    private val etat = JLabel(" ")

    init {
        isOpaque = false
        val ligne = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(champ); add(bouton)
        }
        val aide = JLabel("<html><div style='width:420px'><small>" + tr("Avec votre pseudo, le jeu récupère vos parties publiques sur chess.com (pas besoin de mot de passe). Elles restent sur l'appareil et servent à « Comment j'évolue » et aux commentaires sur vos ouvertures.","With your username, the game fetches your public games from chess.com (no password needed). They stay on this device and are used by \"How I am progressing\" and by the comments on your openings.") +
            "</small></div></html>")
        // GridBagLayout : tout s'empile verticalement, aligné à gauche.
        var rangee = 0
        // The list order gives the rows: 0 for field plus button, then status, erase button and
        // help text.
        listOf(ligne, etat, effacer, aide).forEach { cmp ->
            add(cmp, GridBagConstraints().apply {
                gridx = 0; gridy = rangee++; anchor = GridBagConstraints.WEST
                insets = Insets(2, 2, 2, 2)
            })
        }

        // Shared by the button and by Enter in the field, so both start the same import with maj
        // as callback.
        val lancer = { ImportChessCom.importer(champ.text) { maj() } }
        bouton.addActionListener { lancer() }
        champ.addActionListener { lancer() }
        effacer.addActionListener {
            // Only an explicit Yes erases; No or closing the dialog leaves the games.
            if (JOptionPane.showConfirmDialog(this,
                    tr("Effacer de l'ordinateur les parties chess.com importées ?","Erase the imported chess.com games from this computer?"),
                    "chess.com", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                ImportChessCom.oublier()
                // Clearing etat keeps a stale error from hiding the summary on the next maj.
                ImportChessCom.etat = ""
                maj()
            }
        }
        maj()
    }

    private fun maj() {
        val vide = ImportChessCom.parties.isEmpty()
        bouton.text = if (vide) tr("Importer mes parties","Import my games") else tr("Mettre à jour mes parties","Update my games")
        // Disabled during an import so a second one cannot be started.
        bouton.isEnabled = !ImportChessCom.enCours
        effacer.isVisible = !vide
        etat.text = when {
            ImportChessCom.enCours -> ImportChessCom.etat
            // Errors are detected by the translated prefix of etat, so these strings must match
            // what ImportChessCom writes.
            ImportChessCom.etat.startsWith(tr("Échec","Import failed")) || ImportChessCom.etat.startsWith(tr("Pseudo","Invalid")) -> ImportChessCom.etat
            else -> resumeChessCom()
        }
        // Revalidation is needed because the erase button's visibility and text lengths change the
        // layout.
        revalidate(); repaint()
    }
}
