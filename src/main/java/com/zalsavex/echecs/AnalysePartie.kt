package com.zalsavex.echecs

/**
 * Bilan d'une partie, calculé coup par coup : qualité de chaque coup des deux camps,
 * précision, gaffes/erreurs, tournant et résumé. L'objet garde tous les résultats,
 * interrogés ensuite par coup(n), cases(n), evaluation(n)…
 */
class AnalysePartie(
    coupsJoues: List<Coup>,
    val joueurBlanc: Boolean,
    val profondeur: Int = PROFONDEUR_POUSSEE,
    val noeuds: Long = NOEUDS_POUSSEE,
    depart: Position = Position.depart(),
) {
    /**
     * A copy, so that later changes to the caller's list cannot make moves and positions disagree.
     */
    val coups: List<Coup> = coupsJoues.toList()
    /** positions[k] = avant le coup k ; positions[N] = après le dernier. */
    val positions: List<Position> = buildList {
        // Holds total + 1 entries: the start, then one after each move.
        var p = depart
        add(p)
        for (c in coups) { p = p.jouer(c); add(p) }
    }
    /**
     * Stays null until move i has been analysed, so coup(i) can return null.
     */
    private val resultats = Array<CoupAnalyse?>(coups.size) { null }

    @Volatile var faits: Int = 0
        private set
    @Volatile var arreter: Boolean = false

    val total: Int get() = coups.size
    fun termine(): Boolean = faits >= total
    fun pourcentage(): Int = if (total == 0) 100 else faits * 100 / total

    /** Analyse le coup suivant ; renvoie vrai s'il en reste à analyser. */
    fun analyserSuivant(): Boolean {
        if (arreter || faits >= total) return false
        val i = faits
        resultats[i] = analyser(i, profondeur, noeuds)
        // faits rises only after the result is stored, so every index below faits already has a
        // result.
        faits = i + 1
        return faits < total
    }

    // ── Approfondissement : recherche plus profonde, uniquement aux moments clés ──
    @Volatile var approfondis: Int = 0
        private set
    /**
     * Built lazily, and only read once the first pass is done. The list is then fixed, so later
     * deepening that changes the losses cannot reorder it mid-run.
     */
    private val aApprofondir: List<Int> by lazy { momentsCles() }
    fun approfondirSuivant(): Boolean {
        // The key moments depend on every first-pass result.
        if (arreter || !termine()) return false
        val l = aApprofondir
        if (approfondis >= l.size) return false
        approfondir(l[approfondis])
        approfondis++
        return approfondis < l.size
    }
    /** Nombre de coups à approfondir (les moments clés), 0 tant que la 1re passe n'est pas finie. */
    fun aApprofondirTotal(): Int = if (termine()) aApprofondir.size else 0
    /** Relance l'analyse plus profonde d'un coup et met à jour son résultat. */
    fun approfondir(i: Int): CoupAnalyse? {
        if (i !in coups.indices) return null
        // Two plies deeper, with four times the node budget. With the defaults that is depth 10
        // and 6,400,000 nodes.
        val r = analyser(i, profondeur + 2, noeuds * 4)
        resultats[i] = r
        return r
    }

    private fun analyser(i: Int, prof: Int, n: Long): CoupAnalyse {
        val pos = positions[i]
        val c = coups[i]
        // History given is only the positions before pos, not pos itself.
        val b = Analyste(prof, n).analyser(pos, c, positions.subList(0, i))
        return CoupAnalyse(i, pos.traitAuxBlancs, pos.traitAuxBlancs == joueurBlanc, pos, c, b, prof)
    }

    fun coup(i: Int): CoupAnalyse? = resultats.getOrNull(i)
    /**
     * Clamping to 0..total is enough, since positions has total + 1 entries.
     */
    fun cases(i: Int): List<Int> = positions[i.coerceIn(0, total)].cases.toList()
    fun traitAuxBlancs(i: Int): Boolean = positions[i.coerceIn(0, total)].traitAuxBlancs

    /** Évaluation de la position i, en cp du point de vue des Blancs (+ pour les
     *  Blancs). La position finale est évaluée aussi : score de mat en ±100 000,
     *  0 en cas de pat, sinon le score après le dernier coup analysé. */
    fun evaluation(i: Int): Int? = when {
        // The bilan scores are from the mover's side; they are negated for a Black move so that
        // positive favours White.
        i < total -> resultats[i]?.let { pourBlancs(it.bilan.scoreAvant, it.blancs) }
        else -> { // position finale (après le dernier coup)
            val fin = positions.last()
            if (fin.coupsLegaux().isEmpty()) {
                // The side to move is the one mated, so White to move gives -100 000.
                if (fin.enEchec()) {
                    // mat : le camp adverse vient de jouer son dernier coup → le gagnant
                    // est l'adverse du trait
                    if (fin.traitAuxBlancs) -Recherche.MAT else Recherche.MAT
                } else 0 // pat ou nulle
            } else resultats.getOrNull(total - 1)
                ?.let { pourBlancs(it.bilan.scoreApres, it.blancs) }
        }
    }

    /** Avantage saturé à ±[BORD_COURBE] cp, normalisé en -1..1 (+ = avantage Blancs). */
    fun courbe(i: Int): Double? = evaluation(i)?.coerceIn(-BORD_COURBE, BORD_COURBE)?.let { it / BORD_COURBE.toDouble() }
    private fun pourBlancs(v: Int, blancs: Boolean) = if (blancs) v else -v

    // ── Statistiques par camp (blancs = true → Blancs) ───────────────────────────
    private fun analyses(blancs: Boolean) = resultats.filterNotNull().filter { it.blancs == blancs }

    /** Nombre de coups du camp dans une qualité donnée. */
    fun compte(blancs: Boolean, q: Qualite) = analyses(blancs).count { it.qualite == q }
    /** Nombre de coups du camp à un rang donné. */
    fun compteRang(blancs: Boolean, rang: Int) = analyses(blancs).count { it.rang == rang }

    /** % de coups « bons ou meilleurs » du camp. */
    fun precision(blancs: Boolean): Int {
        val l = analyses(blancs); if (l.isEmpty()) return 0
        // For example, 2 good moves out of 3 gives 66.67, which rounds to 67.
        return Math.rint(100.0 * l.count { it.qualite == Qualite.MEILLEUR || it.qualite == Qualite.BON } / l.size).toInt()
    }

    /** Perte centipions moyenne du camp (perte plafonnée à 1000 par coup). */
    fun perteMoyenne(blancs: Boolean): Int {
        val l = analyses(blancs); if (l.isEmpty()) return 0
        // For example, losses of 100 and 2000 count as 100 and 1000, giving 550. The integer
        // division truncates.
        return l.sumOf { it.bilan.perte.coerceAtMost(1000) } / l.size
    }

    /** Les moments clés : index des max gaffes/erreurs/imprécisions ayant fait le plus perdre. */
    fun momentsCles(max: Int = 5): List<Int> = resultats.filterNotNull()
        .filter { it.qualite == Qualite.GAFFE || it.qualite == Qualite.ERREUR || it.qualite == Qualite.IMPRECISION }
        .sortedByDescending { it.bilan.perte }
        .take(max)
        .map { it.index }
        .sorted()

    /** Le tournant : l'index du pire coup du joueur, s'il a commis une erreur. */
    fun tournant(): Int? = analyses(joueurBlanc)
        .filter { it.qualite == Qualite.ERREUR || it.qualite == Qualite.GAFFE }
        .maxByOrNull { it.bilan.perte }?.index

    /** Résumé en langage naturel. */
    fun resume(): String {
        val ja = analyses(joueurBlanc)
        if (ja.isEmpty()) return tr("La partie est trop courte pour une analyse.", "The game is too short to analyse.")
        val sb = StringBuilder()
        sb.append(
            tr("Vous avez joué ${ja.size} coups, avec une précision de ${precision(joueurBlanc)} %. ",
               "You played ${ja.size} moves, with an accuracy of ${precision(joueurBlanc)}%. "))
        val g = compte(joueurBlanc, Qualite.GAFFE)
        val e = compte(joueurBlanc, Qualite.ERREUR)
        val im = compte(joueurBlanc, Qualite.IMPRECISION)
        if (g + e + im == 0) {
            sb.append(tr("Aucune erreur : bravo ! ", "No mistakes at all: well done! "))
        } else {
            val parts = buildList {
                if (g > 0) add(tr("$g gaffe${if (g > 1) "s" else ""}", "$g blunder${if (g > 1) "s" else ""}"))
                if (e > 0) add(tr("$e erreur${if (e > 1) "s" else ""}", "$e mistake${if (e > 1) "s" else ""}"))
                if (im > 0) add(tr("$im imprécision${if (im > 1) "s" else ""}", "$im inaccurac${if (im > 1) "ies" else "y"}"))
            }
            sb.append(tr("À revoir : ", "To review: ")).append(parts.joinToString(", ")).append(". ")
        }
        sb.append(tr("Votre adversaire : ${precision(!joueurBlanc)} %. ",
                     "Your opponent: ${precision(!joueurBlanc)}%. "))
        // Null when the player made no mistake or blunder, and then no turning-point sentence is
        // added.
        tournant()?.let { idx ->
            coup(idx)?.let { t ->
                sb.append(tr(
                    "Le tournant : au coup ${t.numero}, ${t.ecrit} ; il fallait jouer ${t.meilleurEcrit}.",
                    "The turning point: on move ${t.numero}, ${t.ecrit}; the best move was ${t.meilleurEcrit}."))
            }
        }
        // Removes the space left after the last sentence.
        return sb.toString().trim()
    }

    /** Coups joués jusqu'à l'index, en notation UCI. */
    fun uciJusqua(i: Int): List<String> = coups.take(i.coerceIn(0, total)).map { it.toString() }

    companion object {
        const val PROFONDEUR_POUSSEE = 8
        const val NOEUDS_POUSSEE = 1_600_000L
        /** Borne de la courbe d'avantage (échelle normalisée -1..1). */
        const val BORD_COURBE = 1_000
    }
}
