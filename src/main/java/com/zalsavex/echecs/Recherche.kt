/*
 * Implements an alpha-beta chess search over Position with iterative deepening, used either to
 * pick one best move or to score a list of root moves. negamax drives the search, and quiescence
 * takes over when depth runs out. Both share a node counter, a time/node budget and a stop flag,
 * which verifierArret sets and every level checks before returning. A Zobrist-indexed
 * transposition table supplies the first move to try, cutoffs and the principal variation rebuilt
 * by varianteDepuisTable. Killer moves and a from/to history table persist between calls, so vider
 * must be called to reset them.
 */
package com.zalsavex.echecs

import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

/**
 * Moteur de recherche « forte » : alpha-bêta avec approfondissement itératif,
 * table de transposition (Zobrist), heuristiques de coups (captures MVV-LVA,
 * coups tueurs, historique), quiescence, et élagages (delta, null-move,
 * LMR).
 */
class Recherche(tailleTable: Int = 1 shl 18) {

    companion object {
        const val MAT = 100_000
        const val INF = 1_000_000

        // Zobrist
        private val ZOBRIST: LongArray = LongArray(13 * 64 + 1 + 16 + 8).also { t ->
            val r = Random(1380535873)
            for (i in t.indices) t[i] = r.nextLong()
        }
        private const val Z_TRAIT = 13 * 64
        private const val Z_ROQUE = 13 * 64 + 1
        private const val Z_EP = 13 * 64 + 17

        fun hash(p: Position): Long {
            var h = 0L
            for (sq in 0..63) {
                val pc = p.cases[sq]
                // Piece codes run from -6 to 6, so pc + 6 maps them onto the 13 blocks of 64 keys.
                if (pc != 0) h = h xor ZOBRIST[(pc + 6) * 64 + sq]
            }
            if (!p.traitAuxBlancs) h = h xor ZOBRIST[Z_TRAIT]
            // Only 16 castling keys exist, so roques must stay within 0..15.
            h = h xor ZOBRIST[Z_ROQUE + p.roques]
            if (p.priseEnPassant >= 0) h = h xor ZOBRIST[Z_EP + (p.priseEnPassant % 8)]
            return h
        }

        // Flags de la table de transposition
        private const val EXACT = 0
        private const val BORNE_BASSE = 1   // fail-high : score >= beta
        private const val BORNE_HAUTE = 2   // fail-low  : score <= alpha
    }

    /**
     * Masking by size-1 only indexes correctly when tailleTable is a power of two, such as the
     * default 2^18.
     */
    private val masque = tailleTable - 1
    private val ttCle = LongArray(tailleTable)
    private val ttCoup = IntArray(tailleTable)   // encodage de,vers,promo
    /**
     * The low 2 bits hold the flag and the rest holds the depth, read back with shr 2 and and 3.
     */
    private val ttInfo = IntArray(tailleTable)   // profondeur*4 + flag
    private val ttScore = IntArray(tailleTable)

    private val tueurs = Array(128) { IntArray(2) }
    private val historiqueCoups = Array(64) { IntArray(64) }

    private var noeuds = 0L
    private var limiteNoeuds = Long.MAX_VALUE
    private var finTemps = Long.MAX_VALUE
    private var arret = false

    private val chemin = LongArray(256)    // clés du chemin de recherche (répétitions)
    private var historiquePartie: Set<Long> = emptySet()

    /** Nombre de nœuds explorés par la dernière recherche (instrumentation). */
    val noeudsExamines: Long get() = noeuds

    /**
     * Packs from and to squares into 6 bits each and the promotion above bit 12. A code of 0 is
     * also used to mean no move.
     */
    private fun code(c: Coup) = c.de or (c.vers shl 6) or (c.promotion shl 12)

    fun vider() {
        ttCle.fill(0); ttCoup.fill(0); ttInfo.fill(0); ttScore.fill(0)
        for (k in tueurs) k.fill(0)
        for (h in historiqueCoups) h.fill(0)
    }

    /**
     * Cherche le meilleur coup.
     * @param profondeurMax profondeur maximale d'itération
     * @param tempsMs budget temps en ms (0 = illimité, utiliser la profondeur)
     * @param maxNoeuds budget en nœuds (0 = illimité)
     * @param partie positions déjà vues dans la partie (répétitions)
     */
    fun chercher(
        pos: Position,
        profondeurMax: Int = 64,
        tempsMs: Long = 0,
        maxNoeuds: Long = 0,
        partie: List<Position> = emptyList()
    ): Resultat {
        noeuds = 0
        arret = false
        finTemps = if (tempsMs > 0) maintenantMs() + tempsMs else Long.MAX_VALUE
        limiteNoeuds = if (maxNoeuds > 0) maxNoeuds else Long.MAX_VALUE
        historiquePartie = partie.map(::hash).toSet()

        // Décroissance de l'historique entre deux coups.
        for (h in historiqueCoups) for (i in h.indices) h[i] /= 8

        val legaux = pos.coupsLegaux()
        if (legaux.isEmpty()) {
            val score = if (pos.enEchec()) -MAT else 0
            return Resultat(null, score, 0, emptyList(), 0)
        }
        var meilleur = Resultat(legaux[0], 0, 0, listOf(legaux[0]), 0)

        // An interrupted iteration is discarded from depth 2 on. The depth-1 result is kept even
        // if interrupted, so a move is always returned.
        for (prof in 1..profondeurMax) {
            val score = negamax(pos, prof, -INF, INF, 0, true)
            if (arret && prof > 1) break
            // Récupère la variante principale depuis la table de transposition.
            val variante = varianteDepuisTable(pos, prof)
            val coup = variante.firstOrNull() ?: meilleur.meilleur
            meilleur = Resultat(coup, score, prof, variante, noeuds)
            if (arret) break
            // A score of at least MAT - prof can only come from a forced mate within the horizon,
            // so deeper iterations cannot change it.
            if (kotlin.math.abs(score) >= MAT - prof) break // mat trouvé
            // Stops early when less than half of the budget remains, on the basis that the next
            // iteration would likely not finish.
            if (tempsMs > 0 && finTemps - maintenantMs() < tempsMs / 2) break
        }
        return meilleur.copy(noeuds = noeuds)
    }

    /**
     * Évalue TOUS les coups racines.
     * Score renvoyé par coup, du meilleur au moins bon.
     */
    fun evaluerCoups(pos: Position, profondeur: Int, partie: List<Position> = emptyList()):
        List<Pair<Coup, Int>> {
        // The root position is added to the game history, so any line returning to it scores as a
        // draw.
        historiquePartie = (partie + pos).map(::hash).toSet()
        noeuds = 0; arret = false; finTemps = Long.MAX_VALUE; limiteNoeuds = Long.MAX_VALUE
        val res = pos.coupsLegaux().map { c ->
            val apres = pos.jouer(c)
            // Children are searched at ply 1, so the root key must occupy slot 0 of the path for
            // repetition checks at ply 2 and deeper.
            chemin[0] = hash(pos)
            val score = -negamax(apres, profondeur - 1, -INF, INF, 1, true)
            c to score
        }
        return res.sortedByDescending { it.second }
    }

    /** Évalue certains coups seulement, avec approfondissement itératif borné. */
    fun evaluerCertainsCoups(
        pos: Position,
        coups: List<Coup>,
        profondeur: Int,
        partie: List<Position> = emptyList(),
        noeudsParCoup: Long = 0,
        finMs: Long = Long.MAX_VALUE
    ): List<Pair<Coup, Int>> {
        historiquePartie = (partie + pos).map(::hash).toSet()
        finTemps = finMs
        // Each move gets its own node budget, while finMs is an absolute deadline shared by all
        // moves.
        return coups.map { c ->
            noeuds = 0; arret = false
            limiteNoeuds = if (noeudsParCoup > 0) noeudsParCoup else Long.MAX_VALUE
            val apres = pos.jouer(c)
            var dernierScore = 0
            for (prof in 1..max(1, profondeur)) {
                chemin[0] = hash(pos)
                val score = -negamax(apres, prof - 1, -INF, INF, 1, true)
                if (arret && prof > 1) break // garder le dernier score complet
                dernierScore = score
                if (arret) break
            }
            c to dernierScore
        }
    }

    private fun verifierArret() {
        // The clock is read only when the node count is a multiple of 2048, which limits the cost
        // of time checks. The node limit is checked on every call.
        if (noeuds and 2047L == 0L) {
            if (maintenantMs() > finTemps) arret = true
        }
        if (noeuds >= limiteNoeuds) arret = true
    }

    private fun negamax(p: Position, pProf: Int, aAlpha: Int, beta: Int, ply: Int, nulAutorise: Boolean): Int {
        var prof = pProf
        var alpha = aAlpha
        val h = hash(p)
        chemin[ply] = h

        // Répétition / règle des 50 coups (avant tout le reste).
        if (ply > 0) {
            if (p.demiCoups >= 100) return 0
            var i = ply - 2
            // Only positions with the same side to move and no irreversible move since can repeat,
            // so the scan steps back two plies within demiCoups. For example, at ply 6 with
            // demiCoups 4, it checks slots 4 and 2.
            while (i >= 0 && i >= ply - p.demiCoups) {
                if (chemin[i] == h) return 0
                i -= 2
            }
            if (h in historiquePartie) return 0
            if (p.materielInsuffisant()) return 0
        }

        val enEchec = p.enEchec()
        // Extending before the depth test keeps positions in check out of quiescence, which
        // examines only captures.
        if (enEchec) prof++ // extension d'échec

        if (prof <= 0) return quiescence(p, alpha, beta, ply)

        noeuds++
        verifierArret()
        if (arret) return 0

        // --- Sonde de la table de transposition ---
        val idx = (h and masque.toLong()).toInt()
        var coupTable = 0
        if (ttCle[idx] == h) {
            coupTable = ttCoup[idx]
            val profT = ttInfo[idx] shr 2
            // No cutoff is taken at the root, so a move is always searched. The stored move still
            // orders moves at every depth.
            if (ply > 0 && profT >= prof) {
                var s = ttScore[idx]
                // Mate scores are stored relative to the node and rebased here. A stored MAT-2
                // read at ply 7 becomes MAT-9.
                if (s > MAT - 500) s -= ply else if (s < -MAT + 500) s += ply
                when (ttInfo[idx] and 3) {
                    EXACT -> return s
                    BORNE_BASSE -> if (s >= beta) return s
                    BORNE_HAUTE -> if (s <= alpha) return s
                }
            }
        }

        // --- Null-move pruning ---
        if (nulAutorise && !enEchec && prof >= 3 && ply > 0 && aDesPieces(p)) {
            // Passing the turn clears en passant and searches at depth 3 less with a null window
            // at beta. A fail-high there lets the node return beta directly.
            val nul = Position(
                p.cases, !p.traitAuxBlancs, p.roques, -1,
                p.demiCoups + 1, p.numero
            )
            val s = -negamax(nul, prof - 3, -beta, -beta + 1, ply + 1, false)
            if (arret) return 0
            if (s >= beta) return beta
        }

        // --- Génération + ordonnancement ---
        val coups = p.coupsPseudo()
        val notes = IntArray(coups.size) { noter(p, coups[it], coupTable, ply) }

        var meilleurScore = -INF
        var meilleurCoup = 0
        var legaux = 0
        val camp = p.traitAuxBlancs
        for (n in coups.indices) {
            // sélection partielle : meilleur coup restant en tête
            var best = n
            // Partial selection sort: only moves actually reached before a cutoff pay for sorting.
            for (j in n + 1 until coups.size) if (notes[j] > notes[best]) best = j
            if (best != n) {
                val tc = coups[n]; coups[n] = coups[best]; coups[best] = tc
                val tn = notes[n]; notes[n] = notes[best]; notes[best] = tn
            }
            val c = coups[n]
            val apres = p.jouer(c)
            // Moves are pseudo-legal, so any move leaving the mover's own king attacked is skipped
            // here.
            if (apres.roiEnEchec(camp)) continue
            legaux++
            val capture = p.cases[c.vers] != 0 || c.promotion != 0

            var score: Int
            if (legaux == 1) {
                score = -negamax(apres, prof - 1, -beta, -alpha, ply + 1, true)
            } else {
                // LMR : réduction tardive pour les coups calmes
                var reduction = 0
                if (prof >= 3 && legaux > 4 && !capture && !enEchec && !apres.enEchec()) reduction = 1
                // Later moves get a null-window probe, reduced by one ply when quiet and late. If
                // the probe beats alpha, the move is re-searched with the full window and depth,
                // unless an unreduced probe already reached beta.
                score = -negamax(apres, prof - 1 - reduction, -alpha - 1, -alpha, ply + 1, true)
                if (score > alpha && (reduction > 0 || score < beta)) {
                    score = -negamax(apres, prof - 1, -beta, -alpha, ply + 1, true)
                }
            }
            if (arret) return 0
            if (score > meilleurScore) {
                meilleurScore = score
                meilleurCoup = code(c)
            }
            if (score > alpha) alpha = score
            if (alpha >= beta) {
                // coup tueur / historique
                if (!capture && ply < 128) {
                    if (tueurs[ply][0] != code(c)) {
                        tueurs[ply][1] = tueurs[ply][0]
                        tueurs[ply][0] = code(c)
                    }
                    // Deeper cutoffs weigh more: a cutoff at depth 4 adds 16.
                    historiqueCoups[c.de][c.vers] += prof * prof
                }
                break
            }
        }

        // No legal move means checkmate, scored -MAT + ply so that nearer mates score worse (ply 3
        // gives -99997), or stalemate, scored 0.
        if (legaux == 0) return if (enEchec) -MAT + ply else 0

        // --- Écriture dans la table ---
        val flag = when {
            // The bound is judged against the original alpha, since alpha rose during the loop.
            meilleurScore <= aAlpha -> BORNE_HAUTE
            meilleurScore >= beta -> BORNE_BASSE
            else -> EXACT
        }
        var aStocker = meilleurScore
        if (aStocker > MAT - 500) aStocker += ply else if (aStocker < -MAT + 500) aStocker -= ply
        // Each store overwrites the slot, whatever depth it held before.
        ttCle[idx] = h
        ttCoup[idx] = meilleurCoup
        ttInfo[idx] = (prof shl 2) or flag
        ttScore[idx] = aStocker
        return meilleurScore
    }

    private fun aDesPieces(p: Position): Boolean {
        for (pc in p.cases) {
            if (pc * (if (p.traitAuxBlancs) 1 else -1) in 2..5) return true
        }
        return false
    }

    private fun noter(p: Position, c: Coup, coupTable: Int, ply: Int): Int {
        val k = code(c)
        // Ordering bands: table move first, then captures and promotions, then the two killers,
        // then history counts. Among captures, a bigger victim outranks a cheaper attacker code.
        if (k == coupTable) return 10_000_000
        val cible = p.cases[c.vers]
        val victime = abs(cible)
        if (victime != 0 || c.promotion != 0) {
            return 1_000_000 + Evaluation.VALEUR[victime] * 10 - abs(p.cases[c.de]) +
                    Evaluation.VALEUR[c.promotion]
        }
        if (ply < 128) {
            if (tueurs[ply][0] == k) return 900_000
            if (tueurs[ply][1] == k) return 800_000
        }
        return historiqueCoups[c.de][c.vers]
    }

    /** Recherche de quiescence : ne joue que les captures/promotions. */
    private fun quiescence(p: Position, aAlpha: Int, beta: Int, ply: Int): Int {
        noeuds++
        verifierArret()
        if (arret) return 0

        var alpha = aAlpha
        val statique = Evaluation.pourLeTrait(p)
        // Stand pat: the side to move may decline every capture, so the static score is a floor.
        if (statique >= beta) return statique
        if (statique > alpha) alpha = statique
        // Caps quiescence depth so that capture chains cannot overflow the path arrays.
        if (ply > 100) return statique

        val camp = p.traitAuxBlancs
        val caps = p.coupsPseudo().filter { c ->
            p.cases[c.vers] != 0 || c.promotion == 5 ||
                    (abs(p.cases[c.de]) == 1 && c.vers == p.priseEnPassant)
        }.sortedByDescending { c -> Evaluation.VALEUR[abs(p.cases[c.vers])] * 10 - abs(p.cases[c.de]) }

        for (c in caps) {
            // Delta pruning : la capture ne peut plus remonter alpha.
            val gain = Evaluation.VALEUR[abs(p.cases[c.vers])] +
                    (if (c.promotion != 0) 800 else 0)
            // Skips a capture if even its gain plus a 200 margin cannot raise the static score to
            // alpha. A promotion adds 800 to the gain.
            if (statique + gain + 200 < alpha) continue
            val apres = p.jouer(c)
            if (apres.roiEnEchec(camp)) continue
            val s = -quiescence(apres, -beta, -alpha, ply + 1)
            if (arret) return 0
            if (s >= beta) return s
            if (s > alpha) alpha = s
        }
        return alpha
    }

    private fun varianteDepuisTable(pos: Position, max: Int): List<Coup> {
        val res = mutableListOf<Coup>()
        var p = pos
        val vus = HashSet<Long>()
        while (res.size < max) {
            val h = hash(p)
            // A repeated key means the stored moves form a cycle, so the walk stops there.
            if (!vus.add(h)) break
            val idx = (h and masque.toLong()).toInt()
            if (ttCle[idx] != h || ttCoup[idx] == 0) break
            val k = ttCoup[idx]
            val c = Coup(k and 63, (k shr 6) and 63, k shr 12)
            // A key collision can leave a stored move that is illegal in this position, so it is
            // checked before being played.
            if (c !in p.coupsLegaux()) break
            res += c
            p = p.jouer(c)
        }
        return res
    }
}
