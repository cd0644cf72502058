/*
 * Builds a scrollable Swing page that stacks three HTML text labels and the custom Candidats,
 * Courbe and PanneauEvolution components in one vertical column. Callers push data in through
 * three methods. majIA takes the engine report and the position before its move. majPartie takes
 * the evaluation list and the per-move reviews of the current game. majProgression re-reads the
 * shared Statistiques. The constructor calls all three once with empty inputs, so every block
 * starts with placeholder text. Each update rebuilds its label's HTML from scratch, and tr picks
 * the French or English text. The companion helpers scoreTexte and sanListe are public and turn
 * scores and move lists into readable text.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.BilanCoup
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.Qualite
import com.zalsavex.echecs.RapportIA
import com.zalsavex.echecs.Recherche
import com.zalsavex.echecs.tr
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import kotlin.math.abs

/** Couleurs de la page des statistiques. */
internal val BLEU = Color(37, 99, 235)
internal val ORANGE = Color(234, 120, 20)
internal val GRIS = Color(110, 110, 120)
/**
 * FOND is the background of the scrolling content column built in init.
 */
internal val FOND = Color(250, 250, 252)

/** Page "Statistiques" : transparence sur le choix de l'IA, courbe d'évaluation, progression du joueur. */
class PageStats(private val stats: Statistiques) : JPanel(BorderLayout()) {

    private val infosIA = JLabel()
    private val candidats = Candidats()
    private val courbeEval = Courbe(
        tr("Évaluation de la partie (côté blancs)", "Game evaluation (White's side)"), tr("demi-coups", "plies"),
        BLEU, true, false
    )
    private val infosJoueur = JLabel()
    // Shares the same Statistiques as this page, and is refreshed through maj() each time
    // majProgression runs.
    private val evolution = PanneauEvolution(stats)

    private val partieEnCours = JLabel()
    var surEvolution: () -> Unit = {}

    init {
        val contenu = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = FOND
            border = EmptyBorder(10, 12, 10, 12)
        }
        // A JLabel paints its background only when opaque, so isOpaque is needed for the white
        // fill to show behind the text.
        listOf(infosIA, infosJoueur, partieEnCours).forEach {
            it.font = Font("SansSerif", Font.PLAIN, 14)
            it.verticalAlignment = SwingConstants.TOP
            it.isOpaque = true
            it.background = Color.WHITE
            it.putClientProperty("garderCouleur", true)
        }

        contenu.add(titre(tr("Comment l'IA a choisi son dernier coup", "How the AI chose its last move")))
        contenu.add(bloc(infosIA))
        contenu.add(Box.createVerticalStrut(6))
        contenu.add(bloc(candidats))
        contenu.add(Box.createVerticalStrut(6))
        contenu.add(bloc(courbeEval))

        contenu.add(titre(tr("Partie en cours", "Current game")))
        contenu.add(bloc(partieEnCours))

        contenu.add(titre(tr("Votre progression", "Your progress")))
        contenu.add(JButton(tr("Comment j'évolue…", "How I am progressing…")).apply {
            alignmentX = JComponent.LEFT_ALIGNMENT
            addActionListener { surEvolution() }
        })
        contenu.add(Box.createVerticalStrut(6))
        contenu.add(bloc(infosJoueur))
        contenu.add(titre(tr("Évolution dans le temps", "Progress over time")))
        evolution.alignmentX = JComponent.LEFT_ALIGNMENT
        contenu.add(evolution)

        // The unit increment of 24 pixels sets how far one wheel notch or arrow click scrolls the
        // column.
        val defil = JScrollPane(contenu)
        defil.verticalScrollBar.unitIncrement = 24
        defil.border = null
        add(defil, BorderLayout.CENTER)

        // These calls run with empty inputs so that each block shows its placeholder text before
        // any data arrives.
        majIA(null, null)
        majPartie(emptyList(), emptyList())
        majProgression()
    }

    // The fixed 400px width makes Swing's HTML renderer wrap long lines instead of widening the
    // label.
    private fun html(s: String) = "<html><div style='width:400px'>$s</div></html>"

    /** Met à jour l'explication du dernier coup de l'IA (à partir de son rapport). */
    fun majIA(r: RapportIA?, posAvant: Position?) {
        // If either argument is null, the page shows the "not played yet" text and clears the
        // candidate list.
        if (r == null || posAvant == null) {
            infosIA.text = html(
                tr(
                    "L'IA n'a pas encore joué. Ici s'affichera ce qu'elle a calculé pour choisir chaque coup.",
                    "The AI has not played yet. What it calculated to choose each move will be shown here."
                )
            )
            candidats.lignes = emptyList()
            return
        }
        // Nodes per second: 50,000 nodes in 200 ms gives 50,000 × 1000 / 200 = 250,000. A time of
        // zero or less shows the raw node count and avoids a division by zero.
        val vitesse = if (r.tempsMs > 0) r.noeuds * 1000 / r.tempsMs else r.noeuds
        // Replays the expected line from the position before the move and stops at the first move
        // that is not legal there.
        val variante = sanListe(posAvant, r.variante)
        // Example: a best score of 120 and a played score of 80 give a gap of 40. The "deliberate
        // gap" text appears only when the gap is above 0.
        val ecart = r.scoreMeilleur - r.score  // 0 si elle a joué le meilleur coup
        // A temperature of 0.0 shows "none". Any other value shows only its integer part.
        val hasard = if (r.temperature == 0.0) tr("aucun", "none")
        else tr("température", "temperature") + " " + r.temperature.toInt()
        // The French text formats counts in the default locale, while the English text forces
        // Locale.ENGLISH so thousands are grouped with commas. probaGaffe is shown as a truncated
        // percentage, so 0.075 becomes 7 %.
        infosIA.text = html(
            tr(
                """
            <b>Niveau :</b> Elo ${r.elo} (moteur provisoire, en attendant le réseau entraîné sur des parties humaines)<br>
            <b>Coup joué :</b> ${Notation.san(posAvant, r.coup)} — <b>méthode :</b> ${r.methode}<br>
            <b>Profondeur :</b> ${r.profondeur} demi-coups &nbsp; <b>Positions examinées :</b> ${"%,d".format(r.noeuds)}
            &nbsp; <b>Temps :</b> ${r.tempsMs} ms &nbsp; <b>Vitesse :</b> ${"%,d".format(vitesse)} pos/s<br>
            <b>Score du coup :</b> ${scoreTexte(r.score)} &nbsp; <b>Meilleur trouvé :</b> ${scoreTexte(r.scoreMeilleur)}
            ${if (ecart > 0) " &nbsp; <b>Écart volontaire :</b> $ecart centipions" else ""}<br>
            <b>Réglage du niveau :</b> hasard $hasard, gaffes volontaires ${(r.probaGaffe * 100).toInt()} %<br>
            ${if (variante.isNotEmpty()) "<b>Suite prévue :</b> $variante" else ""}
        """,
                """
            <b>Level:</b> Elo ${r.elo} (temporary engine, until the network trained on human games)<br>
            <b>Move played:</b> ${Notation.san(posAvant, r.coup)} — <b>method:</b> ${r.methode}<br>
            <b>Depth:</b> ${r.profondeur} plies &nbsp; <b>Positions searched:</b> ${"%,d".format(Locale.ENGLISH, r.noeuds)}
            &nbsp; <b>Time:</b> ${r.tempsMs} ms &nbsp; <b>Speed:</b> ${"%,d".format(Locale.ENGLISH, vitesse)} pos/s<br>
            <b>Move score:</b> ${scoreTexte(r.score)} &nbsp; <b>Best found:</b> ${scoreTexte(r.scoreMeilleur)}
            ${if (ecart > 0) " &nbsp; <b>Deliberate gap:</b> $ecart centipawns" else ""}<br>
            <b>Level settings:</b> randomness $hasard, deliberate blunders ${(r.probaGaffe * 100).toInt()} %<br>
            ${if (variante.isNotEmpty()) "<b>Expected line:</b> $variante" else ""}
        """
            ).trimIndent()
        )
        // Les 8 premiers candidats, en notation courte.
        candidats.lignes = r.candidats.take(8).map { (c, s, v) -> Triple(Notation.san(posAvant, c), s, v) }
    }

    /** Met à jour la courbe et le bilan des coups joués par le joueur dans la partie en cours. */
    fun majPartie(evals: List<Int>, bilans: List<BilanCoup>) {
        // The curve is replaced on every call, even when there are no move reviews yet.
        courbeEval.valeurs = evals
        if (bilans.isEmpty()) {
            partieEnCours.text = html(
                tr("Vos coups seront analysés au fur et à mesure.", "Your moves will be analysed as you play.")
            )
            return
        }
        // Each move's loss counts as at most 1000 before the integer average is taken. Losses of
        // 30, 2500 and 10 give (30 + 1000 + 10) / 3 = 346. The list cannot be empty here because
        // of the return above.
        val perte = bilans.sumOf { minOf(it.perte, 1000) } / bilans.size
        partieEnCours.text = html(
            tr(
                """
            <b>Coups joués :</b> ${bilans.size} &nbsp; <b>Perte moyenne :</b> $perte centipions par coup<br>
            Meilleurs : ${bilans.compterQualite(Qualite.MEILLEUR)} · Bons : ${bilans.compterQualite(Qualite.BON)} · Imprécisions : ${bilans.compterQualite(Qualite.IMPRECISION)}
            · Erreurs : ${bilans.compterQualite(Qualite.ERREUR)} · Gaffes : ${bilans.compterQualite(Qualite.GAFFE)}
        """,
                """
            <b>Moves played:</b> ${bilans.size} &nbsp; <b>Average loss:</b> $perte centipawns per move<br>
            Best: ${bilans.compterQualite(Qualite.MEILLEUR)} · Good: ${bilans.compterQualite(Qualite.BON)} · Inaccuracies: ${bilans.compterQualite(Qualite.IMPRECISION)}
            · Mistakes: ${bilans.compterQualite(Qualite.ERREUR)} · Blunders: ${bilans.compterQualite(Qualite.GAFFE)}
        """
            ).trimIndent()
        )
    }

    // Refreshes the evolution panel first, even when no game is finished, then rebuilds the player
    // summary from stats.parties.
    fun majProgression() {
        val p = stats.parties
        evolution.maj()
        if (p.isEmpty()) {
            infosJoueur.text = html(
                tr(
                    "Aucune partie terminée pour l'instant. Terminez une partie (ou abandonnez) pour commencer le suivi.",
                    "No finished game yet. Finish a game (or resign) to start tracking."
                )
            )
            return
        }
        // Games are grouped by the AI's Elo, and toSortedMap puts the levels in ascending order. A
        // resultat of 1, 0 and -1 is counted as won, drawn and lost, with one HTML line per level.
        val parNiveau = p.groupBy { it.eloIA }.toSortedMap().entries.joinToString("<br>") { (e, l) ->
            val g = l.count { it.resultat == 1 }
            val n = l.count { it.resultat == 0 }
            val d = l.count { it.resultat == -1 }
            tr("Elo $e : $g gagnées, $n nulles, $d perdues", "Elo $e: $g won, $n drawn, $d lost")
        }
        // Practice games are only mentioned in parentheses. They still count in every total below.
        val nbEntr = p.count { it.entrainement }
        val entr = if (nbEntr == 0) "" else tr(
            " (dont $nbEntr d'entraînement, sans Elo)",
            " (including $nbEntr practice, no Elo)"
        )
        // The list holds up to the last 10 games and is never empty here, so dividing by its size
        // is safe. With 4 games, the sum is divided by 4.
        val dernieres = p.takeLast(10)
        val perte10 = dernieres.sumOf { it.perteMoyenne } / dernieres.size
        // The "with live analysis" line appears only when eloAvecAnalyse() returns a value. The
        // openings table follows the per-level lines.
        infosJoueur.text = html(
            tr(
                """
            <b>Elo estimé (sans aide) :</b> ${stats.eloActuel()} (estimation provisoire, calculée sur vos résultats contre l'IA)<br>${stats.eloAvecAnalyse()?.let { "<b>Elo estimé avec analyse en direct :</b> $it (second classement, à part)<br>" } ?: ""}
            <b>Parties :</b> ${p.size}$entr &nbsp; <b>Gagnées :</b> ${p.count { it.resultat == 1 }}
            &nbsp; <b>Nulles :</b> ${p.count { it.resultat == 0 }} &nbsp; <b>Perdues :</b> ${p.count { it.resultat == -1 }}<br>
            <b>Sur les 10 dernières :</b> perte moyenne $perte10 centipions,
            ${dernieres.sumOf { it.gaffes }} gaffes, ${dernieres.sumOf { it.erreurs }} erreurs<br><br>
            $parNiveau${tableOuvertures()}
        """,
                """
            <b>Estimated Elo (no help):</b> ${stats.eloActuel()} (temporary estimate, based on your results against the AI)<br>${stats.eloAvecAnalyse()?.let { "<b>Estimated Elo with live analysis:</b> $it (separate ranking)<br>" } ?: ""}
            <b>Games:</b> ${p.size}$entr &nbsp; <b>Won:</b> ${p.count { it.resultat == 1 }}
            &nbsp; <b>Drawn:</b> ${p.count { it.resultat == 0 }} &nbsp; <b>Lost:</b> ${p.count { it.resultat == -1 }}<br>
            <b>Last 10 games:</b> average loss $perte10 centipawns,
            ${dernieres.sumOf { it.gaffes }} blunders, ${dernieres.sumOf { it.erreurs }} mistakes<br><br>
            $parNiveau${tableOuvertures()}
        """
            ).trimIndent()
        )
    }

    /** Ouvertures les plus jouées par le joueur et son résultat dedans. */
    private fun tableOuvertures(): String {
        // Takes at most the first 8 entries, in the order parOuverture returns them.
        val l = stats.parOuverture().take(8)
        if (l.isEmpty()) return ""
        val lignes = l.joinToString("") {
            // A win counts 100 and a draw 50, with integer division. Five games with 2 wins and 1
            // draw give (200 + 50) / 5 = 50 %.
            val reussite = (it.gagnees * 100 + it.nulles * 50) / it.parties
            "<tr><td>${it.nom}</td><td align='right'>${it.parties}</td><td align='right'>$reussite %</td>" +
                "<td align='right'>${it.perte}</td></tr>"
        }
        // The fragment starts with two line breaks so it sits below the per-level lines. With no
        // openings, the function returns an empty string and no heading is shown.
        return "<br><br><b>${tr("Vos ouvertures", "Your openings")}</b><table cellpadding='2'>" +
            "<tr><th align='left'>${tr("Ouverture", "Opening")}</th><th>${tr("Parties", "Games")}</th>" +
            "<th>${tr("Réussite", "Score")}</th><th>${tr("Perte moy.", "Avg loss")}</th></tr>$lignes</table>"
    }

    // A section heading: bold 20-point text with space above and below.
    private fun titre(t: String) = JLabel(t).apply {
        font = Font("SansSerif", Font.BOLD, 20); foreground = Color(20, 20, 30); putClientProperty("garderCouleur", true)
        border = EmptyBorder(10, 0, 6, 0); alignmentX = JComponent.LEFT_ALIGNMENT
    }

    // BoxLayout on the Y axis lines children up by alignmentX, so every block must be left-aligned
    // to match the headings. The border is changed on the component passed in, and that same
    // component is returned.
    private fun bloc(c: JComponent): JComponent {
        c.alignmentX = JComponent.LEFT_ALIGNMENT
        c.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color(220, 220, 228)), EmptyBorder(6, 8, 6, 8)
        )
        return c
    }

    private fun List<BilanCoup>.compterQualite(q: Qualite) = count { it.qualite == q }

    companion object {
        /** Score signé → texte lisible (en pions, ou "mat en 3"). */
        fun scoreTexte(s: Int): String {
            // Absolute scores of 99500 or more are treated as mates. Plies to mate are converted
            // into moves: if MAT − |s| is 5, then (5 + 1) / 2 = 3, giving "mate in 3". A positive
            // score means mating, a negative one means being mated.
            if (abs(s) >= 99500) {
                val coups = (Recherche.MAT - abs(s) + 1) / 2
                return if (s > 0) tr("mat en $coups", "mate in $coups") else tr("maté en $coups", "mated in $coups")
            }
            // Centipawns become signed pawns with two decimals: 135 gives "+1.35" and -40 gives
            // "-0.40". The decimal separator follows the default locale.
            return "%+.2f".format(s / 100.0)
        }

        /** Traduit une suite de coups en notation courte, jusqu'au premier coup illégal. */
        fun sanListe(pos: Position, coups: List<Coup>): String {
            // Each move is checked against the legal moves of the current position and then played
            // to get the next position. The first illegal move ends the list, so an empty or
            // invalid line yields "".
            var p = pos; val res = mutableListOf<String>()
            for (c in coups) {
                if (c !in p.coupsLegaux()) break
                res += Notation.san(p, c); p = p.jouer(c)
            }
            return res.joinToString(" ")
        }
    }
}
