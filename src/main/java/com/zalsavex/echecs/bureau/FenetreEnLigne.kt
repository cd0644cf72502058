/*
 * Shows the online area as a non-modal dialog: an account header, four tabs (players, invitations,
 * my games, games to watch) and a footer with Refresh and Close. Every server request goes through
 * enFond, which runs the client call on a daemon thread and applies the result to Swing list
 * models on the event thread, showing any failure in a warning box. Changing tab, Refresh,
 * searching and most actions call rafraichir, which reloads only the selected tab. Opening a game
 * disposes this dialog before passing the game to ouvrir, and account deletion forgets the local
 * identity before apresSuppression runs.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.swing.ButtonGroup
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kotlin.concurrent.thread

/** Exécute le travail dans un thread de fond, puis la suite sur l'EDT ;
 *  en cas d'erreur, son message s'affiche dans une boîte d'avertissement. */
fun <T> enFond(parent: Component?, travail: () -> T, ensuite: (T) -> Unit) {
    // Each call starts a new daemon thread named "en-ligne", so a pending request never keeps the
    // JVM running on its own.
    thread(isDaemon = true, name = "en-ligne") {
        // runCatching captures any exception thrown by travail, so nothing escapes the background
        // thread; the success or the error is carried to the event thread.
        val r = runCatching { travail() }
        // Both the continuation and the error box run on the event thread, so ensuite may update
        // Swing components directly.
        SwingUtilities.invokeLater {
            r.onSuccess { ensuite(it) }
            // On failure ensuite is not called; the box shows the exception message, or its simple
            // class name when the message is null.
            r.exceptionOrNull()?.let { e ->
                JOptionPane.showMessageDialog(parent, e.message ?: e.javaClass.simpleName,
                    tr("En ligne", "Online"), JOptionPane.WARNING_MESSAGE)
            }
        }
    }
}

/** « N mot », avec un « s » ajouté au-delà de un. */
fun pluriel(n: Int, mot: String): String = "$n $mot" + if (n > 1) "s" else ""

/**
 * Counts arrive as Double, as parsed JSON numbers do; a missing or non-Double key counts as 0.
 * Example: gagnees 2.0, nulles 1.0, no perdues gives "2 gagnées, 1 nulle, 0 perdue", since pluriel
 * adds an s only above one.
 */
fun bilanFr(m: Map<String, Any?>): String {
    fun n(k: String): Int = (m[k] as? Double)?.toInt() ?: 0
    return pluriel(n("gagnees"), "gagnée") + ", " + pluriel(n("nulles"), "nulle") + ", " +
        pluriel(n("perdues"), "perdue")
}

/**
 * L'espace « En ligne » : joueurs, invitations, mes parties, parties observables.
 * Une partie choisie s'ouvre via [ouvrir].
 */
class FenetreEnLigne(
    parent: Window,
    private val client: ClientEnLigne,
    private val ouvrir: (PartieEnLigne) -> Unit,
    // Appelé quand le compte a été supprimé.
    private val apresSuppression: () -> Unit = {},
) : JDialog(parent, tr("En ligne", "Online"), Dialog.ModalityType.MODELESS) {

    // Starts as a single space so the label keeps its height until majMoi fills it.
    private val moi = JLabel(" ")
    // Its state is set from the server's "cache" flag by majMoi and sent back to the server by its
    // listener.
    private val cacher = JCheckBox(tr("Me cacher de la liste", "Hide me from the list"))
    // rafraichir dispatches on selectedIndex 0 to 3 in the order the tabs are added, and
    // choixInvitation selects index 1, so adding or reordering tabs must keep those indices in
    // step.
    private val onglets = JTabbedPane()

    // Joueurs
    private val recherche = JTextField(14)
    // Each entry is a raw server map read by key: pseudo, elo, enLigne and parties.
    private val joueurs = DefaultListModel<Map<String, Any?>>()
    // Invitations
    private val recues = DefaultListModel<Map<String, Any?>>()
    // recues and envoyees are filled from the "recues" and "envoyees" lists of one invitations
    // response.
    private val envoyees = DefaultListModel<Map<String, Any?>>()
    // Mes parties / à regarder
    private val mesParties = DefaultListModel<PartieEnLigne>()
    // mesParties and aRegarder hold parsed games and share the renderer from rendu().
    private val aRegarder = DefaultListModel<PartieEnLigne>()

    // Builds the header, tabs and footer, then starts two background requests; the dialog can be
    // shown before their data arrives.
    init {
        // ── En-tête : mon compte ──
        val haut = JPanel(BorderLayout(8, 0)).apply {
            border = EmptyBorder(8, 10, 4, 10)
            add(moi, BorderLayout.CENTER)
            val boutons = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0))
            boutons.add(cacher)
            boutons.add(boutonCompte())
            add(boutons, BorderLayout.EAST)
        }
        // The checkbox state is read on the event thread before the request starts; the empty
        // continuation means success shows nothing and only failures appear.
        cacher.addActionListener {
            val v = cacher.isSelected
            enFond(this, { client.cacher(v) }) { }
        }

        // ── Onglets ──
        onglets.addTab(tr("Joueurs", "Players"), ongletJoueurs())
        onglets.addTab(tr("Invitations", "Invitations"), ongletInvitations())
        onglets.addTab(
            tr("Mes parties", "My games"),
            ongletListe(mesParties, tr(
                "Double-cliquez : une partie en cours se joue, une partie terminée se revoit coup par coup.",
                "Double-click: an ongoing game is played, a finished one is replayed move by move.",
            )),
        )
        onglets.addTab(
            tr("À regarder", "To watch"),
            ongletListe(aRegarder, tr(
                "Double-cliquez pour regarder : une partie en cours avance toute seule.",
                "Double-click to watch: an ongoing game moves on by itself.",
            )),
        )
        // Registered after all tabs are added, so building the tabs does not trigger reloads;
        // afterwards every tab switch reloads the newly selected tab.
        onglets.addChangeListener { rafraichir() }

        val centre = JPanel(BorderLayout()).apply {
            add(haut, BorderLayout.NORTH)
            add(onglets, BorderLayout.CENTER)
            val pied = JPanel(FlowLayout(FlowLayout.RIGHT))
            pied.add(JButton(tr("Actualiser", "Refresh")).apply { addActionListener { rafraichir() } })
            pied.add(JButton(tr("Fermer", "Close")).apply { addActionListener { dispose() } })
            add(pied, BorderLayout.SOUTH)
        }
        contentPane = centre
        setSize(720, 620)
        setLocationRelativeTo(parent)
        // With the first tab selected, this first refresh loads players with an empty search text.
        majMoi()
        rafraichir()
    }

    /** Bouton « Mon compte » : code de récupération, joueurs bloqués, suppression du compte. */
    private fun boutonCompte(): JButton = JButton(tr("Mon compte ▾", "My account ▾")).also { b ->
        b.addActionListener {
            // The popup is rebuilt on every click and shown just below the button's lower edge.
            val m = JPopupMenu()
            m.add(JMenuItem(tr("Mon code de récupération", "My recovery code")).apply {
                addActionListener { CompteEnLigne.montrerCode(this@FenetreEnLigne) }
            })
            m.add(JMenuItem(tr("Joueurs bloqués", "Blocked players")).apply {
                addActionListener { joueursBloques() }
            })
            m.addSeparator()
            m.add(JMenuItem(tr("Supprimer mon compte", "Delete my account")).apply {
                foreground = Color(190, 30, 30)
                addActionListener { supprimerCompte() }
            })
            m.show(b, 0, b.height)
        }
    }

    /** Supprime le compte en ligne après confirmation. */
    private fun supprimerCompte() {
        val texte = tr(
            "Votre compte en ligne et votre pseudo seront supprimés définitivement. " +
                "Vos parties resteront dans l'archive de vos adversaires sous un nom anonyme.",
            "Your online account and your username will be deleted permanently. " +
                "Your games will stay in your opponents' archives under an anonymous name.",
        )
        // The fixed width inside the HTML wrapper makes the long message wrap at about 380 pixels
        // in the option pane.
        val message = "<html><div style='width:380px'>$texte</div></html>"
        val rep = JOptionPane.showConfirmDialog(this, message,
            tr("Supprimer mon compte", "Delete my account"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
        // Anything but OK, including closing the box, cancels the deletion.
        if (rep != JOptionPane.OK_OPTION) return
        // Only after the server call succeeds is the local identity forgotten, the dialog disposed
        // and apresSuppression run, in that order; on failure none of them happens.
        enFond(this, { client.supprimerCompte() }) {
            IdentiteEnLigne.oublier()
            dispose()
            apresSuppression()
        }
    }

    /** Liste des joueurs bloqués, avec déblocage. */
    private fun joueursBloques() {
        // The blocked list is fetched first; the dialog is built on the event thread only once it
        // arrives.
        enFond(this, { client.bloques() }) { liste ->
            val modele = DefaultListModel<String>()
            liste.forEach { modele.addElement(it) }
            val l = JList(modele).apply { visibleRowCount = 8 }
            // Application-modal, so other windows of the application take no input until it
            // closes; it also parents the error boxes of unblock requests.
            val fiche = JDialog(this, tr("Joueurs bloqués", "Blocked players"),
                ModalityType.APPLICATION_MODAL)
            val btnDebloquer = JButton(tr("Débloquer", "Unblock")).apply {
                addActionListener {
                    // Does nothing without a selection; the name leaves the list only after the
                    // server confirms, and then the current tab is reloaded.
                    l.selectedValue?.let { pseudo ->
                        enFond(fiche, { client.debloquer(pseudo) }) {
                            modele.removeElement(pseudo)
                            rafraichir()
                        }
                    }
                }
            }
            fiche.contentPane = JPanel(BorderLayout(6, 6)).apply {
                border = EmptyBorder(10, 10, 10, 10)
                add(JLabel(
                    if (liste.isEmpty()) tr("Vous n'avez bloqué personne.", "You have not blocked anyone.")
                    else tr("Ces joueurs ne peuvent plus vous inviter et n'apparaissent plus dans votre liste.",
                        "These players can no longer invite you and no longer appear in your list."),
                ), BorderLayout.NORTH)
                add(JScrollPane(l), BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                    add(btnDebloquer)
                    add(JButton(tr("Fermer", "Close")).apply { addActionListener { fiche.dispose() } })
                }, BorderLayout.SOUTH)
            }
            fiche.setSize(420, 340)
            fiche.setLocationRelativeTo(this)
            fiche.isVisible = true
        }
    }

    /** Signale un joueur avec un motif choisi. */
    private fun signaler(pseudo: String, parentFiche: Component) {
        // motifs and codes are parallel lists: the label shown at index i sends the code at index
        // i, so both must keep the same order and length.
        val motifs = listOf(
            tr("Pseudo choquant", "Offensive username"),
            tr("Comportement abusif", "Abusive behaviour"),
            tr("Autre", "Other"),
        )
        val codes = listOf("pseudo choquant", "comportement abusif", "autre")
        // Cancelling returns null, which the safe cast and elvis turn into an early return, so no
        // report is sent.
        val choix = JOptionPane.showInputDialog(parentFiche,
            tr("Pourquoi signalez-vous $pseudo ?", "Why are you reporting $pseudo?"),
            tr("Signaler ce joueur", "Report this player"),
            JOptionPane.QUESTION_MESSAGE, null, motifs.toTypedArray(), motifs[0]) as? String
            ?: return
        // The chosen label is mapped back by its index: "Autre" (or "Other") at index 2 sends
        // "autre".
        enFond(parentFiche, { client.signaler(pseudo, codes[motifs.indexOf(choix)]) }) {
            // The server's reply text is shown as is; a blank reply is replaced by the default
            // thank-you message.
            JOptionPane.showMessageDialog(parentFiche, it.ifBlank {
                tr("Merci, le signalement a été envoyé.", "Thank you, the report has been sent.")
            }, tr("Signaler ce joueur", "Report this player"), JOptionPane.INFORMATION_MESSAGE)
        }
    }

    /** Bloque un joueur et ferme sa fiche. */
    private fun bloquer(pseudo: String, fiche: JDialog) {
        val rep = JOptionPane.showConfirmDialog(fiche,
            tr("Bloquer $pseudo ? Il ne pourra plus vous inviter et disparaîtra de votre liste.",
               "Block $pseudo? They will no longer be able to invite you and will disappear from your list."),
            tr("Bloquer ce joueur", "Block this player"), JOptionPane.YES_NO_OPTION)
        // Only Yes proceeds; No or closing the box leaves the player unblocked.
        if (rep != JOptionPane.YES_OPTION) return
        // The player's profile window is closed and the current tab reloaded only after the server
        // confirms.
        enFond(fiche, { client.bloquer(pseudo) }) {
            fiche.dispose()
            rafraichir()
        }
    }

    /** Rend un texte venu du serveur affichable tel quel dans un libellé HTML. */
    private fun echapper(s: Any?): String = s.toString()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    // Fetches the user's own profile and rewrites the header; an Elo that is absent or not a
    // Double shows as 1200. The French record comes from bilanFr while the English one is built
    // inline from the same keys.
    fun majMoi() {
        enFond(this, { client.moi() }) { m ->
            moi.text = "<html><b style='font-size:14px'>${echapper(m["pseudo"])}</b> · " +
                tr("Elo en ligne ", "Online Elo ") +
                "<b>${(m["elo"] as? Double)?.toInt() ?: 1200}</b> · " +
                tr(bilanFr(m),
                   "${(m["gagnees"] as? Double)?.toInt() ?: 0} won, " +
                    "${(m["nulles"] as? Double)?.toInt() ?: 0} drawn, " +
                    "${(m["perdues"] as? Double)?.toInt() ?: 0} lost") + "</html>"
            // Only a Boolean true ticks the box; a missing or other value clears it.
            cacher.isSelected = m["cache"] == true
        }
    }

    // Reloads only the selected tab's models, each cleared and refilled in the continuation so a
    // list is replaced as a whole; any index outside 0 to 3 does nothing.
    fun rafraichir() {
        when (onglets.selectedIndex) {
            0 -> enFond(this, { client.joueurs(recherche.text) }) { liste ->
                joueurs.clear(); liste.forEach { joueurs.addElement(it) }
            }
            1 -> enFond(this, { client.invitations() }) { r ->
                recues.clear(); envoyees.clear()
                // A missing key or a value that is not a list leaves the corresponding model
                // empty.
                @Suppress("UNCHECKED_CAST")
                (r["recues"] as? List<Map<String, Any?>>)?.forEach { recues.addElement(it) }
                @Suppress("UNCHECKED_CAST")
                (r["envoyees"] as? List<Map<String, Any?>>)?.forEach { envoyees.addElement(it) }
            }
            // Games are ranked 0 when ongoing with the user to move (pseudo compared ignoring
            // case), 1 when otherwise ongoing and 2 when finished; sortedBy is stable, so server
            // order is kept within each rank.
            2 -> enFond(this, { client.parties("moi") }) { liste ->
                mesParties.clear()
                val moi = IdentiteEnLigne.pseudo
                liste.sortedBy {
                    when {
                        it.enCours && it.trait.equals(moi, true) -> 0   // votre tour d'abord
                        it.enCours -> 1
                        else -> 2
                    }
                }.forEach { mesParties.addElement(it) }
            }
            // The response is destructured into ongoing and finished games, and ongoing ones are
            // listed first.
            3 -> enFond(this, { client.recentes() }) { (encours, finies) ->
                aRegarder.clear(); (encours + finies).forEach { aRegarder.addElement(it) }
            }
        }
    }

    // ── Onglet « Joueurs » ─────────────────────────────────────────────────

    private fun ongletJoueurs(): JComponent {
        // The renderer builds a fresh HTML label per row: a green dot when enLigne is true, grey
        // otherwise, with the game count defaulting to 0.
        val liste = JList(joueurs).apply {
            cellRenderer = ListCellRenderer { l, v, _, sel, _ ->
                val ligneEnLigne = v["enLigne"] == true
                JLabel(
                    "<html><span style='color:${if (ligneEnLigne) "#22a04a" else "#bbbbbb"}'>●</span> " +
                        "<b>${echapper(v["pseudo"])}</b> &nbsp; Elo ${(v["elo"] as? Double)?.toInt()} &nbsp; " +
                        "<small>" + tr(pluriel((v["parties"] as? Double)?.toInt() ?: 0, "partie"),
                                       "${(v["parties"] as? Double)?.toInt() ?: 0} games") +
                        "</small></html>",
                ).apply {
                    border = EmptyBorder(4, 8, 4, 8)
                    isOpaque = true
                    background = if (sel) l.selectionBackground else l.background
                    foreground = if (sel) l.selectionForeground else l.foreground
                }
            }
            // A double-click opens the profile of the selected player; its pseudo is cast to
            // String.
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.clickCount == 2) selectedValue?.let { fiche(it["pseudo"] as String) }
                }
            })
        }
        // Pressing Enter in the search field reloads the list, like the Search button.
        recherche.addActionListener { rafraichir() }
        return JPanel(BorderLayout(6, 6)).apply {
            border = EmptyBorder(8, 8, 8, 8)
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                val haut = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
                haut.add(JLabel(tr("Rechercher :", "Search:")))
                haut.add(recherche)
                haut.add(JButton(tr("Chercher", "Search")).apply { addActionListener { rafraichir() } })
                add(haut, BorderLayout.NORTH)
                add(JLabel(tr("Double-cliquez sur un joueur pour voir sa fiche et l'inviter.",
                              "Double-click a player to see their profile and invite them.")),
                    BorderLayout.SOUTH)
            }, BorderLayout.NORTH)
            add(JScrollPane(liste), BorderLayout.CENTER)
        }
    }

    /** Fiche d'un joueur : son Elo, ses parties, inviter, signaler ou bloquer. */
    private fun fiche(pseudo: String) {
        // Fetches the player's profile and turns its "liste" entries into games; a missing list
        // gives an empty one.
        enFond(this, { client.joueur(pseudo) }) { g ->
            @Suppress("UNCHECKED_CAST")
            val parties = (g["liste"] as? List<Map<String, Any?>>)
                ?.map { PartieEnLigne.de(it) } ?: emptyList()
            val texte = "<html><b style='font-size:15px'>${echapper(pseudo)}</b> " +
                (if (g["enLigne"] == true) "<span style='color:#22a04a'>● " +
                    tr("en ligne", "online") + "</span>" else "") +
                "<br>Elo <b>${(g["elo"] as? Double)?.toInt()}</b> · " +
                tr(bilanFr(g),
                   "${(g["gagnees"] as? Double)?.toInt() ?: 0} won, " +
                    "${(g["nulles"] as? Double)?.toInt() ?: 0} drawn, " +
                    "${(g["perdues"] as? Double)?.toInt() ?: 0} lost") +
                "</html>"
            val modele = DefaultListModel<PartieEnLigne>().apply { parties.forEach { addElement(it) } }
            val liste = JList(modele).apply { cellRenderer = rendu(); visibleRowCount = 8 }
            // Modeless and owned by this dialog, so the online window stays usable while the
            // profile is open.
            val fenetre = JDialog(this, pseudo, ModalityType.MODELESS)
            liste.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.clickCount == 2) {
                        // A double-click on a game closes only the profile before opening the
                        // game.
                        liste.selectedValue?.let { fenetre.dispose(); ouvrir(it) }
                    }
                }
            })
            // Compared ignoring case; on the user's own profile the invite, report and block
            // buttons are disabled.
            val autre = !pseudo.equals(IdentiteEnLigne.pseudo, true)
            val inviter = JButton(tr("Inviter", "Invite")).apply {
                isEnabled = autre
                addActionListener { choixInvitation(pseudo) }
            }
            val signalerB = JButton(tr("Signaler ce joueur", "Report this player")).apply {
                isEnabled = autre
                addActionListener { signaler(pseudo, fenetre) }
            }
            val bloquerB = JButton(tr("Bloquer ce joueur", "Block this player")).apply {
                isEnabled = autre
                addActionListener { bloquer(pseudo, fenetre) }
            }

            fenetre.contentPane = JPanel(BorderLayout(8, 8)).apply {
                border = EmptyBorder(10, 10, 10, 10)
                add(JLabel(texte), BorderLayout.NORTH)
                add(JScrollPane(liste), BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                    add(signalerB); add(bloquerB); add(inviter)
                    add(JButton(tr("Fermer", "Close")).apply { addActionListener { fenetre.dispose() } })
                }, BorderLayout.SOUTH)
            }
            fenetre.setSize(640, 460)
            fenetre.setLocationRelativeTo(this)
            fenetre.isVisible = true
        }
    }

    /** Boîte d'invitation (vers un joueur, ou un lien sans destinataire). */
    private fun choixInvitation(à: String?) {
        // A null recipient creates a link invitation with no addressee. The two radio buttons are
        // grouped, so exactly one mode is chosen.
        val direct = JRadioButton(tr("En direct (vous êtes là tous les deux)",
                                     "Live (you are both there)"), true)
        val libre = JRadioButton(tr("À votre rythme (chacun joue quand il veut)",
                                    "At your own pace (each plays when they want)"))
        ButtonGroup().apply { add(direct); add(libre) }
        val couleur = JComboBox(arrayOf(tr("Je joue les blancs", "I play White"),
            tr("Je joue les noirs", "I play Black"), tr("Au hasard", "Random"))).apply {
            // Index 2 makes "Random" the default colour choice.
            selectedIndex = 2
        }
        // La liste des vitesses proposées dépend du mode choisi.
        val pendules = JComboBox<String>()
        // Vitesses entries are pairs whose second element is shown and whose first is the code
        // sent. The default is "10+0" for live and "3j" for own pace; if it is missing,
        // indexOfFirst gives -1, which clears the selection.
        fun majVitesses() {
            pendules.removeAllItems()
            val liste = if (direct.isSelected) Vitesses.direct else Vitesses.libre
            liste.forEach { pendules.addItem(it.second) }
            val défaut = if (direct.isSelected) "10+0" else "3j"
            pendules.selectedIndex = liste.indexOfFirst { it.first == défaut }
        }
        majVitesses()
        direct.addActionListener { majVitesses() }
        libre.addActionListener { majVitesses() }

        val formulaire = JPanel(GridLayout(0, 1, 4, 4)).apply {
            add(direct); add(libre)
            add(JLabel(tr("Vitesse :", "Speed:")))
            add(pendules)
            add(couleur)
        }
        val titre = if (à != null)
            tr("Inviter $à", "Invite $à") else tr("Inviter par un lien", "Invite with a link")
        if (JOptionPane.showConfirmDialog(this, formulaire, titre,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        val cadence = if (direct.isSelected) "direct" else "libre"
        // Combo index 0, 1, 2 maps to blancs, noirs, hasard.
        val camp = listOf("blancs", "noirs", "hasard")[couleur.selectedIndex]
        // The list is picked again from the current mode; a selection of -1 makes getOrNull return
        // null, so the code sent is "aucune".
        val codePend = (if (direct.isSelected) Vitesses.direct else Vitesses.libre)
            .getOrNull(pendules.selectedIndex)?.first ?: "aucune"
        enFond(this, { client.inviter(à, cadence, camp, codePend) }) { r ->
            if (à == null) {
                // For a link invitation the response's lien and code are shown; missing values
                // become empty strings.
                val lien = r["lien"] as? String ?: ""
                val code = r["code"] as? String ?: ""
                val champ = JTextField(lien).apply { isEditable = false }
                // Copies the link to the system clipboard and relabels itself to confirm.
                val copier = JButton(tr("Copier le lien", "Copy the link")).apply {
                    addActionListener {
                        Toolkit.getDefaultToolkit().systemClipboard
                            .setContents(StringSelection(lien), null)
                        text = tr("Lien copié ✓", "Link copied ✓")
                    }
                }
                JOptionPane.showMessageDialog(this, arrayOf(
                    JLabel(tr(
                        "Envoyez ce lien (ou ce code : $code) à la personne que vous invitez :",
                        "Send this link (or this code: $code) to the person you invite:")),
                    champ, copier), titre, JOptionPane.INFORMATION_MESSAGE)
            } else {
                JOptionPane.showMessageDialog(this, tr(
                    "Invitation envoyée à $à. La partie commence dès qu'il l'accepte " +
                        "(onglet « Mes parties »).",
                    "Invitation sent to $à. The game starts as soon as they accept it (\"My games\" tab)."))
            }
            // Setting an index that is already selected fires no change event, so rafraichir is
            // also called explicitly; when the tab does change, the invitations load twice.
            onglets.selectedIndex = 1
            rafraichir()
        }
    }

    // ── Onglet « Invitations » ─────────────────────────────────────────────

    private fun ongletInvitations(): JComponent {
        // Received rows show the sender and the sender's colour; sent rows show the recipient, or
        // "(lien)" when "a" is absent, and no colour phrase.
        fun rendu(recue: Boolean) = ListCellRenderer<Map<String, Any?>> { l, v, _, sel, _ ->
            val cadence = if (v["cadence"] == "direct") tr("en direct", "live")
                          else tr("à votre rythme", "at your own pace")
            val qui = if (recue) tr("De ${echapper(v["de"])}", "From ${echapper(v["de"])}")
                      else tr("À ${echapper(v["a"] ?: "(lien)")}", "To ${echapper(v["a"] ?: "(link)")}")
            val couleur = when (v["couleur"]) {
                "blancs" -> tr("il a les blancs", "they play White")
                "noirs" -> tr("il a les noirs", "they play Black")
                else -> tr("couleurs au hasard", "random colours")
            }
            // Vitesses.nom gets the pendule code, or null when it is missing or not a String.
            JLabel("<html><b>$qui</b> · $cadence (${Vitesses.nom(v["pendule"] as? String)}) · " +
                (if (recue) couleur else "") +
                " <small>(${echapper(v["code"])})</small></html>").apply {
                border = EmptyBorder(4, 8, 4, 8)
                isOpaque = true
                background = if (sel) l.selectionBackground else l.background
                foreground = if (sel) l.selectionForeground else l.foreground
            }
        }
        val lr = JList(recues).apply { cellRenderer = rendu(true) }
        val le = JList(envoyees).apply { cellRenderer = rendu(false) }

        // Stacks a bold title, the scrolled list and a left-aligned row of the given buttons.
        fun bloc(t: String, l: JList<*>, vararg boutons: JButton) = JPanel(BorderLayout(4, 4)).apply {
            add(JLabel("<html><b>$t</b></html>"), BorderLayout.NORTH)
            add(JScrollPane(l), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                boutons.forEach { add(it) }
            }, BorderLayout.SOUTH)
        }
        // Accepting returns the game, so this dialog is disposed and the game opened directly,
        // with no reload.
        val accepter = JButton(tr("Accepter", "Accept")).apply {
            addActionListener {
                // Nothing happens without a selection; the invitation's code is cast to String.
                lr.selectedValue?.let { v ->
                    enFond(this@FenetreEnLigne, { client.accepter(v["code"] as String) }) { p ->
                        dispose(); ouvrir(p)       // ouvre la partie acceptée
                    }
                }
            }
        }
        // A declined invitation is removed from view by reloading the tab once the server
        // confirms.
        val refuser = JButton(tr("Refuser", "Decline")).apply {
            addActionListener {
                lr.selectedValue?.let { v ->
                    enFond(this@FenetreEnLigne, { client.refuser(v["code"] as String) }) { rafraichir() }
                }
            }
        }
        val annuler = JButton(tr("Annuler l'invitation", "Cancel the invitation")).apply {
            addActionListener {
                le.selectedValue?.let { v ->
                    enFond(this@FenetreEnLigne, { client.annulerInvitation(v["code"] as String) }) { rafraichir() }
                }
            }
        }
        return JPanel(BorderLayout(6, 6)).apply {
            border = EmptyBorder(8, 8, 8, 8)
            add(JPanel(GridLayout(2, 1, 8, 8)).apply {
                add(bloc(tr("Reçues", "Received"), lr, accepter, refuser))
                add(bloc(tr("Envoyées", "Sent"), le, annuler))
            }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                add(JButton(tr("Inviter par un lien", "Invite with a link")).apply {
                    addActionListener { choixInvitation(null) }
                })
                add(JButton(tr("Rejoindre avec un code", "Join with a code")).apply {
                    // Reuses the companion's rejoindre; a joined game disposes this dialog and
                    // opens.
                    addActionListener { rejoindre(this@FenetreEnLigne, client) { dispose(); ouvrir(it) } }
                })
            }, BorderLayout.SOUTH)
        }
    }

    // ── Rendu des parties ──────────────────────────────────────────────────

    private fun rendu(): ListCellRenderer<PartieEnLigne> = ListCellRenderer { l, p, _, sel, _ ->
        val moi = IdentiteEnLigne.pseudo
        // The speed label combines the mode with the clock's name, or the name Vitesses gives for
        // null.
        val cadence = if (p.direct) tr("en direct", "live") else tr("à votre rythme", "at your own pace")
        val pend = "$cadence (${Vitesses.nom(p.pendule?.nom)})"
        // Three states: ongoing with the user to move in bold red, otherwise ongoing with its ply
        // count, otherwise finished with result, reason and, when known, the user's Elo change.
        val etat = when {
            p.enCours && p.trait.equals(moi, true) ->
                "<b style='color:#c0392b'>" + tr("À vous de jouer", "Your move") + "</b>"
            p.enCours -> tr("en cours · ${p.coups.size} demi-coups",
                            "ongoing · ${p.coups.size} plies")
            else -> {
                // The user's colour is found ignoring case; it stays null for games the user only
                // watches, and then no Elo change is shown.
                val couleurMoi = when {
                    p.blancs.equals(moi, true) -> true
                    p.noirs.equals(moi, true) -> false
                    else -> null
                }
                // The delta is shown with an explicit sign when non-negative: 0 gives "Elo +0", -8
                // gives "Elo -8".
                val delta = when (couleurMoi) {
                    true -> p.deltaBlancs; false -> p.deltaNoirs; null -> null
                }
                "${p.resultat?.let { echapper(it) } ?: tr("annulée", "cancelled")} · ${SuiviPartie.nomRaison(p.raison)}" +
                    (delta?.let { " · Elo " + (if (it >= 0) "+$it" else "$it") } ?: "")
            }
        }
        // cree must be a Double; Date reads it as milliseconds since the epoch, and the format's
        // locale follows the current language. Anything else gives an empty date.
        val date = (p.cree as? Double)?.let {
            SimpleDateFormat("d MMM yyyy HH:mm",
                if (Langue.actuelle == Langue.EN) Locale.ENGLISH else Locale.FRANCE)
                .format(Date(it.toLong()))
        } ?: ""
        // A missing Elo for either side is shown as "?".
        JLabel("<html><b>${echapper(p.blancs)}</b> (${p.eloBlancs ?: "?"}) – " +
            "<b>${echapper(p.noirs)}</b> (${p.eloNoirs ?: "?"}) · $pend<br>" +
            "<small>$etat · $date</small></html>").apply {
            border = EmptyBorder(4, 8, 4, 8)
            isOpaque = true
            background = if (sel) l.selectionBackground else l.background
            foreground = if (sel) l.selectionForeground else l.foreground
        }
    }

    // A double-click or the Open button both dispose this dialog before opening the selected game.
    private fun ongletListe(modele: DefaultListModel<PartieEnLigne>, aide: String): JComponent {
        val liste = JList(modele).apply { cellRenderer = rendu() }
        liste.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount == 2) liste.selectedValue?.let { dispose(); ouvrir(it) }
            }
        })
        return JPanel(BorderLayout(6, 6)).apply {
            border = EmptyBorder(8, 8, 8, 8)
            add(JLabel(aide), BorderLayout.NORTH)
            add(JScrollPane(liste), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                add(JButton(tr("Ouvrir", "Open")).apply {
                    addActionListener { liste.selectedValue?.let { dispose(); ouvrir(it) } }
                })
            }, BorderLayout.SOUTH)
        }
    }

    // rejoindre lives in the companion so it can be called with any parent component and client,
    // without this dialog.
    companion object {
        /** Saisir un code d'invitation reçu par un autre canal. */
        fun rejoindre(parent: Component, client: ClientEnLigne, ouvrir: (PartieEnLigne) -> Unit) {
            // Cancelling returns null and ends here; the code is trimmed and upper-cased, so "
            // ab12 " becomes "AB12".
            val code = JOptionPane.showInputDialog(parent,
                tr("Tapez le code de l'invitation :", "Type the invitation code:"),
                tr("Rejoindre avec un code", "Join with a code"),
                JOptionPane.QUESTION_MESSAGE)?.trim()?.uppercase() ?: return
            // A blank entry sends no request.
            if (code.isEmpty()) return
            // Two background calls in sequence: look up the invitation, ask for confirmation on
            // the event thread, then accept it with ouvrir as the continuation.
            enFond(parent, { client.invitation(code) }) { inv ->
                val cadence = if (inv["cadence"] == "direct") tr("en direct", "live")
                              else tr("à votre rythme", "at your own pace")
                val pend = Vitesses.nom(inv["pendule"] as? String)
                if (JOptionPane.showConfirmDialog(parent, tr(
                        "Invitation de ${inv["de"]}, $cadence ($pend). Jouer cette partie ?",
                        "Invitation from ${inv["de"]}, $cadence ($pend). Play this game?"),
                        tr("Rejoindre avec un code", "Join with a code"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    enFond(parent, { client.accepter(code) }, ouvrir)
                }
            }
        }
    }
}
