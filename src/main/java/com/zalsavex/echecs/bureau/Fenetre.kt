/*
 * Runs the main chess window: it builds a scene of movable widgets, a button bar and a statistics
 * tab, and plays a game against the chosen character or, through `SuiviPartie`, an online game. A
 * player move can come from the mouse, typed or spoken text, or the phone server. All of these end
 * in `jouer`, which either sends the move to the server or plays it locally. A local move is
 * analysed on a daemon thread, and the character's reply is then chosen on another daemon thread.
 * Each result comes back through `SwingUtilities.invokeLater` and is kept only if `generation`
 * still matches the value captured when the thread started. So every path that abandons the
 * current game or reply (new game, take-back, end of game, going online) must increment it.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Adversaire
import com.zalsavex.echecs.Aides
import com.zalsavex.echecs.AnalysePartie
import com.zalsavex.echecs.Analyste
import com.zalsavex.echecs.Annonce
import com.zalsavex.echecs.Bavardage
import com.zalsavex.echecs.BilanCoup
import com.zalsavex.echecs.CAVALIER
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.DAME
import com.zalsavex.echecs.Etalonnage
import com.zalsavex.echecs.Etat
import com.zalsavex.echecs.FOU
import com.zalsavex.echecs.Interprete
import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.Occasion
import com.zalsavex.echecs.Partie
import com.zalsavex.echecs.Personnage
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.Qualite
import com.zalsavex.echecs.ReseauHumain
import com.zalsavex.echecs.Saisie
import com.zalsavex.echecs.TOUR
import com.zalsavex.echecs.bureau.tele.FreqBandeau
import com.zalsavex.echecs.bureau.tele.FreqParasites
import com.zalsavex.echecs.bureau.tele.FreqReportage
import com.zalsavex.echecs.bureau.tele.Horloge
import com.zalsavex.echecs.bureau.tele.HorlogeLogique
import com.zalsavex.echecs.bureau.tele.ModeleTele
import com.zalsavex.echecs.bureau.tele.OptionsTele
import com.zalsavex.echecs.bureau.tele.Tele
import com.zalsavex.echecs.tr
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.swing.ButtonGroup
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.concurrent.thread
import com.zalsavex.echecs.FichePartie as FicheUsage

/**
 * La fenêtre principale : la scène de jeu (échiquier, télé, feuille, pendule…), la barre de
 * boutons, l'onglet des statistiques, et la partie contre le personnage choisi.
 */
class Fenetre : JFrame(tr("Zalsavex Échecs", "Zalsavex Chess")) {

    // ——— la partie ———
    private val stats = Statistiques()
    /**
     * Starting position of the current game. `positions()` replays `partie.historique` from it, so
     * it must always be the position the `Partie` was created from.
     */
    private var depart = Position.depart()
    private var partie = Partie()
    private var joueurBlanc = true
    /**
     * Assigned only by the `init` just below. Kotlin runs initializers in textual order, so that
     * block must stay above every initializer that reads `perso`, such as `nouvelleFiche()` for
     * `fiche`.
     */
    private var perso: Personnage
    private var bavardage: Bavardage
    /**
     * `chargerPersonnage` returns a pair: an id that `Personnage.parId` resolves, and the saved
     * chattiness level.
     */
    init { Reglages.chargerPersonnage().let { (id, b) -> perso = Personnage.parId(id); bavardage = b } }
    private var concentration = Reglages.chargerConcentration()
    /**
     * Saved under the "niveau" preference with 1200 as the default, then passed through
     * `Adversaire.eloValide` so a stale or edited value is brought back to an accepted level.
     */
    private var elo = Adversaire.eloValide(Prefs.int_("niveau", 1200))
    @Volatile private var reseau: ReseauHumain? = null
    private var adversaire = Adversaire(elo)
    /** Chaque nouvelle partie (ou reprise) rend caduques les réponses encore en route. */
    private var generation = 0
    /**
     * Evaluations from White's point of view, appended after each analysed player move and each
     * character move that got a score. Take-back trims it to the number of plies left, and `Jauge`
     * and `majEvaluation` read it live.
     */
    private val evals = ArrayList<Int>()
    /**
     * One verdict per analysed player move. Take-back keeps as many as there are player entries
     * left on the sheet, and `enregistrerPartie` derives average loss and error counts from it.
     */
    private val bilans = ArrayList<BilanCoup>()
    /**
     * Seconds the player spent on each move, measured from `debutTour`. It is passed to
     * `Aides.tempsNaturel` so the character's thinking delay follows the player's pace.
     */
    private val tempsJoueur = ArrayList<Double>()
    /**
     * Labels of help used in this game ("reprise", "indice", "explication"), copied into the game
     * summary for `Progression`.
     */
    private val aides = ArrayList<String>()
    /**
     * Start of the player's turn. It is reset after each character move, a new game and a
     * take-back, so the measured duration never includes the character's thinking.
     */
    private var debutTour = System.currentTimeMillis()
    private var finie = false
    /**
     * True from the moment a player move is played until the character's reply is shown. While it
     * is set, `aMoi()` refuses input and the board only accepts premoves.
     */
    private var reflexion = false
    /**
     * Last text spoken through `dire` or `lire`, replayed by the "repeter" action; empty means
     * there is nothing to repeat.
     */
    private var derniere = ""
    /**
     * Usage record of the current game, rebuilt by `nouvellePartie`. It reads `elo`, `perso` and
     * `reseau`, which is why it is declared after them.
     */
    private var fiche = nouvelleFiche()

    // ——— les composants ———
    private val plateau = Plateau(FenetrePlateauCoupSouris(this), FenetrePlateauAnnoncerCase(this))
    private val champ = ChampIndice(tr("Votre coup (ex. e2 e4) ou un message", "Your move (e.g. e2 e4) or a message"))
    private val feuille = FeuillePartie(champ)
    private val tele = Tele(OptionsTele())
    /**
     * The time control is the entry of `Horloge.CADENCES` at the index saved in the TV options.
     * `nouvellePartie` resets the clock with the same lookup, so a changed cadence only applies
     * from the next game.
     */
    private val horloge = Horloge(HorlogeLogique(Horloge.CADENCES[tele.options.cadence]))
    /**
     * Given a lambda rather than the list itself, so the gauge always reads the current `evals`,
     * even after it is cleared or trimmed.
     */
    private val jauge = Jauge { evals }
    private val pieces = PiecesPrises({ plateau.position }, { plateau.contrasteFort })
    private val courbe = Courbe(tr("Évaluation", "Evaluation"), tr("demi-coups", "plies"), BLEU, true)
    private val ouverture = TexteAjuste("")
    private val message = AreaContour()
    private val etatJoueur = JLabel()
    private val pageStats = PageStats(stats)
    private val scene = Scene()
    private val onglets = JTabbedPane()
    private val barre = JPanel(BoutonsAdaptatifs())
    private val titre = JLabel()
    /**
     * Public header panel holding the title label, placed above the tabs by the constructor.
     */
    val haut: JComponent = JPanel(WrapLayout()).apply { isOpaque = false; add(titre) }
    /**
     * The web server calls these from its own thread. The two JSON builders switch to the EDT
     * through `surEdt`, and incoming moves and actions are posted with `invokeLater`, so game
     * state is only touched on the EDT.
     */
    private val serveur = ServeurWeb({ etatJson() }, { statsJson() },
        { c -> SwingUtilities.invokeLater { saisir(c) } }, { a -> SwingUtilities.invokeLater { action(a) } })

    // ——— les aides et les voix ———
    private val enAvance = CoupEnAvance()
    private val decision = DecisionAvantCoup()
    /**
     * The opening follower gets callbacks rather than values, so it speaks through `dire`, sees
     * the current character id and knows whether a game is still running at the time it needs
     * them.
     */
    private val suivi = SuiviOuvertures(::dire, { perso.id }, { !finie }, ImportChessCom::bilan)
    private val ia = CommentaireIA(InstallationLlm.dossier())
    /**
     * Speech recognition delivers text and errors on its own thread; both are moved to the EDT
     * before `entendu` or `afficher` runs.
     */
    private val voix = Voix({ t -> SwingUtilities.invokeLater { entendu(t) } }, { e -> SwingUtilities.invokeLater { afficher(e) } })
    private val voixQwen = VoixQwen(InstallationQwen.dossier())
    /**
     * A Swing `Timer` fires on the EDT, so `tictac` can update the clock and end the game without
     * extra synchronisation. It fires every 200 ms.
     */
    private val minuteurHorloge = Timer(200) { tictac() }

    // ——— la partie en ligne ———
    private val client = ClientEnLigne()
    /**
     * Non-null only while an online game is followed. It switches `jouer`, `aMoi`, `tictac`,
     * `abandonner` and the right-click menu to the server path.
     */
    private var enLigne: SuiviPartie? = null
    /**
     * Polls the server once a second. It is started by `suivreEnLigne` and stopped by a new game,
     * by the end of the online game and on closing.
     */
    private val sondage = Timer(1000) { sonder() }
    /**
     * Set while a poll request is in flight, so the one-second timer never starts a second request
     * before the first has answered.
     */
    private var sondageEnCours = false
    /**
     * The player whose draw offer was last shown. The same offer coming back on each poll opens
     * the dialog only once.
     */
    private var nulleVue: String? = null

    init {
        defaultCloseOperation = EXIT_ON_CLOSE
        // An empty "habillage" preference means no palette was chosen by name, so the palette is
        // derived from the current theme.
        Habillage.courante = Prefs.texte("habillage").let {
            if (it.isEmpty()) Habillage.depuisIPad(Themes.actuel) else Habillage.parNom(it) }
        titre.font = titre.font.deriveFont(Font.BOLD, 16f)
        message.isEditable = false
        message.lineWrap = true
        message.wrapStyleWord = true

        // La scène des widgets.
        widget("plateau", tr("Échiquier", "Board"), plateau, carre = true)
        widget("tele", tr("Télé", "TV"), tele)
        widget("horloge", tr("Pendule", "Clock"), horloge)
        widget("jauge", tr("Qui gagne ?", "Who is winning?"), jauge)
        widget("pieces", tr("Pièces prises", "Captured pieces"), pieces)
        widget("courbe", tr("Courbe", "Curve"), courbe)
        widget("commentaires", tr("Feuille de partie", "Game sheet"), feuille)
        widget("ouverture", tr("Ouverture", "Opening"), ouverture)
        widget("message", tr("Message", "Message"), message)
        widget("saisie", tr("Saisie", "Input"), JLabel(tr("Tapez un coup ou parlez au personnage.",
            "Type a move or talk to the character.")))
        widget("stats", tr("Statistiques", "Statistics"), etatJoueur)
        // Runs after every `widget` call, because it walks `scene.cadres` and needs all frames
        // registered.
        placerWidgets()
        // Installed only after the initial placement, so disposition changes are saved from here
        // on.
        scene.surChange = { enregistrerDisposition() }

        // La barre de boutons.
        bouton("Nouvelle partie", "New game") { action("nouvelle") }
        bouton("Rejouer", "Take back") { action("reprendre") }
        bouton("Indice", "Hint") { action("indice") }
        bouton("Parler", "Speak") { if (!voix.ecouter()) afficher(tr("L'écoute n'est pas disponible sur cet ordinateur.",
            "Listening is not available on this computer.")) }
        bouton("Mes pièces", "My pieces") { action("mes") }
        bouton("Ses pièces", "Their pieces") { action("ses") }
        bouton("Qui gagne ?", "Who is winning?") { action("eval") }
        bouton("Répéter", "Repeat") { action("repeter") }
        // A step of -1000 is clamped by `naviguer` to the first position, whatever the game
        // length.
        bouton("Revoir", "Replay") { naviguer(-1000) }
        bouton("Analyser", "Review") { analyser() }
        bouton("Prochain", "Next") { naviguer(1) }
        bouton("Abandonner", "Resign") { action("abandonner") }
        bouton("En ligne", "Online") { ouvrirEnLigne() }
        bouton("Classement", "Ranking") { Classement.ouvrir(this, stats) }
        bouton("Apparence", "Appearance") { ouvrirGalerie() }
        bouton("Comment j'évolue", "How I'm doing") { pageStats.surEvolution() }
        bouton("Réglages", "Settings") { ouvrirReglages() }

        // The button bar sits east of the scene. BorderLayout uses only its preferred width,
        // scaled by `Echelle`, and stretches it to full height, so the height of 10 has no effect.
        val jeu = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(scene, BorderLayout.CENTER)
            add(barre.apply { isOpaque = false; preferredSize = Dimension(Echelle.p(190), 10) }, BorderLayout.EAST)
        }
        onglets.addTab(tr("Partie", "Game"), jeu)
        onglets.addTab(tr("Statistiques", "Statistics"), pageStats)
        contentPane = PanneauDegrade(BorderLayout()).apply {
            add(haut, BorderLayout.NORTH)
            add(onglets, BorderLayout.CENTER)
        }
        // Must come after `contentPane` is replaced, since `habiller` paints the palette onto the
        // current content pane.
        habiller()
        addComponentListener(FenetreRedimension(barre, this))

        // Les rappels du plateau.
        plateau.surToucherEnAvance = { c -> reflexion && !finie && enAvance.toucher(partie.position, joueurBlanc, c)
            .also { plateau.avanceSel = enAvance.sel; plateau.avanceDe = enAvance.de; plateau.avanceVers = enAvance.vers } }
        plateau.surNavigation = { naviguer(it) }
        plateau.surFermerInvite = { fermerInvite() }
        plateau.surInvite = { fermerInvite() }
        plateau.surPleinEcran = { pleinEcran() }
        // Ctrl+Shift+F toggles full screen both ways, while Escape below only leaves it (it does
        // nothing when `ecranHabituel` is null).
        rootPane.registerKeyboardAction({ pleinEcran() }, KeyStroke.getKeyStroke(KeyEvent.VK_F,
            InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW)
        rootPane.registerKeyboardAction({ if (ecranHabituel != null) pleinEcran() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        plateau.surMenu = { e -> menu().show(plateau, e.x, e.y) }
        // The field is cleared before `saisir` runs, so a move or message is never submitted
        // twice; blank input is ignored.
        champ.addActionListener { val t = champ.text.trim(); champ.text = ""; if (t.isNotEmpty()) saisir(t) }
        feuille.surExplication = { expliquerFaute() }
        decision.enExplication = { plateau.enAnimation }
        pageStats.surEvolution = { PanneauProgression.ouvrir(this, SectionChessCom()) }
        // The TV reads the realistic voice's level only while it is speaking; -1.0 tells it no
        // real voice is active.
        tele.voixReelle = { if (voixQwen.occupe) voixQwen.niveau else -1.0 }
        tele.appliquerOptions()
        horloge.isVisible = tele.options.horloge
        entreesEcrans()

        // The window opens at 1280×800, centred on the screen.
        size = Dimension(1280, 800)
        setLocationRelativeTo(null)
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) { fermer() }
        })
        // Order matters: the clock timer and speech start first, then `nouvellePartie` sets up the
        // board and character, and `demarrage` last queues the startup dialogs and background
        // loads.
        minuteurHorloge.start()
        voix.demarrer()
        nouvellePartie()
        pageStats.majProgression()
        demarrage()
    }

    // ——— construction ———

    private fun widget(id: String, nom: String, contenu: JComponent, carre: Boolean = false) =
        scene.ajouter(CadreWidget(id, nom, contenu, carre))

    /**
     * The usage counter keys on the French label in every language, so counts stay comparable. The
     * icon is chosen from the displayed text.
     */
    private fun bouton(fr: String, en: String, action: () -> Unit) {
        barre.add(BoutonColore(tr(fr, en)).apply {
            icon = IconeJeu(iconePour(texteSimple(text)))
            addActionListener { Usage.compte("bouton:$fr"); action() }
        })
    }

    /** La disposition enregistrée, ou le modèle au premier lancement. */
    private fun placerWidgets() {
        // Each frame takes its saved value, then the layout model's value, then a default. For
        // example, with no "plateau.x" key and a model x of 0.1, the board gets fx = 0.1; a frame
        // missing from both gets 0,0 and 0.2×0.2.
        val p = Disposition.charger()
        // The scene has no size yet at construction, so the model is computed for a fixed 1.6
        // width-to-height ratio.
        val modele = Disposition.modele(p.getProperty("modele") ?: "classique", 1.6, scene.cadres.map { it.id })
        for (c in scene.cadres) {
            val m = modele[c.id]
            fun lu(k: String, d: Double) = p.getProperty("${c.id}.$k")?.toDoubleOrNull() ?: d
            c.fx = lu("x", m?.x ?: 0.0); c.fy = lu("y", m?.y ?: 0.0)
            c.fw = lu("w", m?.w ?: 0.2); c.fh = lu("h", m?.h ?: 0.2)
            // Visibility is stored as the text "true" or "false"; any other saved text reads as
            // hidden.
            c.voulu = p.getProperty("${c.id}.visible")?.let { it == "true" } ?: m?.visible ?: true
            c.ap.lire(p, c.id)
            c.actualiser(); c.afficher()
        }
        scene.ranger(); scene.revalidate(); scene.repaint()
    }

    /**
     * Starts from the saved properties, so keys not written here (such as a previous model name)
     * are kept. The model name is replaced only when `modele` is given.
     */
    private fun enregistrerDisposition(modele: String? = null) {
        val p = Disposition.charger()
        modele?.let { p["modele"] = it }
        for (c in scene.cadres) {
            p["${c.id}.x"] = c.fx.toString(); p["${c.id}.y"] = c.fy.toString()
            p["${c.id}.w"] = c.fw.toString(); p["${c.id}.h"] = c.fh.toString()
            p["${c.id}.visible"] = c.voulu.toString()
            c.ap.ecrire(p, c.id)
        }
        Disposition.enregistrer(p)
    }

    /** La chaîne de démarrage : pseudo, réseau, usage, matériel, mise à jour, classement. */
    private fun demarrage() {
        // The dialogs (nickname, welcome, update, ranking) are queued on the EDT, so they appear
        // after the constructor has finished building the window.
        SwingUtilities.invokeLater {
            Pseudo.demanderAuPremierLancement(this) { if (BienvenueChessCom.aMontrer()) BienvenueChessCom.montrer(this) }
            MiseAJour.verifier(this)
            Classement.auLancement(this, stats)
        }
        Usage.demarrer()
        ProfilMateriel.demarrer()
        Diagnostic.etape("reseau")
        chargerReseau()
        // The local AI and the realistic voice start on daemon threads, and only when enabled in
        // the TV options. The voice also needs `OutilsQwen.chercher` to find its tools in the
        // install folder or the programs folder.
        if (tele.options.iaLocale && ia.installe()) thread(isDaemon = true, name = "ia") { ia.demarrer() }
        if (tele.options.voixQwen) thread(isDaemon = true, name = "voix") {
            val d = InstallationQwen.dossier()
            OutilsQwen.chercher(listOf(d, Edition.programmes(d)))?.let {
                voixQwen.demarrer(it, Langue.actuelle == Langue.EN, perso.id)
            }
        }
    }

    /** Le réseau humain, chargé en fond ; il joue pour le personnage et note la popularité des coups. */
    private fun chargerReseau() = thread(isDaemon = true, name = "reseau") {
        // The network search runs off the EDT. The result is stored on the EDT into the window,
        // the current adversary and the usage record together.
        val r = ReseauOnnx.chercher()
        SwingUtilities.invokeLater { reseau = r; adversaire.reseau = r; fiche.reseau = r != null }
    }

    /**
     * Runs from `windowClosing`, before `EXIT_ON_CLOSE` ends the process. It stops timers, voices,
     * AI, the web server and polling, saves the TV options and layout, then calls
     * `Gardien.arreterTout()`.
     */
    private fun fermer() {
        minuteurHorloge.stop()
        Usage.fermer()
        voix.fermer(); voixQwen.fermer(); Gemini.arreter()
        ia.arreter()
        tele.options.enregistrer(); tele.fermer()
        serveur.arreter(); sondage.stop()
        enregistrerDisposition()
        Gardien.arreterTout()
    }

    // ——— la partie ———

    private fun nouvelleFiche() = FicheUsage(elo, Personnage.TOUS.indexOf(perso), reseau != null, System.currentTimeMillis())

    /**
     * The network sampling temperature is the concentration's calibrated temperature multiplied by
     * the character's own factor. If the adversary falls back, the window drops `reseau` so later
     * adversaries are built without it.
     */
    private fun nouvelAdversaire() = Adversaire(elo).also {
        it.reseau = reseau
        it.temperatureReseau = Etalonnage.temperature(concentration) * perso.temperature
        it.surRepli = { SwingUtilities.invokeLater { reseau = null } }
    }

    /** Une partie neuve, depuis [pos], le joueur avec les blancs ou les noirs. */
    fun nouvellePartie(pos: Position = Position.depart(), blanc: Boolean = true, coups: List<Coup> = emptyList()) {
        // Incrementing here makes every analysis, reply or remark still running for the previous
        // game discard its result.
        generation++
        enLigne = null; sondage.stop()
        depart = pos; partie = Partie(pos); joueurBlanc = blanc
        // `coups` replays a given line from `pos`, as used to resume from the analysis window or
        // after opening training.
        for (c in coups) partie.jouer(c)
        adversaire = nouvelAdversaire()
        evals.clear(); bilans.clear(); tempsJoueur.clear(); aides.clear()
        finie = false; reflexion = false; derniere = ""
        fiche = nouvelleFiche()
        enAvance.annuler(); decision.oublier()
        feuille.vider(); feuille.nomPerso = perso.nom; feuille.reflechit = false
        ouverture.texte = ""
        suivi.nouvellePartie()
        plateau.position = partie.position; plateau.dernierCoup = partie.historique.lastOrNull()
        plateau.retourne = !blanc; plateau.fleche = null; plateau.invite = null; plateau.surReprendre = null
        plateau.actif = true; pieces.repaint()
        plateau.avanceSel = -1; plateau.avanceDe = -1; plateau.avanceVers = -1
        horloge.logique.raz(Horloge.CADENCES[tele.options.cadence])
        if (tele.personnageId != perso.id) tele.personnage(perso.id)
        voixQwen.preparer(perso.id)
        voix.personnage(perso.voix.genre, Personnage.tauxSysteme(perso.debit))
        tele.humeur("neutre")
        titre.text = tr("Contre ${perso.nom} (Elo $elo)", "Against ${perso.nom} (Elo $elo)")
        majJoueur()
        majEvaluation()
        direOccasion(Occasion.ACCUEIL)
        debutTour = System.currentTimeMillis()
        // When the player takes Black from a position with White to move (or the reverse), the
        // character moves first.
        if (partie.position.traitAuxBlancs != joueurBlanc) lancerIA()
    }

    /**
     * Index 0 is `depart`, and index i is the position after i plies, so the list always has one
     * more entry than the history.
     */
    private fun positions(): List<Position> {
        val l = arrayListOf(depart)
        for (c in partie.historique) l += l.last().jouer(c)
        return l
    }

    /**
     * Online, whose turn it is comes entirely from the followed game. Offline, the game must be
     * running, the character not thinking, and the side to move the player's side.
     */
    private fun aMoi() = enLigne?.aMoi ?: (!finie && !reflexion && partie.position.traitAuxBlancs == joueurBlanc)

    /** Le coup du joueur : au serveur pendant une partie en ligne, sinon contre le personnage. */
    private fun jouer(c: Coup) = if (enLigne != null) jouerEnLigne(c) else jouerJoueur(c)

    /**
     * Several legal moves with the same two squares only differ by promoted piece, so the player
     * is asked which one.
     */
    fun coupSouris(de: Int, vers: Int) {
        if (!aMoi()) return
        val legaux = partie.coupsLegaux().filter { it.de == de && it.vers == vers }
        when {
            legaux.isEmpty() -> afficher(tr("Ce coup n'est pas permis.", "That move is not allowed."))
            legaux.size == 1 -> jouer(legaux[0])
            else -> demanderPromotion(de, vers)?.let { jouer(it) }
        }
    }

    fun annoncerCase(case: Int) {
        val p = partie.position.cases[case]
        val t = Notation.caseParlee(case) + if (p != 0) " : " + Notation.nomPiece(kotlin.math.abs(p)) else ""
        if (voix.disponible) voix.dire(t)
    }

    /**
     * `showOptionDialog` returns -1 when the dialog is closed without a choice; that gives null
     * and no move is played.
     */
    private fun demanderPromotion(de: Int, vers: Int): Coup? {
        val choix = listOf(DAME to tr("Dame", "Queen"), TOUR to tr("Tour", "Rook"), FOU to tr("Fou", "Bishop"), CAVALIER to tr("Cavalier", "Knight"))
        val i = JOptionPane.showOptionDialog(this, tr("Promouvoir le pion en :", "Promote the pawn to:"),
            tr("Promotion", "Promotion"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            choix.map { it.second }.toTypedArray(), choix[0].second)
        return if (i < 0) null else Coup(de, vers, choix[i].first)
    }

    /** Le texte du champ, de la voix ou du téléphone : un coup, une commande, ou une phrase au personnage. */
    fun saisir(texte: String) {
        if (commande(texte)) return
        if (!aMoi()) {
            if (Interprete.lire(texte, partie.position) is Saisie.Incompris) discuter(texte)
            else afficher(tr("Ce n'est pas à vous de jouer.", "It is not your turn."))
            return
        }
        when (val s = Interprete.lire(texte, partie.position)) {
            is Saisie.Valide -> jouer(s.coup)
            is Saisie.AConfirmer -> if (JOptionPane.showConfirmDialog(this, tr("Jouer ", "Play ") +
                    Notation.san(partie.position, s.coup) + " ?", tr("Confirmer", "Confirm"),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) jouer(s.coup)
            is Saisie.PromotionDemandee -> demanderPromotion(s.de, s.vers)?.let { jouer(it) }
            is Saisie.Ambigu -> afficher(tr("Plusieurs coups possibles : ", "Several moves are possible: ") +
                s.candidats.joinToString(", ") { Notation.san(partie.position, it) })
            is Saisie.Illegal -> afficher(s.raison)
            Saisie.Incompris -> discuter(texte)
        }
    }

    /** Les commandes dites ou tapées (sans accents), et l'action de chacune. */
    private val commandes = mapOf("annuler" to "reprendre", "undo" to "reprendre", "take back" to "reprendre",
        "indice" to "indice", "hint" to "indice",
        "lire mes pieces" to "mes", "mes pieces" to "mes", "read my pieces" to "mes", "my pieces" to "mes",
        "lire ses pieces" to "ses", "ses pieces" to "ses", "read their pieces" to "ses", "their pieces" to "ses",
        "ou en est la partie" to "eval", "evaluation" to "eval", "qui gagne" to "eval", "who is winning" to "eval",
        "how is the game going" to "eval",
        "nouvelle partie" to "nouvelle", "new game" to "nouvelle", "repete" to "repeter", "repeter" to "repeter", "repeat" to "repeter")

    /** L'action de la commande que dit le texte, ou null. */
    private fun actionDe(texte: String) = commandes[com.zalsavex.echecs.sansAccents(texte.lowercase()).trim(' ', '.', '!', '?')]

    /** Vrai si le texte était une commande, alors exécutée. */
    private fun commande(texte: String): Boolean {
        // `?: return false` leaves before `action` is called when the text matches no command.
        action(actionDe(texte) ?: return false)
        return true
    }

    /** Ce que la reconnaissance vocale a compris ; ce qu'elle a mal entendu, l'IA locale le rapproche d'une commande. */
    private fun entendu(t: String) {
        // Recognised text goes straight to `saisir` when the AI is not ready or when the text is
        // already a command or a move. Only unparsed speech is sent to the AI, which picks a
        // command index; -1 keeps the original text, which `saisir` then treats as chat.
        if (t.isEmpty()) return
        if (!ia.pret || actionDe(t) != null || Interprete.lire(t, partie.position) !is Saisie.Incompris) { saisir(t); return }
        val options = commandes.keys.toList()
        thread(isDaemon = true, name = "entendu") {
            val i = ia.choisir(t, options, Langue.actuelle == Langue.EN)
            SwingUtilities.invokeLater { saisir(if (i >= 0) options[i] else t) }
        }
    }

    /** Les actions des boutons, des commandes et du téléphone. */
    fun action(a: String) {
        // Unknown action names do nothing. The "mes" and "ses" lists are read aloud through
        // `lire`, so the TV character does not say them.
        when (a) {
            "nouvelle" -> nouvellePartie()
            "reprendre" -> reprendre()
            "indice" -> indice()
            "mes" -> lire(Notation.listerPieces(partie.position, joueurBlanc, true))
            "ses" -> lire(Notation.listerPieces(partie.position, !joueurBlanc, true))
            "eval" -> lire(jauge.phrase() + " " + pieces.phrase())
            "repeter" -> if (derniere.isNotEmpty()) dire(derniere)
            "abandonner" -> abandonner()
        }
    }

    /**
     * A null result from `partie.jouer` stops here before any display or timing changes.
     */
    private fun jouerJoueur(c: Coup) {
        if (!aMoi()) return
        val avant = partie.position
        val annonce = partie.jouer(c) ?: return
        decision.oublier(); fermerInvite()
        plateau.fleche = null; feuille.explicationDispo = false
        // Seconds since `debutTour`, stored in the sheet entry and in `tempsJoueur`.
        val duree = (System.currentTimeMillis() - debutTour) / 1000.0
        tempsJoueur += duree
        val entree = montrerCoup(avant, c, annonce, true)
        entree.duree = duree
        entree.habitude = suivi.habitude(avant.cle(), c.de, c.vers, partie.historique.size)
        // A negative popularity from `Aides.popularite` means no figure is available and is stored
        // as null.
        entree.popularite = Aides.popularite(reseau, avant, c, elo).takeIf { it >= 0 }
        feuille.maj(true)
        if (finDePartie()) return
        reflexion = true
        plateau.actif = false
        feuille.reflechit = true
        // The generation is captured before the thread starts; if a take-back or new game happens
        // during analysis, `apresAnalyse` is skipped.
        val gen = generation
        // `positions()` now ends with the position after the move, preceded by `avant`; dropping
        // two leaves the positions before `avant`, which the analyst receives as history.
        val avantCoup = positions().dropLast(2)
        val t0 = System.currentTimeMillis()
        thread(isDaemon = true, name = "analyse-coup") {
            // A failed analysis gives null, which `apresAnalyse` records as a move without a
            // verdict before letting the character reply.
            val b = try { Analyste().analyser(avant, c, avantCoup) } catch (e: Exception) { null }
            SwingUtilities.invokeLater { if (gen == generation) apresAnalyse(avant, entree, b, t0) }
        }
    }

    /**
     * Explanation of the last weak move, built in `apresAnalyse` and replayed on request by
     * `expliquerFaute`.
     */
    private var explication: Explication? = null

    /** Le verdict du coup du joueur ; puis, après un coup faible, la pause avant la réponse. */
    private fun apresAnalyse(avant: Position, entree: EntreeFeuille, b: BilanCoup?, t0: Long) {
        if (b != null) {
            bilans += b
            fiche.verdict(b.qualite)
            // The second argument is true only for a best move whose popularity is known and below
            // 20.
            entree.verdict = Verdicts.de(b.qualite, b.qualite == Qualite.MEILLEUR && entree.popularite?.let { it < 20 } == true)
            entree.detail = Aides.texteProfondeur(b)
            feuille.maj(true)
            // `scoreApres` is negated when Black moved, which turns the analyst's score into the
            // White-side value kept in `evals`.
            evals += if (avant.traitAuxBlancs) b.scoreApres else -b.scoreApres
            majEvaluation()
            val faible = b.qualite == Qualite.ERREUR || b.qualite == Qualite.GAFFE
            if (faible) {
                explication = Explications.pourBilan(avant, b)
                feuille.explicationDispo = explication != null
                tele.humeur("surpris")
                direOccasion(Occasion.FAIBLE_COUP)
                plateau.invite = tr("Coup risqué : le reprendre ?", "Risky move: take it back?")
                plateau.surReprendre = { decision.reprendre { reprendre() } }
                decision.ouvrir { fermerInvite(); lancerIA(t0) }
                return
            }
            if (b.qualite == Qualite.MEILLEUR || b.qualite == Qualite.BON) { tele.humeur("pensif"); direOccasion(Occasion.BON_COUP) }
        } else fiche.coupSansVerdict()
        lancerIA(t0)
    }

    private fun majEvaluation() {
        courbe.valeurs = evals.toList()
        plateau.scoreBlancs = evals.lastOrNull()
        jauge.repaint()
        pageStats.majPartie(evals, bilans)
        // Tension is the last evaluation from the player's side divided by 500 and clamped to
        // 0..1. For example, a player with Black and an evaluation of -250 gives 250 / 500 = 0.5,
        // while any score against the player gives 0.
        tele.tension = ((evals.lastOrNull() ?: 0) * (if (joueurBlanc) 1 else -1) / 500.0).coerceIn(0.0, 1.0)
    }

    /** Le personnage réfléchit, puis joue, après un délai naturel. */
    private fun lancerIA(t0: Long = System.currentTimeMillis()) {
        if (finie) return
        reflexion = true
        plateau.actif = false
        feuille.nomPerso = perso.nom; feuille.reflechit = true
        val gen = generation
        val pos = partie.position
        // The history handed to the adversary excludes the current position, which is passed
        // separately.
        val hist = positions().dropLast(1)
        // The adversary is captured here, so a new one made by `nouvellePartie` does not affect
        // this thread; its stale move is then dropped by the generation check.
        val a = adversaire
        // The delay in milliseconds is the natural thinking time in seconds (from position
        // complexity, move count and the player's times) ×1000, plus the character's fixed
        // `delaiMs`.
        val delai = (Aides.tempsNaturel(Aides.complexite(pos, reseau, elo), hist.size, tempsJoueur) * 1000).toLong() + perso.delaiMs
        thread(isDaemon = true, name = "adversaire") {
            val c = try { a.choisir(pos, hist, delai) } catch (e: Exception) { null }
            // The chosen move gets a separate short `Analyste` evaluation for the curve; failure
            // leaves it null and no evaluation is added.
            val eval = c?.let { try { Analyste(4, 100_000).scorePourBlancs(pos.jouer(it), hist + pos) } catch (e: Exception) { null } }
            // Sleeps only for what remains of the delay since `t0`. For example, a 3000 ms delay
            // with 1200 ms already spent on analysis and choosing sleeps 1800 ms.
            val reste = delai - (System.currentTimeMillis() - t0)
            if (reste > 0) Thread.sleep(reste)
            SwingUtilities.invokeLater { if (gen == generation && c != null) jouerIA(c, eval) }
        }
    }

    private fun jouerIA(c: Coup, eval: Int?) {
        val avant = partie.position
        val annonce = partie.jouer(c) ?: return
        reflexion = false
        feuille.reflechit = false
        montrerCoup(avant, c, annonce, false)
        Sons.coupOrdinateur(0.1)
        pageStats.majIA(adversaire.dernierRapport, avant)
        eval?.let { evals += it; majEvaluation() }
        if (finDePartie()) return
        plateau.actif = true
        debutTour = System.currentTimeMillis()
        Aides.piecesMenacees(partie.position, joueurBlanc).let {
            plateau.menacees = it
            if (it.isNotEmpty()) plateau.trembleDebut = System.nanoTime()
        }
        plateau.avanceSel = -1; plateau.avanceDe = -1; plateau.avanceVers = -1
        // A premove still legal in the new position is played at once as the player's move;
        // otherwise the character may bring back a topic while the player thinks.
        enAvance.aJouer(partie.position)?.let { jouerJoueur(it) } ?: relancer()
    }

    /** Un coup joué à l'écran : animation, sons, feuille, pendule, pièces prises, ouverture. */
    private fun montrerCoup(avant: Position, c: Coup, annonce: Annonce, duJoueur: Boolean): EntreeFeuille {
        val apres = avant.jouer(c)
        val f = FaitsCoup(avant, apres, c)
        val glisse = AnimCoup.trajet(c.de, c.vers, f.cavalier, f.priseQuelconque)
        // Leaves history browsing, so a new move is always shown at the live end.
        vue = -1
        plateau.position = apres
        plateau.dernierCoup = c
        plateau.menacees = emptyList()
        plateau.animCoup = AnimCoup(c.de, c.vers, f.piece, f.prise, f.tour, System.nanoTime(), duJoueur, f.echec,
            f.cavalier, glisse, true, 1.0)
        Bruits.deplacement(glisse)
        if (f.priseQuelconque) Bruits.jouer("prise", glisse)
        if (f.promotion) Bruits.jouer("promotion", glisse)
        if (f.echec >= 0) Bruits.jouer("echec", glisse)
        val demi = partie.historique.size
        val e = EntreeFeuille(avant.numero, demi, avant.traitAuxBlancs, duJoueur, f.piece, annonce.san, f.prise, f.echec >= 0)
        feuille.ajouter(e)
        // The clock index is 0 for White and 1 for Black, taken from the side that just moved.
        horloge.logique.coupJoue(System.currentTimeMillis(), if (avant.traitAuxBlancs) 0 else 1)
        pieces.repaint()
        // The opening is recognised from the whole position list after every move; when nothing is
        // recognised, the displayed opening is left as it was.
        val o = Ouvertures.reconnaitre(positions())
        if (o != null) montrerOuverture(o)
        suivi.apresCoup(o, demi, joueurBlanc)
        if (!duJoueur) suivi.raconterAnecdote()
        return e
    }

    /** L'ouverture [o] sur la feuille et dans son bloc ; null les vide. */
    private fun montrerOuverture(o: Ouvertures.Ouverture?) {
        feuille.ouverture = o
        feuille.foisOuverture = o?.let { suivi.fois(suivi.famille(it)) } ?: 0
        ouverture.texte = o?.let { "${it.eco} · ${it.nom}" } ?: ""
    }

    // ——— la fin de partie ———

    private fun finDePartie(): Boolean {
        val texte = partie.annonceFin() ?: return false
        val r = if (partie.etat() == Etat.MAT) (if (partie.position.traitAuxBlancs != joueurBlanc) 1 else -1) else 0
        terminer(r, texte)
        return true
    }

    /** Fin de partie : [resultat] du point de vue du joueur (1 gagné, 0 nulle, -1 perdu). */
    private fun terminer(resultat: Int, texte: String) {
        if (finie) return
        finie = true; reflexion = false
        generation++
        plateau.actif = false; feuille.reflechit = false
        decision.oublier(); fermerInvite(); enAvance.annuler()
        afficher(texte)
        feuille.note(texte)
        tele.flashDirect(texte)
        // The character's mood is the mirror of the player's result: sad when the player wins,
        // happy when the player loses.
        tele.humeur(when (resultat) { 1 -> "triste"; -1 -> "content"; else -> "neutre" })
        direOccasion(when (resultat) { 1 -> Occasion.DEFAITE_IA; -1 -> Occasion.VICTOIRE_IA; else -> Occasion.NULLE })
        enregistrerPartie(resultat)
    }

    /** La partie rejoint les statistiques, la progression, les souvenirs du personnage, l'usage et le classement. */
    private fun enregistrerPartie(resultat: Int) {
        val n = partie.historique.size
        val o = Ouvertures.reconnaitre(positions())
        val perte = if (bilans.isEmpty()) 0 else bilans.sumOf { minOf(it.perte, 1000) } / bilans.size
        stats.ajouter(FichePartie(stats.maintenant(), elo, joueurBlanc, resultat, n, perte,
            bilans.count { it.qualite == Qualite.GAFFE }, bilans.count { it.qualite == Qualite.ERREUR },
            bilans.count { it.qualite == Qualite.IMPRECISION },
            bilans.count { it.qualite == Qualite.MEILLEUR || it.qualite == Qualite.BON },
            ouverture = o?.let { "${it.eco} ${it.en}" } ?: "",
            coupsJoues = partie.historique.joinToString(" ")))
        pageStats.majProgression()
        majJoueur()
        Progression.parties += BilanPartie(System.currentTimeMillis(), perso.nom, elo, resultat, n, o?.nom ?: "",
            Progression.noter(feuille.entrees, bilans.count { it.qualite == Qualite.GAFFE }) ?: emptyMap(), aides.toList())
        SouvenirsIA.memoriserPartie(perso, n, joueurBlanc, resultat, bilans)
        // The usage record scores the result as 3 for a win, 1 for a draw and 0 for a loss.
        Usage.partie(fiche.terminer(when (resultat) { 1 -> 3; 0 -> 1; else -> 0 }, System.currentTimeMillis()))
        Classement.envoyer(stats)
    }

    /**
     * After confirmation, an online game sends the resignation to the server in the background and
     * applies its answer. Offline, it ends the game as a loss at once.
     */
    private fun abandonner() {
        if (finie) return
        if (JOptionPane.showConfirmDialog(this, tr("Abandonner la partie ?", "Resign the game?"),
                tr("Abandonner", "Resign"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return
        enLigne?.let { s -> enFond(this, { client.abandonner(s.partieServeur.id) }) { appliquerEnLigne(s, it) }; return }
        terminer(-1, tr("Vous abandonnez. ${perso.nom} gagne.", "You resign. ${perso.nom} wins."))
    }

    /** La pendule : drapeau tombé = partie perdue pour ce camp. */
    private fun tictac() {
        val l = horloge.logique
        val s = enLigne
        if (s != null) s.partieServeur.tempsRestants()?.let { (b, n) -> l.ms[0] = b.toLong(); l.ms[1] = n.toLong() }
        else if (!finie) l.maj(System.currentTimeMillis())?.let { k ->
            val moi = (k == 0) == joueurBlanc
            terminer(if (moi) -1 else 1, if (moi) tr("Votre temps est écoulé.", "Your time is up.")
                else tr("Le temps de ${perso.nom} est écoulé.", "${perso.nom}'s time is up."))
        }
        horloge.rafraichir()
    }

    // ——— les paroles ———

    /** Une réplique écrite sur la feuille et dans le message, dite par la télé et la voix active. */
    private fun dire(t: String) {
        derniere = t
        feuille.parole(t)
        message.text = t
        tele.parlerTexte(t)
        when {
            voixQwen.prete -> thread(isDaemon = true) { voixQwen.dire(t, perso.id) }
            Gemini.voixDirectePossible -> thread(isDaemon = true) {
                Gemini.voix(t, perso.id)?.let { wav -> SwingUtilities.invokeLater { tele.parler(Gemini.duree(wav)) }; Gemini.jouer(wav) } }
            else -> voix.dire(t)
        }
    }

    /** La réplique du personnage pour l'occasion, selon son envie de parler. */
    private fun direOccasion(o: Occasion, faits: String = "") {
        if (!perso.parle(o, bavardage)) return
        val phrase = perso.phrase(o)
        if (!ia.disponible) { phrase?.let { dire(it) }; return }
        val gen = generation
        val recentes = feuille.entrees.flatMap { it.paroles }.takeLast(4)
        thread(isDaemon = true, name = "replique") {
            val r = ia.demander(Conversation.caractere(perso), "${o.name}. $faits" + SouvenirsIA.pourIA(perso, o == Occasion.ACCUEIL),
                recentes, Langue.actuelle == Langue.EN) ?: phrase
            SwingUtilities.invokeLater { if (gen == generation && r != null) dire(r) }
        }
    }

    /** Pendant que le joueur réfléchit, le personnage reprend parfois un sujet qu'il lui a confié. */
    private fun relancer() {
        if (!ia.disponible) return
        val s = Conversation.sujetARelancer() ?: return
        val gen = generation
        thread(isDaemon = true, name = "relance") {
            val r = Conversation.relance(ia, perso, s)
            SwingUtilities.invokeLater { if (gen == generation && r != null) { dire(r); Conversation.noterRelance(s) } }
        }
    }

    /** Un texte d'aide : écrit dans le message (sous sa forme [affiche]) et lu à voix haute, sans la télé. */
    private fun lire(t: String, affiche: String = t) {
        derniere = t
        message.text = affiche
        if (voix.disponible) voix.dire(t)
    }

    private fun afficher(t: String) { message.text = t }

    /** Le texte qui n'est ni un coup ni une commande : une phrase au personnage. */
    private fun discuter(texte: String) {
        feuille.parole(tr("Vous : ", "You: ") + "« $texte »")
        if (!ia.disponible) { afficher(tr("${perso.nom} n'a pas compris : tapez un coup, par exemple e2 e4.",
            "${perso.nom} did not understand: type a move, for example e2 e4.")); return }
        feuille.reponse = true
        val gen = generation
        thread(isDaemon = true, name = "conversation") {
            val r = Conversation.repondre(ia, perso, texte)
            SwingUtilities.invokeLater { feuille.reponse = false; if (gen == generation && r != null) dire(r) }
        }
    }

    // ——— les aides ———

    private fun reprendre() {
        if (finie || enLigne != null || partie.historique.isEmpty()) return
        generation++
        decision.oublier(); fermerInvite(); enAvance.annuler()
        // On revient au dernier coup du joueur.
        do { partie.annuler() } while (partie.historique.isNotEmpty() && partie.position.traitAuxBlancs != joueurBlanc)
        val n = partie.historique.size
        // Sheet entries and evaluations are trimmed to the remaining ply count. Verdicts are kept
        // only for the player entries that remain.
        while (feuille.entrees.size > n) feuille.entrees.removeAt(feuille.entrees.size - 1)
        montrerOuverture(Ouvertures.reconnaitre(positions()))
        feuille.explicationDispo = false; feuille.reflechit = false; feuille.maj()
        while (evals.size > n) evals.removeAt(evals.size - 1)
        while (bilans.size > feuille.entrees.count { it.duJoueur }) bilans.removeAt(bilans.size - 1)
        fiche.reprises++; aides += "reprise"
        reflexion = false
        plateau.position = partie.position; plateau.dernierCoup = partie.historique.lastOrNull()
        plateau.fleche = null; plateau.actif = true; pieces.repaint()
        // The clock is given to the side to move after the take-back (0 White, 1 Black).
        horloge.logique.donnerLaMain(System.currentTimeMillis(), if (partie.position.traitAuxBlancs) 0 else 1)
        majEvaluation()
        direOccasion(Occasion.REPRISE)
        debutTour = System.currentTimeMillis()
        if (partie.position.traitAuxBlancs != joueurBlanc) lancerIA()
    }

    /**
     * The search runs on a daemon thread. Its arrow and explanation are shown only if the live
     * position is still the same object, so a hint that arrives after a move is dropped.
     */
    private fun indice() {
        if (!aMoi()) return
        val pos = partie.position
        val hist = positions().dropLast(1)
        fiche.indices++; aides += "indice"
        afficher(tr("Je cherche…", "Thinking…"))
        thread(isDaemon = true, name = "indice") {
            val c = com.zalsavex.echecs.Recherche().chercher(pos, 6, 2000, 400_000, hist).meilleur
            SwingUtilities.invokeLater {
                if (c == null || partie.position !== pos) return@invokeLater
                plateau.fleche = c
                plateau.jouerExplication(Explications.pourConseil(pos, c), { e -> lire(e.texte, e.affiche) }) { plateau.position = partie.position }
            }
        }
    }

    /**
     * `decision` is armed before the explanation plays and again when it ends, with the board
     * reset to the live position.
     */
    private fun expliquerFaute() {
        val e = explication ?: return
        decision.armer()
        aides += "explication"
        plateau.jouerExplication(e, { etape -> lire(etape.texte, etape.affiche) }) { plateau.position = partie.position; decision.armer() }
    }

    /**
     * Closing the take-back invitation also releases a pending pause, which launches the
     * character's reply.
     */
    private fun fermerInvite() {
        plateau.invite = null; plateau.surReprendre = null
        if (decision.active) decision.continuer()
    }

    /** Navigation dans l'historique : on revoit une position passée, la partie reprend à la fin. */
    private var vue = -1
    private fun naviguer(pas: Int) {
        val l = positions()
        // The index is clamped to the game. For example, with 5 positions and vue = -1, a step of
        // -1 gives index 3; reaching the last index sets vue back to -1.
        val i = ((if (vue < 0) l.size - 1 else vue) + pas).coerceIn(0, l.size - 1)
        vue = if (i == l.size - 1) -1 else i
        plateau.position = l[i]
        plateau.dernierCoup = if (i > 0) partie.historique[i - 1] else null
        // The board accepts moves only at the live end, when the character is not thinking and the
        // game is not over.
        plateau.actif = vue < 0 && !reflexion && !finie
    }

    /** L'écran habituel, mis de côté pendant que l'échiquier occupe seul tout l'écran. */
    private var ecranHabituel: java.awt.Container? = null
    private fun pleinEcran() {
        val habituel = ecranHabituel
        // Entering full screen puts the board alone in a new content pane. Leaving it adds the
        // board back to its widget frame, since a Swing component belongs to one parent at a time,
        // and then restores the saved pane.
        if (habituel == null) { ecranHabituel = contentPane; contentPane = JPanel(BorderLayout()).apply { add(plateau) } }
        else { scene.cadres.first { it.contenu === plateau }.add(plateau, BorderLayout.CENTER); contentPane = habituel; ecranHabituel = null }
        graphicsConfiguration.device.fullScreenWindow = if (ecranHabituel != null) this else null
        plateau.enPleinEcran = ecranHabituel != null
        validate(); repaint()
    }

    /**
     * Shows the game count, the wins and the current Elo from the statistics, or a dash when there
     * is none.
     */
    private fun majJoueur() {
        val p = stats.parties
        etatJoueur.text = "<html>" + tr("Parties : ${p.size}", "Games: ${p.size}") + "<br>" +
            tr("Gagnées : ${p.count { it.resultat == 1 }}", "Won: ${p.count { it.resultat == 1 }}") + "<br>" +
            "Elo : ${stats.eloActuel() ?: "—"}</html>"
    }

    // ——— les écrans ———

    /** Les entrées des écrans depuis la fenêtre (titre, clic droit sur l'échiquier) et l'apparence gardée. */
    private fun entreesEcrans() {
        titre.toolTipText = tr("Cliquez pour choisir l'adversaire", "Click to choose the opponent")
        titre.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        titre.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = ouvrirChoix() })
        appliquerApparence()
    }

    /** Le choix de l'adversaire : personnage, niveau, concentration, bavardage ; la partie suivante commence avec. */
    fun ouvrirChoix() {
        val d = JDialog(this, tr("Choisir l'adversaire", "Choose the opponent"), true)
        var choisi = perso
        val description = JLabel()
        fun decrire() { description.text = "<html><div style='width:560px'><b>${choisi.nom}</b> : ${choisi.description}</div></html>" }
        decrire()
        val groupe = ButtonGroup()
        val persos = Personnage.TOUS.map { p ->
            vignette(p.nom, groupe, p == perso, 165, 125, { g, w, h, pret ->
                Vignettes.telePerso(p.id, pret)?.let { Vignettes.centrer(g, it, w, h, fondVignette) } }) { choisi = p; decrire() }
        }
        val niveau = JComboBox(Adversaire.NIVEAUX.map { "Elo $it" }.toTypedArray()).apply {
            // The level list is preselected at the level closest to the current Elo; on a tie,
            // `minBy` keeps the first one.
            selectedIndex = Adversaire.NIVEAUX.indexOf(Adversaire.NIVEAUX.minBy { kotlin.math.abs(it - elo) }) }
        val conc = JSlider(Reglages.CONC_MIN, 100, concentration).apply { majorTickSpacing = 20; paintLabels = true }
        val bav = JComboBox(Bavardage.entries.map { it.nom }.toTypedArray()).apply { selectedIndex = bavardage.ordinal }
        val jouer = JButton(tr("Jouer contre ce personnage", "Play against this character")).apply { addActionListener {
            perso = choisi; bavardage = Bavardage.entries[bav.selectedIndex]; concentration = conc.value
            elo = Adversaire.eloValide(Adversaire.NIVEAUX[niveau.selectedIndex])
            Reglages.enregistrerPersonnage(perso, bavardage); Reglages.enregistrerConcentration(concentration)
            Prefs.mettre("niveau", elo)
            d.dispose()
            nouvellePartie()
        } }
        montrer(d, JPanel(BorderLayout(8, 8)).apply {
            add(JScrollPane(grille(3, persos)), BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                add(description, BorderLayout.NORTH)
                add(formulaire(tr("Niveau", "Level") to niveau, tr("Concentration", "Concentration") to conc,
                    tr("Bavardage", "Chattiness") to bav), BorderLayout.CENTER)
            }, BorderLayout.SOUTH)
        }, 640, 760, jouer)
    }

    /** La galerie d'apparence : chaque choix change la fenêtre aussitôt et reste gardé. */
    fun ouvrirGalerie() {
        val d = JDialog(this, tr("Apparence", "Appearance"), true)
        val redessins = ArrayList<() -> Unit>()
        val pages = JTabbedPane()
        /** Une page de vignettes ; un seul choix par groupe. */
        fun page(nom: String, cols: Int, l: (ButtonGroup) -> List<JComponent>) =
            pages.addTab(nom, JScrollPane(JPanel(BorderLayout()).apply { add(grille(cols, l(ButtonGroup())), BorderLayout.NORTH) }))
        page(tr("Échiquier", "Board"), 4) { g -> Plateau.STYLES.map { st ->
            vignette(st.nom, g, st == plateau.style, 180, 116, { gr, w, h, _ -> Vignettes.plateau(gr, st, w, h) }, redessins) {
                choisirApparence("plateau.style", st.nom) } } }
        page(tr("Pièces", "Pieces"), 3) { g -> Pieces.JEUX.map { j ->
            vignette(j.nom, g, j == Pieces.jeu, 240, 100, { gr, w, h, _ -> Vignettes.jeu(gr, j, plateau.style, w, h) }, redessins) {
                choisirApparence("pieces.jeu", j.nom) } } }
        val veines = listOf(tr("sans veines", "no veins"), tr("veines légères", "light veins"),
            tr("veines moyennes", "medium veins"), tr("veines marquées", "strong veins"))
        // The board marble row uses its own group `gp` and the piece row uses the page's group
        // `g`, so one board level and one piece level can be selected together.
        page(tr("Marbre", "Marble"), 4) { g -> val gp = ButtonGroup(); (0..3).map { n ->
            vignette(tr("Échiquier : ", "Board: ") + veines[n], gp, n == Marbres.niveauPlateau, 200, 84,
                { gr, w, h, _ -> Vignettes.veines(gr, n, true, w, h) }, redessins) { choisirApparence("marbre.plateau", n) } } +
            (0..3).map { n -> vignette(tr("Pièces : ", "Pieces: ") + veines[n], g, n == Marbres.niveauPieces, 200, 84,
                { gr, w, h, _ -> Vignettes.veines(gr, n, false, w, h) }, redessins) { choisirApparence("marbre.pieces", n) } } }
        // The null entry stands for digital dials and is stored as an empty name, which
        // `appliquerApparence` reads back as null.
        page(tr("Pendule", "Clock"), 2) { g -> (listOf(null) + Pendule.Modele.entries).map { m ->
            vignette(m?.let { tr(it.fr, it.en) } ?: tr("Cadrans numériques", "Digital dials"), g, m == horloge.modele, 300, 90,
                { gr, w, h, _ -> Vignettes.centrer(gr, Vignettes.pendule(m, horloge.couleurPendule), w, h, fondVignette) }) {
                choisirApparence("horloge.modele", m?.name ?: "") } } }
        page(tr("Télé", "TV"), 2) { g -> ModeleTele.entries.map { m ->
            vignette(tr(m.fr, m.en), g, m == tele.options.modele, 220, 166, { gr, w, h, pret ->
                Vignettes.tele(m, pret)?.let { Vignettes.centrer(gr, it, w, h, fondVignette) } }) {
                // The TV model is written to the TV options instead of `Prefs`, then saved and
                // repainted.
                tele.options.modele = m; tele.options.enregistrer(); tele.repaint() } } }
        val habillage = Prefs.texte("habillage")
        // Themes come first and store "" while setting `Themes.indice`. Named palettes that are
        // not also themes follow and store their name.
        page(tr("Couleurs", "Colours"), 4) { g -> Themes.tous.mapIndexed { i, t ->
            palette(tr(t.nom, t.en), Habillage.depuisIPad(t), g, habillage.isEmpty() && i == Themes.indice) { Themes.indice = i; "" }
        } + Habillage.PALETTES.values.filter { p -> Themes.tous.none { it.nom == p.nom } }.map { p ->
            palette(p.nom, p, g, habillage == p.nom) { p.nom } } }
        // La disposition : un modèle, et les widgets montrés (un widget masqué revient ici).
        val cases = scene.cadres.map { c -> JCheckBox(c.nom, c.voulu).apply {
            addActionListener { c.voulu = isSelected; c.afficher(); enregistrerDisposition() } } }
        val g = ButtonGroup()
        val modele = Disposition.charger().getProperty("modele") ?: "classique"
        val modeles = Disposition.LISTE.map { (code, fr, en) -> JToggleButton(tr(fr, en), code == modele).apply {
            // Applying a model can change visibility, so the checkboxes are brought back in line
            // with the frames afterwards.
            g.add(this); addActionListener { appliquerModele(code); cases.forEachIndexed { i, b -> b.isSelected = scene.cadres[i].voulu } } } }
        pages.addTab(tr("Disposition", "Layout"), JPanel(BorderLayout(12, 8)).apply {
            add(grille(1, modeles), BorderLayout.WEST)
            add(formulaire(tr("Widgets affichés", "Widgets shown") to grille(2, cases)), BorderLayout.CENTER)
        })
        page(tr("Texte", "Text"), 1) { gt -> Echelle.noms.mapIndexed { i, (fr, en) ->
            JToggleButton(tr(fr, en), i == Echelle.indice).apply { gt.add(this); addActionListener {
                // A new text size recomputes the fonts, applies them to the whole window and
                // reapplies the palette.
                Echelle.indice = i; Echelle.polices(Echelle.f); Echelle.appliquer(this@Fenetre); habiller() } }
        } }
        // Les textures de marbre arrivent en fond : les vignettes sont repeintes à leur arrivée.
        val marbre = { redessins.forEach { it() } }
        Marbres.ecouteurs.add(marbre)
        montrer(d, pages, 980, 680)
        Marbres.ecouteurs.remove(marbre)
    }

    /** Le choix de la galerie [cle] = [v], gardé puis appliqué. */
    private fun choisirApparence(cle: String, v: Any) {
        Prefs.mettre(cle, v)
        appliquerApparence()
    }

    /** L'échiquier, les pièces, le marbre et la pendule choisis dans la galerie. */
    private fun appliquerApparence() {
        plateau.style = Plateau.STYLES.firstOrNull { it.nom == Prefs.texte("plateau.style") } ?: Plateau.STYLES[0]
        Pieces.jeu = Pieces.JEUX.firstOrNull { it.nom == Prefs.texte("pieces.jeu") } ?: Pieces.JEUX[0]
        Marbres.niveauPlateau = Prefs.int_("marbre.plateau", 1).coerceIn(0, 3)
        Marbres.niveauPieces = Prefs.int_("marbre.pieces", 2).coerceIn(0, 3)
        horloge.modele = Pendule.Modele.entries.firstOrNull { it.name == Prefs.texte("horloge.modele") }
        plateau.repaint(); pieces.repaint()
    }

    /** Un thème de couleurs : [choisir] rend le nom gardé sous "habillage" ("" = le thème de [Themes]). */
    private fun palette(nom: String, p: Palette, g: ButtonGroup, choisie: Boolean, choisir: () -> String) =
        vignette(nom, g, choisie, 180, 90, { gr, w, h, _ ->
            gr.paint = GradientPaint(0f, 0f, p.haut, 0f, h.toFloat(), p.bas); gr.fillRect(0, 0, w, h)
            for ((i, c) in p.boutons.withIndex()) { gr.color = c; gr.fillRoundRect(10 + i * (w - 20) / 5, h - 34, (w - 20) / 5 - 6, 24, 8, 8) }
            gr.color = p.texte; gr.font = Font(Font.SANS_SERIF, Font.BOLD, 18); gr.drawString("Aa", 12, 26)
        }) {
            Prefs.mettre("habillage", choisir())
            Habillage.courante = p
            habiller()
        }

    /** La palette sur toute la fenêtre ; chaque widget reprend ensuite les couleurs lisibles sur son fond. */
    private fun habiller() {
        Habillage.appliquer(contentPane)
        scene.cadres.forEach { it.actualiser() }
    }

    /** Un modèle de disposition appliqué à la scène et enregistré. */
    private fun appliquerModele(code: String) {
        val ratio = if (scene.height > 0) scene.width.toDouble() / scene.height else 1.6
        val m = Disposition.modele(code, ratio, scene.cadres.map { it.id })
        for (c in scene.cadres) m[c.id]?.let { c.fx = it.x; c.fy = it.y; c.fw = it.w; c.fh = it.h; c.voulu = it.visible; c.afficher() }
        scene.revalidate(); scene.repaint()
        enregistrerDisposition(code)
    }

    /**
     * Une vignette à choisir, [nom] sous son aperçu. [dessin] le peint ; une image encore en
     * route rappelle `pret`, et la vignette se repeint. [redessins] garde de quoi la repeindre.
     */
    private fun vignette(nom: String, groupe: ButtonGroup, choisie: Boolean, w: Int, h: Int,
                         dessin: (Graphics2D, Int, Int, () -> Unit) -> Unit, redessins: MutableList<() -> Unit>? = null,
                         choisir: () -> Unit): JToggleButton {
        val b = JToggleButton(nom, choisie)
        fun peindre() {
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = fondVignette; g.fillRect(0, 0, w, h)
            dessin(g, w, h) { peindre() }
            g.dispose()
            b.icon = ImageIcon(img)
        }
        peindre()
        redessins?.add(::peindre)
        b.verticalTextPosition = SwingConstants.BOTTOM; b.horizontalTextPosition = SwingConstants.CENTER
        groupe.add(b)
        b.addActionListener { choisir() }
        return b
    }

    /**
     * Zero rows lets `GridLayout` add as many rows as the `cols` columns need.
     */
    private fun grille(cols: Int, l: List<JComponent>) = JPanel(GridLayout(0, cols, 8, 8)).apply { l.forEach { add(it) } }

    /** Des lignes « libellé · réglage », l'une sous l'autre, en haut de la page. */
    private fun formulaire(vararg l: Pair<String, JComponent>) = JPanel(BorderLayout()).apply {
        add(JPanel(GridBagLayout()).apply {
            for ((i, p) in l.withIndex()) {
                fun place(x: Int) = GridBagConstraints().apply { gridx = x; gridy = i; anchor = GridBagConstraints.WEST; insets = Insets(3, 8, 3, 8) }
                add(JLabel(p.first), place(0)); add(p.second, place(1))
            }
        }, BorderLayout.NORTH)
    }

    /** Montre [d] : [contenu], les [boutons] et « Fermer » ; Échap le ferme aussi. */
    private fun montrer(d: JDialog, contenu: JComponent, l: Int, h: Int, vararg boutons: JButton) {
        d.contentPane = JPanel(BorderLayout(8, 8)).apply {
            border = javax.swing.border.EmptyBorder(8, 8, 8, 8)
            add(contenu, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                boutons.forEach { add(it) }
                add(JButton(tr("Fermer", "Close")).apply { addActionListener(FermerDialogue(d)) })
            }, BorderLayout.SOUTH)
        }
        d.rootPane.registerKeyboardAction(FermerDialogue(d), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.setSize(l, h)
        d.setLocationRelativeTo(this)
        d.isVisible = true
    }

    /** Les réglages : général, télé, matériel et installations, Gemini, chess.com, système. */
    private fun ouvrirReglages() {
        val d = JDialog(this, tr("Réglages", "Settings"), true)
        // Checkbox helper: each click passes the new state to `f`.
        fun case(nom: String, v: Boolean, f: (Boolean) -> Unit) = JCheckBox(nom, v).apply { addActionListener { f(isSelected) } }
        // Combo helper: the list is shown through `nom`, `v` is preselected (none if absent), and
        // each selection passes the list element, not the index, to `f`.
        fun <T> liste(l: List<T>, v: T, nom: (T) -> String, f: (T) -> Unit) = JComboBox(l.map(nom).toTypedArray()).apply {
            selectedIndex = l.indexOf(v); addActionListener { f(l[selectedIndex]) } }
        // The developer code is saved when the field loses focus.
        val code = JTextField(Compteur.codeDev(), 14).apply { addFocusListener(EnregistrerALaPerteFocus { Compteur.enregistrerCodeDev(text) }) }
        val general = formulaire(
            tr("Pseudo", "Nickname") to Pseudo.champ(),
            tr("Langue (au prochain lancement)", "Language (from the next start)") to
                liste(Langue.entries, Langue.actuelle, { it.nom }) { Reglages.enregistrerLangue(it) },
            tr("Son des coups de l'ordinateur", "Computer move sound") to
                liste(SonCoup.entries, Sons.getChoix(), { it.nom }) { Sons.setChoix(it); Sons.jouer(it) },
            tr("Son des pièces posées", "Piece move sound") to
                liste(SonDeplacement.entries, SonDeplacement.choix, { it.nom }) { SonDeplacement.choix = it; Bruits.deplacement(choix = it) },
            tr("Bruits des pièces", "Piece noises") to case(tr("Actifs", "On"), Bruits.actifs) { Bruits.actifs = it },
            tr("Volume des bruits", "Noise volume") to JSlider(0, 100, (Bruits.volume * 100).toInt()).apply {
                // The volume is applied and a capture sound played only once the slider is
                // released, not at each step of a drag.
                addChangeListener { if (!valueIsAdjusting) { Bruits.volume = value / 100.0; Bruits.jouer("prise") } } },
            tr("Statistiques d'usage", "Usage statistics") to case(tr("Envoyer (anonymes)", "Send (anonymous)"), Usage.actif) { Usage.actif = it },
            tr("Réseau de neurones", "Neural network") to
                case(tr("Le personnage joue comme un humain", "The character plays like a human"), !Prefs.bool("reseau.desactive", false)) { reseauActif(it) },
            tr("Code développeur", "Developer code") to code,
            tr("Mise à jour", "Update") to JButton(tr("Rechercher maintenant", "Check now")).apply {
                addActionListener { MiseAJour.verifier(this@Fenetre, surDemande = true) } })
        val o = tele.options
        // Each TV option change is applied, saved, and the clock visibility resynchronised at
        // once.
        fun opt(f: () -> Unit) { f(); tele.appliquerOptions(); o.enregistrer(); horloge.isVisible = o.horloge }
        val options = formulaire(
            tr("Télé", "TV") to case(tr("Affichée", "Shown"), o.visible) { v -> opt { o.visible = v } },
            tr("Parasites", "Interference") to liste(FreqParasites.entries, o.parasites, { tr(it.fr, it.en) }) { v -> opt { o.parasites = v } },
            tr("Son des parasites", "Interference sound") to case(tr("Actif", "On"), o.sonParasites) { v -> opt { o.sonParasites = v } },
            tr("Bandeau d'actualités", "News ticker") to liste(FreqBandeau.entries, o.bandeau, { tr(it.fr, it.en) }) { v -> opt { o.bandeau = v } },
            tr("Reportages", "Reports") to liste(FreqReportage.entries, o.reportages, { tr(it.fr, it.en) }) { v -> opt { o.reportages = v } },
            tr("Pendule", "Clock") to case(tr("Affichée", "Shown"), o.horloge) { v -> opt { o.horloge = v } },
            tr("Cadence (partie suivante)", "Time control (next game)") to
                liste(Horloge.CADENCES.indices.toList(), o.cadence, { Horloge.CADENCES[it].toString() }) { v -> opt { o.cadence = v } },
            tr("Voix réaliste (au prochain lancement)", "Realistic voice (from the next start)") to
                case(tr("Lire les répliques", "Read the lines aloud"), o.voixQwen) { v -> opt { o.voixQwen = v } },
            tr("IA locale (au prochain lancement)", "Local AI (from the next start)") to case(tr("Utiliser", "Use"), o.iaLocale) { v -> opt { o.iaLocale = v } },
            tr("Effets du visage", "Face effects") to case(tr("Actifs", "On"), o.effetsVisage) { v -> opt { o.effetsVisage = v } })
        val profil = JLabel()
        // Refreshers run when the hardware profile changes. The first updates the profile text,
        // and each installation row adds its own.
        val majs = arrayListOf<() -> Unit>({ profil.text = "<html><div style='width:420px'>${ProfilMateriel.texte()}</div></html>" })
        majs[0]()
        val materiel = formulaire(
            tr("Ordinateur", "Computer") to profil,
            tr("Réglage", "Setting") to liste((0..3).toList(), ProfilMateriel.force,
                { if (it == 0) tr("Automatique", "Automatic") else Profil.entries[it - 1].nom }) {
                // Index 0 is automatic, and index n selects `Profil.entries[n - 1]`.
                ProfilMateriel.force = it; majs.forEach { m -> m() } },
            tr("Voix réalistes", "Realistic voices") to installation(d, InstallationQwen.TAILLE_TOTALE, { ProfilMateriel.permis.voixRealistes },
                InstallationQwen::installee, majs) { p, a -> InstallationQwen.installer(p, a) },
            tr("IA locale", "Local AI") to installation(d, InstallationLlm.TAILLE_TOTALE, { ProfilMateriel.permis.iaLocale },
                InstallationLlm::installee, majs, InstallationLlm::installer),
            tr("Reconnaissance vocale", "Speech recognition") to installation(d, InstallationWhisper.TAILLE_TOTALE, { ProfilMateriel.permis.whisper },
                InstallationWhisper::installee, majs, InstallationWhisper::installer))
        val pages = JTabbedPane().apply {
            addTab(tr("Général", "General"), JScrollPane(general))
            addTab(tr("Télé", "TV"), JScrollPane(options))
            addTab(tr("Matériel", "Hardware"), JScrollPane(materiel))
            addTab("Gemini", JScrollPane(formulaire("" to ReglageGemini(d))))
            addTab("chess.com", JScrollPane(formulaire("" to ReglageChessCom())))
            // The system page gets the loaded network file size in MiB (bytes / 1048576), or -1
            // when no network is loaded.
            addTab(tr("Système", "System"), PageSysteme({ if (reseau != null) (ReseauOnnx.fichierCharge?.length() ?: 0L) / 1048576 else -1L }, { ia.pret }))
        }
        montrer(d, pages, 760, 620)
    }

    /** L'interrupteur du réseau de neurones : coupé, le personnage joue par la recherche. */
    private fun reseauActif(oui: Boolean) {
        Prefs.mettre("reseau.desactive", !oui)
        if (oui) chargerReseau() else { reseau = null; adversaire.reseau = null }
    }

    /**
     * Un téléchargement en fond avec sa barre de progression ; fermer [d] l'annule. Le bouton suit
     * [permis] à chaque changement du profil ([majs]), sauf pendant le téléchargement.
     */
    private fun installation(d: JDialog, taille: Long, permis: () -> Boolean, installee: () -> Boolean,
                             majs: MutableList<() -> Unit>, installer: ((Long, String) -> Unit, () -> Boolean) -> String?): JComponent {
        val progres = JProgressBar(0, 1000).apply { isStringPainted = true; addPropertyChangeListener("string") { revalidate() } }
        val b = JButton(tr("Installer (${taille / 1_000_000} Mo)", "Install (${taille / 1_000_000} MB)"))
        var enCours = false
        fun maj() {
            // While a download runs, profile changes leave the button and label alone.
            if (enCours) return
            progres.string = when {
                installee() -> tr("Installé", "Installed")
                !permis() -> tr("Non proposé sur cet ordinateur", "Not offered on this computer")
                else -> "" }
            b.isEnabled = permis() && !installee()
        }
        maj(); majs += ::maj
        b.addActionListener {
            b.isEnabled = false; enCours = true
            thread(isDaemon = true, name = "installation") {
                val r = installer({ fait, nom -> SwingUtilities.invokeLater {
                    progres.value = (fait * 1000 / taille).toInt(); progres.string = nom } }, { !d.isDisplayable })
                // A null result means success. Any other text is shown as the status, and the
                // button is enabled again so the player can retry.
                SwingUtilities.invokeLater { enCours = false; progres.string = r ?: tr("Installé", "Installed"); b.isEnabled = r != null }
            }
        }
        return JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { add(b); add(progres) }
    }

    /**
     * Used only by thumbnails in the dialogs, which are built after construction, so it is
     * initialized when it is first needed.
     */
    private val fondVignette = Color(20, 22, 30)

    /** L'analyse gardée : « Revenir à l'analyse » la rouvre après une reprise. */
    private var travail: TravailAnalyse? = null
    /**
     * Created on first use, which is after a "Reprendre ici". It is then added to the button bar,
     * and the palette is reapplied so the new button matches the others.
     */
    private val retourAnalyse by lazy {
        BoutonColore(tr("Revenir à l'analyse", "Back to the analysis")).apply {
            icon = IconeJeu(Icone.LOUPE)
            addActionListener { travail?.let { ouvrirAnalyse(it) } }
            barre.add(this); Habillage.appliquer(barre)
        }
    }

    /** L'analyse de la partie en cours ; celle de la même partie, gardée, est rouverte. */
    private fun analyser() {
        if (partie.historique.isEmpty()) { afficher(tr("Aucun coup à analyser.", "No move to analyse.")); return }
        // The stored analysis is reused only for the same moves from the same starting position
        // object. Otherwise the previous one is told to stop and a new one replaces it.
        val t = travail?.takeIf { it.analyse.coups == partie.historique && it.analyse.positions[0] === depart }
            ?: TravailAnalyse(AnalysePartie(partie.historique, joueurBlanc, depart = depart)).also {
                travail?.analyse?.arreter = true; travail = it }
        ouvrirAnalyse(t)
    }

    /** La fenêtre d'analyse ; « Reprendre ici » rejoue la partie jusqu'au coup choisi. */
    private fun ouvrirAnalyse(t: TravailAnalyse) {
        // `lateinit` lets the resume callback dispose the very window it belongs to before
        // replaying the game up to move `i`.
        lateinit var f: FenetreAnalyse
        f = FenetreAnalyse(this, t) { i ->
            f.dispose()
            nouvellePartie(t.analyse.positions[0], t.analyse.joueurBlanc, t.analyse.coups.take(i))
            retourAnalyse.isVisible = true
        }
        f.isVisible = true
    }

    /** L'entraînement aux ouvertures ; « Continuer la partie » la reprend ici contre le personnage. */
    private fun ouvrirOuvertures() {
        // Continuing from the training replays its UCI line from the standard start with the
        // chosen colour.
        FenetreOuvertures(this, { reseau }, { elo }, { perso.nom }) { uci, blanc ->
            nouvellePartie(Position.depart(), blanc, SuiviPartie.rejouer(uci).historique)
        }.isVisible = true
    }

    // ——— le menu du clic droit ———

    private fun menu() = JPopupMenu().apply {
        add(tr("Choisir l'adversaire…", "Choose the opponent…")).addActionListener { ouvrirChoix() }
        add(tr("Entraînement aux ouvertures…", "Opening training…")).addActionListener { ouvrirOuvertures() }
        add(JMenuItem(tr("Jouer depuis le téléphone…", "Play from the phone…")).apply { addActionListener { telephone() } })
        // The draw offer appears only for an online game, when it is the player's turn or when the
        // game is running and the player is not a spectator.
        enLigne?.takeIf { it.aMoi || it.partieServeur.enCours && !it.spectateur }?.let { s ->
            add(JMenuItem(tr("Proposer la nulle", "Offer a draw")).apply {
                addActionListener { enFond(this@Fenetre, { client.nulle(s.partieServeur.id, "proposer") }) { appliquerEnLigne(s, it) } } })
        }
    }

    // ——— la partie en ligne ———

    private fun ouvrirEnLigne() {
        // Nothing opens unless `CompteEnLigne.assurer` succeeds. If an online game was open when a
        // game is deleted, the board returns to a new offline game.
        if (!CompteEnLigne.assurer(this, client)) return
        FenetreEnLigne(this, client, ouvrir = { p -> suivreEnLigne(p) }, apresSuppression = { if (enLigne != null) nouvellePartie() })
            .isVisible = true
    }

    /** Une partie du serveur, jouée (ou regardée) sur l'échiquier de la fenêtre. */
    private fun suivreEnLigne(p: PartieEnLigne) {
        // `nouvellePartie` resets everything first, including clearing `enLigne` and stopping the
        // poll. The extra increment then drops the welcome remark it may have started.
        nouvellePartie()
        generation++
        val s = SuiviPartie(p, IdentiteEnLigne.pseudo)
        enLigne = s; nulleVue = null
        // A spectator has no side (null), so the board is shown from White's side.
        partie = s.partie; joueurBlanc = s.monCamp != false
        finie = !p.enCours
        plateau.position = partie.position; plateau.dernierCoup = partie.historique.lastOrNull()
        plateau.retourne = !joueurBlanc; plateau.actif = s.aMoi
        feuille.nomPerso = s.adversaire
        titre.text = if (s.spectateur) tr("En ligne : ${p.blancs} (${p.eloBlancs ?: "?"}) contre ${p.noirs} (${p.eloNoirs ?: "?"})",
            "Online: ${p.blancs} (${p.eloBlancs ?: "?"}) against ${p.noirs} (${p.eloNoirs ?: "?"})")
        else tr("En ligne : contre ${s.adversaire} (${s.eloAdversaire ?: "?"})",
            "Online: against ${s.adversaire} (${s.eloAdversaire ?: "?"})")
        feuille.note(titre.text)
        // Les coups joués avant l'ouverture de la partie ; appliquerEnLigne n'écrit que les suivants.
        for ((i, c) in partie.historique.withIndex()) {
            val a = s.positions[i]; val fc = FaitsCoup(a, a.jouer(c), c)
            feuille.ajouter(EntreeFeuille(a.numero, i + 1, a.traitAuxBlancs, a.traitAuxBlancs == joueurBlanc, fc.piece,
                Notation.san(a, c), fc.prise, fc.echec >= 0))
        }
        montrerOuverture(Ouvertures.reconnaitre(positions()))
        appliquerEnLigne(s, p)
        sondage.start()
    }

    /**
     * `preparer` builds the request or throws `ErreurEnLigne`, whose message is shown. The board
     * stays disabled until the server's answer is applied.
     */
    private fun jouerEnLigne(c: Coup) {
        val s = enLigne ?: return
        val d = try { s.preparer(c) } catch (e: ErreurEnLigne) { afficher(e.message ?: ""); return }
        plateau.actif = false
        @Suppress("UNCHECKED_CAST")
        enFond(this, { client.jouer(s.partieServeur.id, d["n"] as Int, d["coup"] as String, d["fin"] as Map<String, String>?) }) {
            appliquerEnLigne(s, it) }
    }

    /** Relève la partie au serveur, sans boîte d'erreur à chaque seconde. */
    private fun sonder() {
        val s = enLigne ?: return
        if (sondageEnCours) return
        sondageEnCours = true
        thread(isDaemon = true, name = "sondage") {
            val p = try { client.partie(s.partieServeur.id, s.partieServeur.maj) } catch (e: Exception) { null }
            SwingUtilities.invokeLater { sondageEnCours = false; if (p != null && enLigne === s) appliquerEnLigne(s, p) }
        }
    }

    private fun appliquerEnLigne(s: SuiviPartie, p: PartieEnLigne) {
        // Answers for a game no longer followed are ignored.
        if (enLigne !== s) return
        for ((avant, c) in s.appliquer(p)) {
            partie = s.partie
            // Each new move is shown as the player's when the side that moved is the player's
            // side.
            montrerCoup(avant, c, Annonce(Notation.san(avant, c), Notation.parle(avant, c)), avant.traitAuxBlancs == joueurBlanc)
        }
        partie = s.partie
        plateau.position = partie.position
        // Copies the server's remaining times to the clock right away instead of waiting for the
        // next tick.
        tictac()
        plateau.actif = s.aMoi
        val offre = p.nulleProposee
        // Once no offer is pending, the remembered offer is cleared, so a later offer from the
        // same player is shown again.
        if (offre == null) nulleVue = null
        // Asks only in a running game, for an offer made by the other player, not yet shown, and
        // never to spectators. The answer goes to the server in the background.
        if (p.enCours && offre != null && !offre.equals(s.moi, true) && offre != nulleVue && !s.spectateur) {
            nulleVue = offre
            val oui = JOptionPane.showConfirmDialog(this, tr("$offre propose la nulle. L'accepter ?", "$offre offers a draw. Accept it?"),
                tr("Nulle", "Draw"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
            enFond(this, { client.nulle(p.id, if (oui) "accepter" else "refuser") }) { appliquerEnLigne(s, it) }
        }
        // Reported once: it marks the game finished, stops polling, disables the board and shows
        // the result with its reason.
        if (!p.enCours && !finie) {
            finie = true; sondage.stop(); plateau.actif = false
            val t = "${p.resultat ?: ""} — ${SuiviPartie.nomRaison(p.raison)}"
            afficher(t); feuille.note(t); tele.flashDirect(t)
        }
    }

    // ——— le téléphone ———

    private fun telephone() {
        if (!serveur.demarrer()) { afficher(tr("Le serveur du téléphone n'a pas pu démarrer.", "The phone server could not start.")); return }
        // The first address found is used, or the loopback address when none is found.
        val adresse = serveur.adresse(serveur.adresses().firstOrNull() ?: "127.0.0.1")
        JOptionPane.showMessageDialog(this, arrayOf<Any>(JLabel(ImageIcon(serveur.qr(adresse, 280))),
            tr("Scannez ce code avec le téléphone, ou ouvrez :", "Scan this code with the phone, or open:"), JLabel(adresse)),
            tr("Jouer depuis le téléphone", "Play from the phone"), JOptionPane.PLAIN_MESSAGE)
    }

    /**
     * Labels are lambdas, so each request is translated in the language current at that time.
     */
    private val actionsTelephone = listOf("nouvelle" to { tr("Nouvelle partie", "New game") },
        "reprendre" to { tr("Reprendre", "Take back") }, "indice" to { tr("Indice", "Hint") },
        "mes" to { tr("Mes pièces", "My pieces") }, "ses" to { tr("Ses pièces", "Their pieces") },
        "eval" to { tr("Qui gagne ?", "Who is winning?") }, "repeter" to { tr("Répéter", "Repeat") },
        "abandonner" to { tr("Abandonner", "Resign") })

    /** L'état de la partie pour la page du téléphone (lu sur le fil du serveur web). */
    private fun etatJson(): String = surEdt {
        versJson(mapOf("fen" to plateau.position.fen(), "blancEnBas" to !plateau.retourne,
            "trait" to if (partie.position.traitAuxBlancs) "blancs" else "noirs",
            "dernier" to (plateau.dernierCoup?.toString() ?: ""), "message" to message.text, "fin" to finie,
            "coups" to partie.texteNotation(), "actions" to actionsTelephone.map { mapOf("id" to it.first, "nom" to it.second()) }))
    }

    private fun statsJson(): String = surEdt {
        val p = stats.parties
        // Totals by result, plus the last ten games, newest first.
        versJson(mapOf("parties" to p.size, "gagnees" to p.count { it.resultat == 1 }, "nulles" to p.count { it.resultat == 0 },
            "perdues" to p.count { it.resultat == -1 },
            "lignes" to p.takeLast(10).reversed().map { "${it.date} · Elo ${it.eloIA} · " +
                when (it.resultat) { 1 -> tr("gagnée", "won"); 0 -> tr("nulle", "draw"); else -> tr("perdue", "lost") } }))
    }

    /**
     * On the EDT it runs directly, since `invokeAndWait` there would fail. Otherwise it waits for
     * the EDT, and `runCatching` carries any exception back to be rethrown on the calling thread.
     */
    private fun <T> surEdt(f: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return f()
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(f) }
        return r!!.getOrThrow()
    }
}
