package com.zalsavex.echecs

import kotlin.math.abs

/** Représentation immuable d'une position d'échecs. */
class Position(
    val cases: IntArray,          // 64 cases, indices 0..63 (a1=0), valeurs signées : 1 pion, 2 cavalier, 3 fou, 4 tour, 5 dame, 6 roi (positives pour les blancs)
    val traitAuxBlancs: Boolean,
    val roques: Int,              // 1=K 2=Q 4=k 8=q
    val priseEnPassant: Int,      // case cible (après saut de pion) ou -1
    val demiCoups: Int,           // compteur pour la règle des 50 coups
    val numero: Int,
    /** Case franchie par le dernier double pas de pion, toujours renseignée.
     *  Contrairement à [priseEnPassant], ce champ n'est jamais supprimé
     *  faute de pion adverse capable de capturer.
     *  -1 si le dernier coup n'était pas un double pas (donnée interne,
     *  jamais exportée dans la FEN). */
    val epReseau: Int = -1,
) {
    fun piece(case: Int): Int = cases[case]

    fun caseDuRoi(blanc: Boolean): Int {
        val roi = if (blanc) ROI else -ROI
        for (i in 0 until 64) if (cases[i] == roi) return i
        // Returns -1 when that king is absent, and roiEnEchec then reports no check.
        return -1
    }

    /** Les pièces du camp `parBlanc` attaquent-t-elles la case ? */
    fun attaquee(case: Int, parBlanc: Boolean): Boolean {
        val s = if (parBlanc) 1 else -1
        val f = case % 8
        val r = case / 8
        // Pions (les pions blancs attaquent vers le haut)
        val rp = r - s
        if (rp in 0..7) {
            if (f > 0 && cases[rp * 8 + f - 1] == s * PION) return true
            if (f < 7 && cases[rp * 8 + f + 1] == s * PION) return true
        }
        // Cavaliers
        for (d in CAV) {
            val ff = f + d[0]; val rr = r + d[1]
            if (ff in 0..7 && rr in 0..7 && cases[rr * 8 + ff] == s * CAVALIER) return true
        }
        // Roi (adjacence)
        for (dr in -1..1) for (df in -1..1) {
            if (df == 0 && dr == 0) continue
            val ff = f + df; val rr = r + dr
            if (ff in 0..7 && rr in 0..7 && cases[rr * 8 + ff] == s * ROI) return true
        }
        // Glissantes : fou ou dame en diagonale, tour ou dame en ligne
        for (d in DIAG) {
            var ff = f + d[0]; var rr = r + d[1]
            while (ff in 0..7 && rr in 0..7) {
                val p = cases[rr * 8 + ff]
                if (p != 0) {
                    if (p == s * FOU || p == s * DAME) return true
                    break
                }
                ff += d[0]; rr += d[1]
            }
        }
        for (d in ORTHO) {
            var ff = f + d[0]; var rr = r + d[1]
            while (ff in 0..7 && rr in 0..7) {
                val p = cases[rr * 8 + ff]
                if (p != 0) {
                    if (p == s * TOUR || p == s * DAME) return true
                    break
                }
                ff += d[0]; rr += d[1]
            }
        }
        return false
    }

    fun roiEnEchec(blanc: Boolean): Boolean {
        val k = caseDuRoi(blanc)
        return k >= 0 && attaquee(k, !blanc)
    }

    fun enEchec(): Boolean = roiEnEchec(traitAuxBlancs)

    /** Coups pseudo-légaux (le roi peut être laissé en échec). */
    fun coupsPseudo(): MutableList<Coup> {
        val res = ArrayList<Coup>(48)
        val s = if (traitAuxBlancs) 1 else -1
        for (lin in 0 until 64) {
            val p = cases[lin]
            // Skips empty squares (0) and the opponent's pieces (opposite sign).
            if (p * s <= 0) continue
            val type = abs(p)
            val f = lin % 8
            val r = lin / 8
            when (type) {
                PION -> {   // pion
                    val avance = r + s
                    if (avance in 0..7) {
                        val promo = avance == (if (s == 1) 7 else 0)
                        if (cases[avance * 8 + f] == 0) {
                            ajouterPion(res, lin, avance * 8 + f, promo)
                            val depart = if (s == 1) 1 else 6
                            // Only reached when the single-step square is empty, so both squares
                            // are clear.
                            if (r == depart && cases[(r + 2 * s) * 8 + f] == 0)
                                res.add(Coup(lin, (r + 2 * s) * 8 + f))
                        }
                        for (df in intArrayOf(-1, 1)) {
                            val ff = f + df
                            if (ff !in 0..7) continue
                            val cible = avance * 8 + ff
                            val q = cases[cible]
                            // A capture needs a piece of opposite sign. En passant applies only to
                            // the empty square equal to priseEnPassant.
                            if (q * s < 0) ajouterPion(res, lin, cible, promo)
                            else if (q == 0 && cible == priseEnPassant)
                                res.add(Coup(lin, cible))
                        }
                    }
                }
                CAVALIER -> for (d in CAV) {   // cavalier
                    val ff = f + d[0]; val rr = r + d[1]
                    if (ff in 0..7 && rr in 0..7 && cases[rr * 8 + ff] * s <= 0)
                        res.add(Coup(lin, rr * 8 + ff))
                }
                ROI -> {   // roi
                    for (dr in -1..1) for (df in -1..1) {
                        if (df == 0 && dr == 0) continue
                        val ff = f + df; val rr = r + dr
                        if (ff in 0..7 && rr in 0..7 && cases[rr * 8 + ff] * s <= 0)
                            res.add(Coup(lin, rr * 8 + ff))
                    }
                    genererRoques(res, lin, p)
                }
                else -> {
                    val dirs = when (type) {
                        FOU -> DIAG
                        TOUR -> ORTHO
                        else -> DIAG + ORTHO
                    }
                    for (d in dirs) {
                        var ff = f + d[0]; var rr = r + d[1]
                        while (ff in 0..7 && rr in 0..7) {
                            val q = cases[rr * 8 + ff]
                            // A sliding piece stops before its own piece, and includes an enemy
                            // piece before stopping.
                            if (q * s > 0) break
                            res.add(Coup(lin, rr * 8 + ff))
                            if (q != 0) break
                            ff += d[0]; rr += d[1]
                        }
                    }
                }
            }
        }
        return res
    }

    private fun genererRoques(res: MutableList<Coup>, roi: Int, p: Int) {
        if (traitAuxBlancs) {
            if (roi != 4 || p != ROI) return
            val adv = false
            // The king's square and the squares it crosses must be unattacked. On the queenside
            // the b-file square only has to be empty.
            if (roques and 1 != 0 && cases[5] == 0 && cases[6] == 0 && cases[7] == TOUR &&
                !attaquee(4, adv) && !attaquee(5, adv) && !attaquee(6, adv)) res.add(Coup(4, 6))
            if (roques and 2 != 0 && cases[3] == 0 && cases[2] == 0 && cases[1] == 0 &&
                cases[0] == TOUR && !attaquee(4, adv) && !attaquee(3, adv) && !attaquee(2, adv))
                res.add(Coup(4, 2))
        } else {
            if (roi != 60 || p != -ROI) return
            val adv = true
            if (roques and 4 != 0 && cases[61] == 0 && cases[62] == 0 && cases[63] == -TOUR &&
                !attaquee(60, adv) && !attaquee(61, adv) && !attaquee(62, adv)) res.add(Coup(60, 62))
            if (roques and 8 != 0 && cases[59] == 0 && cases[58] == 0 && cases[57] == 0 &&
                cases[56] == -TOUR && !attaquee(60, adv) && !attaquee(59, adv) && !attaquee(58, adv))
                res.add(Coup(60, 58))
        }
    }

    private fun ajouterPion(res: MutableList<Coup>, de: Int, vers: Int, promo: Boolean) {
        // A promotion yields four moves, queen first.
        if (promo) for (pr in PROMOS) res.add(Coup(de, vers, pr))
        else res.add(Coup(de, vers))
    }

    /** Coups légaux (aucun ne laisse le roi en échec). */
    fun coupsLegaux(): List<Coup> {
        val cote = traitAuxBlancs
        // The side is read before jouer, because jouer flips the side to move. A move is kept only
        // if the mover's own king is not attacked afterwards.
        return coupsPseudo().filter { c -> !jouer(c).roiEnEchec(cote) }
    }

    /** Applique un coup. */
    fun jouer(c: Coup): Position {
        val n = cases.copyOf()
        val p = n[c.de]
        val type = abs(p)
        val s = if (p > 0) 1 else -1
        var prise = n[c.vers] != 0
        var roq = roques
        var ep = -1          // FEN : n'existe que si un pion adverse est à côté
        var epr = -1         // réseau : toujours posé après un double pas

        // En passant
        if (type == PION && c.vers == priseEnPassant && n[c.vers] == 0 && c.de % 8 != c.vers % 8) {
            n[c.vers - 8 * s] = 0
            prise = true
        }
        // Déplacement / promotion
        n[c.vers] = if (c.promotion != 0) s * c.promotion else p
        n[c.de] = 0
        // Roque : déplacer la tour
        if (type == ROI) {
            if (abs(c.vers - c.de) == 2) {
                // A king moving two files is castling. Kingside moves the rook from de+3 to de+1
                // (7 to 5 for White); queenside moves it from de-4 to de-1 (0 to 3).
                if (c.vers > c.de) { n[c.de + 1] = n[c.de + 3]; n[c.de + 3] = 0 }
                else { n[c.de - 1] = n[c.de - 4]; n[c.de - 4] = 0 }
            }
            roq = roq and (if (s == 1) 3.inv() else 12.inv())
        }
        // Droits de roque perdus si une tour bouge ou est capturée
        for (caseTouchee in intArrayOf(c.de, c.vers)) when (caseTouchee) {
            0 -> roq = roq and 2.inv()
            7 -> roq = roq and 1.inv()
            56 -> roq = roq and 8.inv()
            63 -> roq = roq and 4.inv()
        }
        // Réseau : double pas de pion = case franchie, sans conditionner par les prises possibles
        if (type == PION && abs(c.vers - c.de) == 16) epr = (c.de + c.vers) / 2
        // FEN : case en passant posée seulement si un pion adverse est adjacent à l'arrivée
        if (type == PION && abs(c.vers - c.de) == 16) {
            val f = c.vers % 8
            val adverse = -s * PION
            if ((f > 0 && n[c.vers - 1] == adverse) || (f < 7 && n[c.vers + 1] == adverse))
                ep = (c.de + c.vers) / 2
        }
        // Resets on any pawn move or capture. En passant counts as a capture because prise was set
        // above.
        val demi = if (type == PION || prise) 0 else demiCoups + 1
        // The move number increases only after Black has moved.
        return Position(n, !traitAuxBlancs, roq, ep, demi, if (!traitAuxBlancs) numero + 1 else numero, epr)
    }

    /** Matériel insuffisant : partie nulle. */
    fun materielInsuffisant(): Boolean {
        var cavaliers = 0
        val couleursFou = mutableListOf<Int>()   // parité de case (f+r) % 2 pour chaque fou
        for (i in 0 until 64) {
            val t = abs(cases[i])
            when (t) {
                0, ROI -> {}
                CAVALIER -> cavaliers++
                FOU -> couleursFou.add((i % 8 + i / 8) % 2)
                else -> return false   // pion, tour ou dame sur l'échiquier : mat possible
            }
        }
        if (cavaliers == 0 && couleursFou.isEmpty()) return true   // roi seul contre roi seul
        if (cavaliers == 1 && couleursFou.isEmpty()) return true   // roi + 1 cavalier contre roi seul
        // rois et fous uniquement, tous sur la même couleur de case
        if (cavaliers == 0 && couleursFou.distinct().size == 1) return true
        return false
    }

    /** Sérialisation FEN complète. */
    fun fen(): String {
        val sb = StringBuilder()
        for (r in 7 downTo 0) {
            var vides = 0
            for (f in 0..7) {
                val p = cases[r * 8 + f]
                if (p == 0) vides++
                else {
                    if (vides > 0) { sb.append(vides); vides = 0 }
                    val ch = when (abs(p)) {
                        PION -> 'p'; CAVALIER -> 'n'; FOU -> 'b'; TOUR -> 'r'; DAME -> 'q'; else -> 'k'
                    }
                    sb.append(if (p > 0) ch.uppercaseChar() else ch)
                }
            }
            if (vides > 0) sb.append(vides)
            if (r > 0) sb.append('/')
        }
        sb.append(if (traitAuxBlancs) " w " else " b ")
        if (roques == 0) sb.append('-') else {
            if (roques and 1 != 0) sb.append('K')
            if (roques and 2 != 0) sb.append('Q')
            if (roques and 4 != 0) sb.append('k')
            if (roques and 8 != 0) sb.append('q')
        }
        sb.append(' ').append(if (priseEnPassant < 0) "-" else nomCase(priseEnPassant))
        sb.append(' ').append(demiCoups).append(' ').append(numero)
        return sb.toString()
    }

    /** Clé de position (FEN sans les deux derniers compteurs). */
    fun cle(): String = fen().substringBeforeLast(' ').substringBeforeLast(' ')

    companion object {
        const val FEN_DEPART = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

        fun depart(): Position = depuisFen(FEN_DEPART)

        fun depuisFen(fen: String): Position {
            // Fields are split on any run of whitespace. The half-move and move-number fields may
            // be missing and default to 0 and 1.
            val champs = fen.trim().split(Regex("\\s+"))
            require(champs.size >= 4) { "FEN invalide : $fen" }
            val cases = IntArray(64)
            val rangees = champs[0].split("/")
            require(rangees.size == 8) { "FEN invalide : $fen" }
            for ((i, rangee) in rangees.withIndex()) {
                val r = 7 - i
                var f = 0
                for (ch in rangee) {
                    if (ch.isDigit()) { f += ch.digitToInt(); continue }
                    val type = when (ch.lowercaseChar()) {
                        'p' -> PION; 'n' -> CAVALIER; 'b' -> FOU; 'r' -> TOUR
                        'q' -> DAME; 'k' -> ROI
                        else -> throw IllegalArgumentException("FEN invalide : $fen")
                    }
                    cases[r * 8 + f] = if (ch.isUpperCase()) type else -type
                    f++
                }
                // The digits and pieces of each rank must total exactly 8 files.
                require(f == 8) { "FEN invalide : $fen" }
            }
            var roq = 0
            val blancs = champs[1] == "w"
            // A '-' or unknown characters add no right.
            for (ch in champs[2]) when (ch) { 'K' -> roq = roq or 1; 'Q' -> roq = roq or 2; 'k' -> roq = roq or 4; 'q' -> roq = roq or 8; else -> {} }
            val ep = if (champs[3] == "-") -1 else caseDepuisNom(champs[3])
            val demi = champs.getOrNull(4)?.toIntOrNull() ?: 0
            val num = champs.getOrNull(5)?.toIntOrNull() ?: 1
            return Position(cases, blancs, roq, ep, demi, num)
        }
    }
}

// Directions (colonne, rangée)
private val DIAG = arrayOf(intArrayOf(1, 1), intArrayOf(1, -1), intArrayOf(-1, 1), intArrayOf(-1, -1))
private val ORTHO = arrayOf(intArrayOf(1, 0), intArrayOf(-1, 0), intArrayOf(0, 1), intArrayOf(0, -1))
private val CAV = arrayOf(
    intArrayOf(1, 2), intArrayOf(2, 1), intArrayOf(2, -1), intArrayOf(1, -2),
    intArrayOf(-1, -2), intArrayOf(-2, -1), intArrayOf(-2, 1), intArrayOf(-1, 2),
)

// Pièces de promotion : dame, tour, fou, cavalier
private val PROMOS = intArrayOf(DAME, TOUR, FOU, CAVALIER)
