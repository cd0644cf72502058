/*
 * Runs an opt-in player ranking: it keeps the participation flag and an anonymous device id in
 * Prefs, computes the player's own totals from Statistiques, and posts or deletes them on the
 * server through ClientEnLigne on daemon threads. At launch, auLancement sends the totals, retries
 * a pending removal, then fetches the ranking and shows it at most once a day, and only if some
 * list has players. ouvrir fetches the ranking on demand and reports when it is unavailable.
 * Network results reach the Swing event thread through invokeLater, where montrer builds a modal
 * dialog with up to three tables and a checkbox that switches participation on or off. Network
 * errors are swallowed without any message.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.GridLayout
import java.awt.Toolkit
import java.time.LocalDate
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.table.DefaultTableModel
import kotlin.math.max

/**
 * Classement entre joueurs (optionnel, désactivé par défaut).
 * Les envois portent `plateforme` = "pc".
 *
 * Rien n'est envoyé avant que le joueur ait coché la case ET choisi
 * un pseudo ; décocher supprime sa ligne sur le serveur.
 */
object Classement {

    /**
     * The local player's record, both sent to the server and shown on the "You" line; meilleur is
     * 0 when there is no qualifying win.
     */
    data class MesStats(
        val parties: Int,
        val gagnees: Int,
        val nulles: Int,
        val meilleur: Int,
        val elo: Int,
    )

    /**
     * Stored in Prefs so the choice survives restarts; it defaults to false, so nothing is sent
     * until the box is checked.
     */
    var participe: Boolean
        get() = Prefs.bool("classement.participe", false)
        set(v) = Prefs.mettre("classement.participe", v)

    /** Identifiant anonyme de cet appareil (aucune donnée personnelle). */
    private val appareil: String
        get() = Prefs.texte("classement.appareil").ifBlank {
            // When the stored id is blank, a random UUID is generated and saved, so later reads
            // return the same id and retirer deletes the same server row that envoyer wrote.
            UUID.randomUUID().toString().also { Prefs.mettre("classement.appareil", it) }
        }

    /**
     * Counts games by resultat, with 1 as a win and 0 as a draw, while any other value only adds
     * to parties; results [1, 0, 1, 2] give parties 4, gagnees 2, nulles 1. meilleur is the
     * highest eloIA among wins outside training, and elo falls back to 1000 when eloActuel returns
     * null.
     */
    fun mesStats(s: Statistiques): MesStats {
        val parties = s.parties
        return MesStats(
            parties = parties.size,
            gagnees = parties.count { it.resultat == 1 },
            nulles = parties.count { it.resultat == 0 },
            meilleur = parties.filter {
                it.resultat == 1 && !it.entrainement
            }.maxOfOrNull { it.eloIA } ?: 0,
            elo = s.eloActuel() ?: 1000,
        )
    }

    /**
     * A fresh client is created for each request, and each request runs on its own thread.
     */
    private fun client() = ClientEnLigne()

    /**
     * Makes no network call unless the player opted in and has a non-blank pseudo. The stats and
     * pseudo are read on the calling thread before the thread starts, so the post carries that
     * snapshot. Failures are ignored and only retried by the next call to envoyer, such as the one
     * at the next launch.
     */
    fun envoyer(s: Statistiques) {
        if (!participe || Pseudo.valeur.isBlank()) return
        val m = mesStats(s)
        val pseudo = Pseudo.valeur
        // Daemon, so a pending request does not keep the JVM running after the window closes.
        Thread {
            try {
                client().demande(
                    "POST", "/v1/classement", mapOf(
                        "appareil" to appareil,
                        "pseudo" to pseudo,
                        "plateforme" to "pc",
                        "parties" to m.parties,
                        "gagnees" to m.gagnees,
                        "nulles" to m.nulles,
                        "meilleur" to m.meilleur,
                        "elo" to m.elo,
                    ), false
                )
            } catch (_: Exception) { }
        }.apply { isDaemon = true }.start()
    }

    /**
     * The aRetirer flag is set before the request and cleared on the event thread only when the
     * DELETE returns without throwing; otherwise it stays true and auLancement retries at the next
     * launch.
     */
    private fun retirer() {
        // Read on the calling thread; this read may create and save the device id.
        val a = appareil
        Prefs.mettre("classement.aRetirer", true)
        Thread {
            try {
                client().demande("DELETE", "/v1/classement/$a", null, false)
                SwingUtilities.invokeLater { Prefs.mettre("classement.aRetirer", false) }
            } catch (_: Exception) { }
        }.apply { isDaemon = true }.start()
    }

    /** À appeler au lancement de l'application ; le classement s'affiche au plus une fois par jour. */
    fun auLancement(f: JFrame, s: Statistiques) {
        // envoyer checks participation itself, so it can be called here without a guard.
        envoyer(s)
        // A removal that did not reach the server is tried again at each launch.
        if (!participe && Prefs.bool("classement.aRetirer", false)) retirer()
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which is compared as text with the
        // stored vuLe.
        val aujourdhui = LocalDate.now().toString()
        if (Prefs.texte("classement.vuLe") == aujourdhui) return
        // A null result shows nothing and leaves vuLe unset, so a later launch on the same day
        // tries again.
        charger { résultat ->
            if (résultat == null) return@charger
            // Affiché seulement si au moins une des listes contient des joueurs.
            val utile = !listOf("enLigne", "meilleurs", "assidus")
                .all { (résultat[it] as? List<*>).isNullOrEmpty() }
            if (utile) {
                // vuLe is written only when the dialog is actually shown, so an empty ranking does
                // not use up the day's display.
                Prefs.mettre("classement.vuLe", aujourdhui)
                montrer(f, s, résultat)
            }
        }
    }

    /** Ouverture manuelle du classement. */
    fun ouvrir(f: JFrame, s: Statistiques) {
        // Ignores vuLe and shows the dialog even when every list is empty.
        charger { résultat ->
            if (résultat == null) {
                JOptionPane.showMessageDialog(
                    f,
                    tr(
                        "Le classement n'est pas disponible : vérifiez votre connexion à Internet.",
                        "The ranking is not available: check your Internet connection."
                    ),
                    tr("Classement", "Ranking"), JOptionPane.INFORMATION_MESSAGE
                )
            } else montrer(f, s, résultat)
        }
    }

    /**
     * Runs the GET on a daemon thread and always hands the result to the callback on the Swing
     * event thread, null after any exception, so callbacks can build Swing components directly.
     */
    private fun charger(ensuite: (Map<String, Any?>?) -> Unit) {
        Thread {
            val résultat = try {
                client().demande("GET", "/v1/classement", null, false)
            } catch (_: Exception) { null }  // réseau KO ou serveur inaccessible → silencieux
            SwingUtilities.invokeLater { ensuite(résultat) }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Returns an empty list when the key is missing or is not a list; the cast is unchecked, so
     * the elements are not verified as maps here.
     */
    private fun liste(d: Map<String, Any?>, clé: String): List<Map<String, Any?>> {
        @Suppress("UNCHECKED_CAST")
        return (d[clé] as? List<Map<String, Any?>>).orEmpty()
    }

    /**
     * Accepts any Number type and truncates it to Int; a missing or non-numeric value gives 0.
     */
    private fun n(m: Map<String, Any?>, clé: String) = (m[clé] as? Number)?.toInt() ?: 0

    /**
     * Builds a read-only table. avecMeilleur adds a best-win column, where a meilleur of 0 shows a
     * dash.
     */
    private fun tableau(lignes: List<Map<String, Any?>>, avecMeilleur: Boolean): JScrollPane {
        val colonnes = buildList {
            add(""); add(tr("Joueur", "Player"))
            add(tr("Niveau (Elo)", "Level (Elo)"))
            add(tr("Parties", "Games")); add(tr("Victoires", "Wins"))
            if (avecMeilleur) add(tr("Meilleure victoire", "Best win"))
        }
        val medailles = listOf("🥇", "🥈", "🥉")
        val modèle = object : DefaultTableModel(colonnes.toTypedArray(), 0) {
            override fun isCellEditable(r: Int, c: Int) = false
        }
        lignes.forEachIndexed { i, l ->
            val valeurs = buildList {
                // Medals for the first three rows, then the plain rank: index 3 shows "4".
                add(medailles.getOrElse(i) { "${i + 1}" })
                add(l["pseudo"]?.toString() ?: "?")
                add(n(l, "elo")); add(n(l, "parties")); add(n(l, "gagnees"))
                if (avecMeilleur) add(n(l, "meilleur").let { if (it > 0) tr("contre Elo $it", "vs Elo $it") else "—" })
            }
            modèle.addRow(valeurs.toTypedArray())
        }
        val table = JTable(modèle).apply {
            font = Font(Font.SANS_SERIF, Font.PLAIN, Echelle.p(15))
            rowHeight = Echelle.p(26)
            setShowGrid(false)
            fillsViewportHeight = true
            tableHeader.font = Font(Font.SANS_SERIF, Font.BOLD, Echelle.p(14))
            columnModel.getColumn(0).maxWidth = Echelle.p(44)
            isFocusable = false
            setRowSelectionAllowed(false)
        }
        return JScrollPane(table).apply {
            // Sized for the header plus 1 to 10 rows: 25 rows reserve space for 10 and scroll, and
            // 0 rows still reserve one.
            preferredSize = java.awt.Dimension(
                Echelle.p(600),
                Echelle.p(30) + Echelle.p(26) * max(1, minOf(lignes.size, 10)),
            )
        }
    }

    /**
     * Stacks an HTML label, with a bold title and a small subtitle, above the given content.
     */
    private fun bloc(titre: String, sousTitre: String, contenu: Component): JPanel =
        JPanel(BorderLayout(0, 4)).apply {
            isOpaque = false
            border = EmptyBorder(8, 0, 8, 0)
            add(JLabel("<html><b style='font-size:1.15em'>$titre</b><br><small>$sousTitre</small></html>"), BorderLayout.NORTH)
            add(contenu, BorderLayout.CENTER)
        }

    /**
     * Builds the modal dialog: a header with server totals, the player's own line from mesStats,
     * one block per non-empty list, then the participation checkbox and a Play button.
     */
    private fun montrer(fenêtre: JFrame, s: Statistiques, d: Map<String, Any?>) {
        val dlg = JDialog(fenêtre, tr("🏆 Classement des joueurs", "🏆 Player ranking"), true)
        val corps = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = EmptyBorder(14, 18, 10, 18)
            background = Color(250, 246, 236)
        }
        val joueurs = n(d, "joueurs")
        val parties = n(d, "parties")
        corps.add(JLabel(
            "<html><div style='font-size:1.3em'><b>" +
                tr("Qui joue le mieux ? Qui joue le plus ?", "Who plays best? Who plays most?") +
                "</b></div>" +
                (if (joueurs > 0)
                    tr(
                        "$joueurs joueur${if (joueurs > 1) "s classés" else " classé"} contre " +
                            "l'ordinateur, $parties partie${if (parties > 1) "s jouées" else " jouée"} " +
                            "ces 3 derniers mois.",
                        "$joueurs ranked player${if (joueurs > 1) "s" else ""} against the computer, " +
                            "$parties game${if (parties > 1) "s" else ""} played in the last 3 months.",
                    )
                else "") +
                "</html>"
        ))
        val m = mesStats(s)
        corps.add(JLabel(
            "<html><br>" +
                tr(
                    "<b>Vous</b> : niveau ${m.elo}, ${m.parties} partie${if (m.parties > 1) "s" else ""}, " +
                        "${m.gagnees} victoire${if (m.gagnees > 1) "s" else ""}" +
                        (if (m.meilleur > 0) ", meilleure victoire contre Elo ${m.meilleur}" else "") + ".",
                    "<b>You</b>: level ${m.elo}, ${m.parties} games, ${m.gagnees} wins" +
                        (if (m.meilleur > 0) ", best win against Elo ${m.meilleur}" else "") + ".",
                ) +
                "</html>"
        ))

        val meilleurs = liste(d, "meilleurs")
        val assidus = liste(d, "assidus")
        val enLigne = liste(d, "enLigne")
        // Blocks appear in a fixed order (best, most active, online); the online table omits the
        // best-win column.
        if (meilleurs.isNotEmpty()) corps.add(bloc(
            tr("Les meilleurs contre l'ordinateur", "Best against the computer"),
            tr("classés par niveau (Elo estimé)", "ranked by level (estimated Elo)"),
            tableau(meilleurs, true),
        ))
        if (assidus.isNotEmpty()) corps.add(bloc(
            tr("Ceux qui jouent le plus", "Those who play the most"),
            tr("classés par nombre de parties", "ranked by number of games"),
            tableau(assidus, true),
        ))
        if (enLigne.isNotEmpty()) corps.add(bloc(
            tr("Les meilleurs en ligne", "Best online"),
            tr("parties entre joueurs, Elo en ligne", "games between players, online Elo"),
            tableau(enLigne, false),
        ))

        val case = JCheckBox(
            tr(
                "Apparaître dans le classement (votre pseudo, vos parties, victoires et votre niveau)",
                "Appear in the ranking (your nickname, games, wins and level)",
            ),
            participe,
        ).apply {
            isOpaque = false
            // Checking the box with no pseudo opens Pseudo.demander; if the pseudo is still blank,
            // the box reverts and participe is unchanged, so nothing is sent. Otherwise the choice
            // is saved and then sent or removed at once.
            addActionListener {
                if (isSelected && Pseudo.valeur.isBlank()) {
                    Pseudo.demander(dlg)
                    if (Pseudo.valeur.isBlank()) { isSelected = false; return@addActionListener }
                }
                participe = isSelected
                if (participe) envoyer(s) else retirer()
            }
        }
        corps.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
            add(JPanel(GridLayout(0, 1)).apply {
                isOpaque = false
                add(case)
                add(JLabel("<html><small>" + tr(
                    "Décoché au départ : personne n'apparaît sans l'avoir choisi. " +
                        "Décocher efface aussitôt votre ligne.",
                    "Unchecked at first: nobody appears without choosing it. " +
                        "Unchecking removes your line at once.",
                ) + "</small></html>"))
            }, BorderLayout.CENTER)
            add(JButton(tr("Jouer !", "Play!")).apply {
                font = Font(Font.SANS_SERIF, Font.BOLD, Echelle.p(16))
                // Only closes the dialog.
                addActionListener { dlg.dispose() }
            }, BorderLayout.EAST)
        })

        dlg.contentPane.add(JScrollPane(corps).apply { border = null; verticalScrollBar.unitIncrement = 16 })
        dlg.pack()
        val écran = Toolkit.getDefaultToolkit().screenSize
        // Adds 20 px to the packed width, then keeps the size at least 80 px narrower and 100 px
        // shorter than the screen.
        dlg.setSize(minOf(dlg.width + 20, écran.width - 80), minOf(dlg.height, écran.height - 100))
        dlg.setLocationRelativeTo(fenêtre)
        // Blocks until the dialog closes, because the dialog is modal.
        dlg.isVisible = true
    }
}
