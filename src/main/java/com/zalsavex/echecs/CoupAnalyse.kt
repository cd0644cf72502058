package com.zalsavex.echecs

/** Analyse figée d'un coup joué, pour la compréhension de fin de partie. */
class CoupAnalyse(
    val index: Int,
    val blancs: Boolean,
    /** true si c'est le joueur qui a fait ce coup. */
    val duJoueur: Boolean,
    private val avant: Position,
    val coup: Coup,
    val bilan: BilanCoup,
    val profondeur: Int
) {
    /**
     * These are all computed once at construction from the position before the move.
     */
    val ecrit = Notation.parle(avant, coup, true)
    val san = Notation.san(avant, coup)
    val meilleurEcrit = Notation.parle(avant, bilan.meilleur, true)
    val meilleurSan = Notation.san(avant, bilan.meilleur)
    /** Suite attendue (le meilleur coup, puis les réponses). */
    val suiteMeilleure = suite(avant, bilan.suiteMeilleure, 5)
    /** Ce qu’il faut craindre après le coup joué. */
    val suiteApres = suite(avant.jouer(coup), bilan.suiteApres, 4)

    val qualite: Qualite get() = bilan.qualite
    val rang: Int get() = bilan.qualite.ordinal
    val nomQualite: String get() = bilan.qualite.parle
    val numero: Int get() = avant.numero
    /** Le coup est (à 0,15 pion près) le meilleur : pas d’explication corrective. */
    val estLeMeilleur: Boolean get() = coup == bilan.meilleur || bilan.perte <= 15

    /** La perte, arrondie au dixième, avec une virgule (plafonnée à 9999). */
    val perteTexte: String
        get() = (Math.rint(bilan.perte.coerceAtMost(9999) / 10.0) / 10.0)
            .toString().replace('.', ',')

    /** Une suite de coups en notation algébrique, jouée depuis [depart]. */
    private fun suite(depart: Position, l: List<Coup>, max: Int): String {
        val sb = mutableListOf<String>()
        var p = depart
        for (c in l.take(max)) {
            // The sequence stops at the first move that is illegal in the replayed position, so it
            // may be shorter than max or empty.
            if (c !in p.coupsLegaux()) break
            sb.add(Notation.san(p, c))
            p = p.jouer(c)
        }
        return sb.joinToString(" ")
    }

    /**
     * Explication simple : on part du résultat, puis seulement si le coup
     * n’est PAS le meilleur, on montre le meilleur coup et sa suite.
     * Si c’est le meilleur, une phrase courte.
     */
    fun explication(): String {
        val qui = if (duJoueur) tr("Vous avez joué", "You played")
        else tr("L'adversaire a joué", "Your opponent played")
        val s = StringBuilder("$qui $ecrit : ${qualite.parle.lowercase()}")
        if (!estLeMeilleur) {
            // Scores at or beyond ±99500 count as mate. Allowing a mate is checked before a missed
            // mate. Otherwise perte 250 prints "2,5 pions", and "pions" is plural from 200 up.
            val mat = 99500
            s.append(when {
                bilan.scoreApres <= -mat -> tr(
                    " : il laisse un mat. ",
                    ": it allows a checkmate. ")
                bilan.scoreAvant >= mat -> tr(
                    " : il y avait un mat à donner. ",
                    ": there was a checkmate to deliver. ")
                else -> tr(" ($perteTexte pion${if (bilan.perte >= 200) "s" else ""} de perdu). ",
                    " ($perteTexte pawn${if (bilan.perte >= 200) "s" else ""} lost). ")
            })
            // Le meilleur coup, puis sa suite.
            s.append(tr("Le meilleur coup était $meilleurEcrit",
                    "The best move was $meilleurEcrit"))
            // Without a usable sequence, only the best move is named.
            if (suiteMeilleure.isNotEmpty()) {
                s.append(tr(", avec la suite $suiteMeilleure", ", followed by $suiteMeilleure"))
            }
            s.append('.')
            // La conséquence du coup joué, si ce coup demandait une réponse.
            if (suiteApres.isNotEmpty() && qualite != Qualite.BON) {
                // For the player's move, this shows the opponent's threat. For the opponent's
                // move, it shows what the player could have played.
                s.append(if (duJoueur) tr(
                    " Après votre coup, il fallait craindre : $suiteApres.",
                    " After your move, the danger was: $suiteApres.")
                else tr(
                    " Après ce coup, vous pouviez jouer : $suiteApres.",
                    " After this move, you could play: $suiteApres."))
            }
        } else {
            s.append('.')
        }
        // Rappel quand la partie était déjà gagnée.
        if (bilan.dejaGagne && qualite == Qualite.BON) {
            // This is added only for moves rated BON.
            s.append(tr(" La partie était déjà gagnée.", " The game was already won."))
        }
        return s.toString()
    }

    /** Évaluation lisible, du point de vue des Blancs. */
    fun evaluationTexte(): String {
        // The score is negated for a Black move, which assumes scoreApres is from the mover's
        // side.
        val vuBlancs = if (blancs) bilan.scoreApres else -bilan.scoreApres
        return Aides.texteScore(vuBlancs)
    }
}
