package com.zalsavex.echecs

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Fonction d'évaluation. Tout est exprimé du point de vue des Blancs,
 * en centipions. Le score est interpolé entre ouverture et finale selon
 * la quantité de matériel restant.
 */
object Evaluation {

    // ---------- Valeurs matérielles (centipions) ----------
    val VALEUR = intArrayOf(0, 100, 320, 330, 500, 900, 0)
    /**
     * Weights for the starting material sum to 24: 8 minor pieces × 1 + 2 rooks × 2 × 2 + 2 queens
     * × 4. Promotions can push the total past 24, which is why it is capped later.
     */
    private val PHASE = intArrayOf(0, 0, 1, 1, 2, 4, 0)

    // ---------- Tables de placement (vue Blancs, index = sq) ----------
    // 1 = pion, 2 = cavalier, 3 = fou, 4 = tour, 5 = dame, 6 = roi

    private val T_PION = intArrayOf(
         0,  0,  0,  0,  0,  0,  0,  0,
         5,  8,  8,-12,-12,  8,  8,  5,
         4, -2, -6,  2,  2, -6, -2,  4,
         0,  0,  6, 18, 18,  6,  0,  0,
         6,  6, 12, 22, 22, 12,  6,  6,
        14, 14, 22, 30, 30, 22, 14, 14,
        40, 40, 40, 44, 44, 40, 40, 40,
         0,  0,  0,  0,  0,  0,  0,  0
    )

    private val T_CAVALIER = intArrayOf(
        -45,-30,-22,-20,-20,-22,-30,-45,
        -30,-15,  0,  4,  4,  0,-15,-30,
        -22,  4, 10, 14, 14, 10,  4,-22,
        -20,  2, 15, 20, 20, 15,  2,-20,
        -20,  4, 15, 20, 20, 15,  4,-20,
        -22,  2, 10, 15, 15, 10,  2,-22,
        -30,-15,  0,  2,  2,  0,-15,-30,
        -45,-30,-22,-20,-20,-22,-30,-45
    )

    private val T_FOU = intArrayOf(
        -18,-8,-12,-8,-8,-12,-8,-18,
         -8, 8,  2, 4, 4,  2, 8, -8,
         -8, 8,  8, 8, 8,  8, 8, -8,
         -8, 2, 10,10,10, 10, 2, -8,
         -8, 4,  6,10,10,  6, 4, -8,
         -8, 2,  4, 6, 6,  4, 2, -8,
         -8, 0,  0, 0, 0,  0, 0, -8,
        -18,-8, -8,-8,-8, -8,-8,-18
    )

    private val T_TOUR = intArrayOf(
        0, 0, 4, 8, 8, 4, 0, 0,
       -4, 0, 0, 0, 0, 0, 0,-4,
       -4, 0, 0, 0, 0, 0, 0,-4,
       -4, 0, 0, 0, 0, 0, 0,-4,
       -4, 0, 0, 0, 0, 0, 0,-4,
       -4, 0, 0, 0, 0, 0, 0,-4,
        8,12,12,12,12,12,12, 8,
        0, 0, 0, 0, 0, 0, 0, 0
    )

    private val T_DAME = intArrayOf(
        -16,-8,-6,-2,-2,-6,-8,-16,
        -8, 0, 4, 0, 0, 0, 0, -8,
        -8, 4, 4, 4, 4, 4, 0, -8,
         -2,0, 4, 4, 4, 4, 0, -2,
         -2,0, 4, 4, 4, 4, 0, -2,
        -8, 0, 4, 4, 4, 4, 0, -8,
        -8, 0, 0, 0, 0, 0, 0, -8,
       -16,-8,-8,-4,-4,-8,-8,-16
    )

    private val T_ROI_MILIEU = intArrayOf(
         18, 28,  8, -2,  0,  6, 28, 18,
         16, 14, -6,-12,-12, -6, 14, 16,
        -10,-18,-20,-22,-22,-20,-18,-10,
        -20,-28,-30,-38,-38,-30,-28,-20,
        -30,-38,-40,-48,-48,-40,-38,-30,
        -30,-38,-40,-48,-48,-40,-38,-30,
        -30,-38,-40,-48,-48,-40,-38,-30,
        -30,-38,-40,-48,-48,-40,-38,-30
    )

    private val T_ROI_FINALE = intArrayOf(
        -45,-28,-20,-15,-15,-20,-28,-45,
        -28,-12, -2,  2,  2, -2,-12,-28,
        -20, -2, 12, 18, 18, 12, -2,-20,
        -15,  2, 18, 26, 26, 18,  2,-15,
        -15,  2, 18, 26, 26, 18,  2,-15,
        -20, -2, 12, 18, 18, 12, -2,-20,
        -28,-12, -2,  2,  2, -2,-12,-28,
        -45,-28,-20,-15,-15,-20,-28,-45
    )

    /** Table du type [type] vue Blancs (dame par défaut ; le roi est traité à part). */
    private fun table(type: Int): IntArray = when (type) {
        PION -> T_PION
        CAVALIER -> T_CAVALIER
        FOU -> T_FOU
        TOUR -> T_TOUR
        else -> T_DAME
    }

    /** Miroir vertical d'une case : vue Blancs -> vue Noirs. */
    private fun miroir(sq: Int): Int = sq xor 0x38

    /**
     * Options d'évaluation, masque binaire :
     *  - bit 0 (1)  = pions passés (distance des rois, règle du carré)
     *  - bit 1 (2)  = mobilité des pièces
     *  - bit 2 (4)  = tours sur colonnes ouvertes / semi-ouvertes
     *  - bit 3 (8)  = colonnes ouvertes devant le roi face à la dame adverse
     */
    @Volatile
    var options: Int = 15

    fun evaluer(p: Position): Int {
        val c = p.cases
        var milieu = 0
        var finale = 0
        var phase = 0
        // Index 0 holds White's counts and 1 holds Black's, by file. These counts are reused by
        // complements.
        val pionsColonne = Array(2) { IntArray(8) }
        var fousB = 0
        var fousN = 0

        for (sq in 0 until 64) {
            val pc = c[sq]
            if (pc == 0) continue
            val t = abs(pc)
            val blanc = pc > 0
            val s = if (blanc) 1 else -1
            // Black reads the tables through the vertically mirrored square, so every table is
            // written once from White's side.
            val idx = if (blanc) sq else miroir(sq)

            phase += PHASE[t]

            if (t == ROI) {
                milieu += s * T_ROI_MILIEU[idx]
                finale += s * T_ROI_FINALE[idx]
                continue
            }

            val v = VALEUR[t] + table(t)[idx]
            milieu += s * v
            // En finale, le pion gagne de la valeur en avançant.
            finale += s * when (t) {
                // A pawn at mirrored index 48 is worth 100 + 40 / 2 + 6 × 6 = 156 here, compared
                // with 140 in the middlegame.
                PION -> VALEUR[t] + table(t)[idx] / 2 + (idx / 8) * 6
                else -> v
            }
            if (t == PION) pionsColonne[if (blanc) 0 else 1][sq % 8]++
            if (t == FOU) { if (blanc) fousB++ else fousN++ }
        }

        // Paire de fous
        if (fousB >= 2) { milieu += 30; finale += 45 }
        if (fousN >= 2) { milieu -= 30; finale -= 45 }

        // Structure de pions : doublés, isolés
        for (camp in 0..1) {
            val s = if (camp == 0) 1 else -1
            for (f in 0..7) {
                val n = pionsColonne[camp][f]
                if (n == 0) continue
                // Every pawn beyond the first on a file is penalised.
                if (n > 1) { milieu -= s * 12 * (n - 1); finale -= s * 20 * (n - 1) }
                val g = if (f > 0) pionsColonne[camp][f - 1] else 0
                val d = if (f < 7) pionsColonne[camp][f + 1] else 0
                // An isolated pawn costs its penalty once per pawn on the file, so two isolated
                // pawns on one file cost twice.
                if (g == 0 && d == 0) { milieu -= s * 10 * n; finale -= s * 14 * n }
            }
        }

        // Pions passés
        for (sq in 0 until 64) {
            val pc = c[sq]
            if (abs(pc) == PION && estPasse(c, sq, pc > 0)) {
                // avance counts ranks from the pawn's own side. The endgame term grows
                // quadratically, so avance 6 gives 6 × 6 × 4 = 144.
                val avance = if (pc > 0) sq / 8 else 7 - sq / 8
                val s = if (pc > 0) 1 else -1
                milieu += s * avance * 5
                finale += s * avance * avance * 4
            }
        }

        // Sécurité du roi (bouclier de pions) en milieu de partie
        milieu += bouclier(c, true) - bouclier(c, false)

        // ---------- Termes complémentaires ----------
        // Chaque terme dépend d'un bit de [options].
        if (options != 0) {
            // Each term is still enabled separately by its bit inside complements.
            val pair = complements(p, pionsColonne)
            milieu += pair.first
            finale += pair.second
        }

        // Interpolation selon la phase (24 = ouverture complète)
        val ph = min(phase, 24)
        // Phase 24 uses only milieu and phase 0 uses only finale. For example, milieu 100, finale
        // 40 and ph 12 give (1200 + 480) / 24 = 70. Division truncates toward zero.
        val score = (milieu * ph + finale * (24 - ph)) / 24
        // Léger bonus pour le camp au trait
        return score + if (p.traitAuxBlancs) 10 else -10
    }

    /**
     * Retourne (bonusMilieu, bonusFinale) pour les termes activés par [options] :
     * - pions passés : distance des rois à la case devant le pion, règle du carré ;
     * - mobilité des cavaliers, fous, tours et dames ;
     * - tour sur colonne ouverte/semi-ouverte ;
     * - colonnes ouvertes devant le roi quand la dame adverse est présente.
     */
    private fun complements(p: Position, pionsColonne: Array<IntArray>): Pair<Int, Int> {
        val c = p.cases
        var milieu = 0
        var finale = 0

        var roiB = -1
        var roiN = -1
        // Counts only pieces other than pawns and king, for the pawn-square rule.
        val pieces = IntArray(2)
        for (sq in 0 until 64) {
            val pc = c[sq]
            if (pc == ROI) roiB = sq
            else if (pc == -ROI) roiN = sq
            else if (pc != 0 && abs(pc) != PION) pieces[if (pc > 0) 0 else 1]++
        }
        // Without both kings the king-distance terms have no squares to measure, so all
        // complementary terms are dropped.
        if (roiB < 0 || roiN < 0) return 0 to 0

        for (sq in 0 until 64) {
            val pc = c[sq]
            if (pc == 0) continue
            val t = abs(pc)
            val blanc = pc > 0
            val s = if (blanc) 1 else -1
            val camp = if (blanc) 0 else 1

            // ---- Pions passés ----
            if (options and 1 != 0 && t == PION && estPasse(c, sq, blanc)) {
                val avance = if (blanc) sq / 8 else 7 - sq / 8
                // The range check guards squares that fall off the board before c is read.
                val devant = sq + if (blanc) 8 else -8
                // White promotes on square 56 + file and Black on the file's first-rank square.
                val promo = sq % 8 + if (blanc) 56 else 0
                val ami = if (blanc) roiB else roiN
                val ennemi = if (blanc) roiN else roiB
                // Roi adverse loin et roi ami près de la case devant le pion
                val poids = max(0, avance - 1)
                finale += s * poids * (5 * dist(ennemi, devant) - 2 * dist(ami, devant))
                // Case devant le pion libre
                if (devant in 0..63 && c[devant] == 0) finale += s * poids * 4
                // --- Règle du carré du pion ---
                // Sans pièce adverse, si le roi adverse ne rattrape pas
                // la promotion, le pion passe.
                if (pieces[1 - camp] == 0) {
                    // A pawn still on its starting rank can advance two squares, so it needs one
                    // move fewer. For example, a white pawn on rank index 1 gives reste = 6 − 1 =
                    // 5, and one on rank index 4 gives 3.
                    val reste = (7 - avance) - (if (avance == 1) 1 else 0)
                    val traitAdverse = p.traitAuxBlancs != blanc
                    // With the opponent to move, their king gains a tempo, so its distance counts
                    // one less. The 500 bonus applies only when the opponent has no piece other
                    // than pawns and king.
                    if (dist(ennemi, promo) - (if (traitAdverse) 1 else 0) > reste) finale += s * 500
                }
            }

            // ---- Mobilité des pièces ----
            if (options and 2 != 0 && t >= CAVALIER && t < ROI) {
                var n = 0
                // cavalier : cases d'arrivée libres ou capturables
                if (t == CAVALIER) {
                    for (d in SAUTS) {
                        val f = sq % 8 + d[0]
                        val r = sq / 8 + d[1]
                        if (f in 0..7 && r in 0..7) {
                            val x = c[r * 8 + f]
                            if (x == 0 || (x > 0) != blanc) n++
                        }
                    }
                    // A knight with 4 reachable squares scores zero. Each square above or below
                    // that is worth 4 in both phases.
                    milieu += s * (n - 4) * 4; finale += s * (n - 4) * 4
                } else {
                    val dirs = when (t) {
                        FOU -> DIR_FOU
                        TOUR -> DIR_TOUR
                        else -> DIR_FOU + DIR_TOUR
                    }
                    for (d in dirs) {
                        var x = sq
                        while (true) {
                            val nx = x + d
                            // A file change of more than one means the step wrapped past the a- or
                            // h-file, so the ray stops there. Vertical steps go off the board
                            // through the 0..63 check instead.
                            if (nx !in 0..63 || kotlin.math.abs(nx % 8 - x % 8) > 1) break
                            x = nx
                            if (c[x] == 0) { n++ } else {
                                // A capture counts as a reachable square and ends the ray. An own
                                // piece ends it without counting.
                                if ((c[x] > 0) != blanc) n++
                                break
                            }
                        }
                    }
                    // (poids milieu, poids finale, mobilité de référence)
                    val (mm, mf, base) = when (t) {
                        FOU -> Triple(5, 5, 6)
                        TOUR -> Triple(2, 4, 6)
                        else -> Triple(1, 2, 12)
                    }
                    milieu += s * (n - base) * mm
                    finale += s * (n - base) * mf
                }
            }

            // ---- Tour sur colonne ouverte / semi-ouverte ----
            if (options and 4 != 0 && t == TOUR) {
                val f = sq % 8
                if (pionsColonne[camp][f] == 0) {
                    // An open file scores more than a semi-open file, where only enemy pawns
                    // remain.
                    if (pionsColonne[1 - camp][f] == 0) { milieu += s * 22; finale += s * 12 }
                    else { milieu += s * 10; finale += s * 6 }
                }
            }
        }

        // ---- Colonnes ouvertes devant le roi face à la dame adverse ----
        if (options and 8 != 0) {
            for (camp in 0..1) {
                val roi = if (camp == 0) roiB else roiN
                val s = if (camp == 0) 1 else -1
                val dameAdverse = (0..63).any {
                    c[it] == (if (camp == 0) -DAME else DAME)
                }
                if (!dameAdverse) continue
                val f = roi % 8
                for (fc in max(0, f - 1)..min(7, f + 1)) {
                    if (pionsColonne[camp][fc] == 0) {
                        // Each missing own pawn on the king's file or a neighbouring file is
                        // penalised, and more so when the file is fully open.
                        milieu -= s * if (pionsColonne[1 - camp][fc] == 0) 25 else 15
                    }
                }
            }
        }
        return milieu to finale
    }

    private val DIR_FOU = intArrayOf(9, 7, -7, -9)
    private val DIR_TOUR = intArrayOf(8, -8, 1, -1)
    private val SAUTS = arrayOf(
        intArrayOf(1, 2), intArrayOf(2, 1), intArrayOf(2, -1), intArrayOf(1, -2),
        intArrayOf(-1, -2), intArrayOf(-2, -1), intArrayOf(-2, 1), intArrayOf(-1, 2)
    )

    /** Distance de Chebyshev entre deux cases. */
    private fun dist(a: Int, b: Int): Int =
        max(kotlin.math.abs(a % 8 - b % 8), kotlin.math.abs(a / 8 - b / 8))

    /** Un pion est passé si aucun pion adverse n'est devant lui sur sa colonne ou les colonnes voisines. */
    private fun estPasse(c: IntArray, sq: Int, blanc: Boolean): Boolean {
        val f = sq % 8
        val r = sq / 8
        val adverse = if (blanc) -PION else PION
        val pas = if (blanc) 1 else -1
        var rr = r + pas
        while (rr in 0..7) {
            for (ff in max(0, f - 1)..min(7, f + 1)) {
                // Only pawns of the exact value ±1 block. Other pieces ahead leave the pawn
                // passed.
                if (c[rr * 8 + ff] == adverse) return false
            }
            rr += pas
        }
        return true
    }

    /** Bonus pour les pions devant le roi, sur sa colonne et les colonnes voisines. */
    private fun bouclier(c: IntArray, blanc: Boolean): Int {
        val roi = if (blanc) ROI else -ROI
        // Without that king the shield is worth 0.
        val k = (0..63).firstOrNull { c[it] == roi } ?: return 0
        val f = k % 8
        val r = k / 8
        val pion = if (blanc) PION else -PION
        val pas = if (blanc) 1 else -1
        var b = 0
        // A king on the edge checks only two files. For example, a king on g1 with pawns on f2, g2
        // and h2 gives 36.
        for (ff in max(0, f - 1)..min(7, f + 1)) {
            val r1 = r + pas
            val r2 = r + 2 * pas
            if (r1 in 0..7 && c[r1 * 8 + ff] == pion) b += 12
            else if (r2 in 0..7 && c[r2 * 8 + ff] == pion) b += 6
            else b -= 10
        }
        return b
    }

    /** Score du point de vue du camp au trait (convention NégaMax). */
    fun pourLeTrait(p: Position): Int = if (p.traitAuxBlancs) evaluer(p) else -evaluer(p)
}
