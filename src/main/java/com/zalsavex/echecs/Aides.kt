package com.zalsavex.echecs

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

/* Outils d'analyse : attaques sur les cases, complexité d'une position,
   temps de réflexion naturel et textes d'affichage. */
object Aides {
    private fun signe(x: Int) = if (x > 0) 1 else if (x < 0) -1 else 0

    fun valeur(v: Int) = when (abs(v)) {
        PION -> 100; CAVALIER -> 320; FOU -> 330; TOUR -> 500; DAME -> 900; ROI -> 20000; else -> 0
    }

    // Pièces de la couleur `blanches` qui attaquent (ou défendent) la case `cible`.
    fun attaquantsDe(p: Position, cible: Int, blanches: Boolean): List<Int> {
        val out = mutableListOf<Int>()
        val cf = cible % 8; val cr = cible / 8
        for (sq in 0 until 64) {
            val pc = p.cases[sq]
            // The target square itself is skipped, so one routine serves both attackers and
            // defenders.
            if (pc == 0 || (pc > 0) != blanches || sq == cible) continue
            val f = sq % 8; val r = sq / 8
            val df = cf - f; val dr = cr - r
            val att = when (abs(pc)) {
                // A pawn attacks one rank forward only, and forward is +1 for white. Straight
                // pushes are not attacks.
                PION -> abs(df) == 1 && dr == (if (pc > 0) 1 else -1)
                CAVALIER -> (abs(df) == 1 && abs(dr) == 2) || (abs(df) == 2 && abs(dr) == 1)
                ROI -> abs(df) <= 1 && abs(dr) <= 1
                else -> {
                    val droit = df == 0 || dr == 0
                    val diag = abs(df) == abs(dr)
                    // The direction check must come first: off a line or diagonal, the walk below
                    // would never reach the target.
                    val ok = when (abs(pc)) { FOU -> diag; TOUR -> droit; DAME -> diag || droit; else -> false }
                    if (!ok) false else {
                        val sx = signe(df); val sy = signe(dr)
                        var x = f + sx; var y = r + sy; var libre = true
                        // Both end squares are excluded, so the piece standing on the target never
                        // blocks the line.
                        while (x != cf || y != cr) {
                            if (p.cases[y * 8 + x] != 0) { libre = false; break }
                            x += sx; y += sy
                        }
                        libre
                    }
                }
            }
            if (att) out.add(sq)
        }
        return out
    }

    fun attaquants(p: Position, c: Int): List<Int> {
        val v = p.cases[c]
        return if (v == 0) emptyList() else attaquantsDe(p, c, v < 0)
    }

    fun defenseurs(p: Position, c: Int): List<Int> {
        val v = p.cases[c]
        return if (v == 0) emptyList() else attaquantsDe(p, c, v > 0)
    }

    // Niveau de menace sur chaque case : 0 = vide ou pièce non attaquée,
    // 3 = prise avantageuse pour l'adversaire, 2 = échange incertain,
    // 1 = échange perdant pour l'attaquant.
    // Basé sur les attaquants/défenseurs et les équivalents en valeur.
    fun carteForces(p: Position): IntArray {
        val f = IntArray(64)
        for (sq in 0 until 64) {
            val v = p.cases[sq]
            if (v == 0) continue
            val white = v > 0
            val att = attaquantsDe(p, sq, !white)
            if (att.isEmpty()) continue
            val def = attaquantsDe(p, sq, white)
            val vic = valeur(v)
            val pluspetit = att.minOf { valeur(p.cases[it]) }
            val gain = vic - pluspetit            // gain pour l'agresseur si la pièce est prise au premier échange
            // Branch order matters. When the 1 branch is reached, att.size > def.size is already
            // excluded, so it means fewer attackers than defenders.
            f[sq] = when {
                abs(v) == ROI -> 3                   // roi attaqué
                def.isEmpty() -> 3                 // non défendue : prise gratuite
                gain >= 200 -> 3                   // gains matériels certains = « rafle »
                // Plus d'attaquants que de défenseurs.
                att.size > def.size -> 3
                // Échange perdant pour l'attaquant.
                gain <= 0 && att.size != def.size -> 1
                else -> 2
            }
        }
        return f
    }

    // Pièces de la couleur `blanc` (hors roi) prenables : attaquées et
    // non défendues, ou pièce autre qu'un pion attaquée par un pion.
    fun piecesMenacees(p: Position, blanc: Boolean): List<Int> {
        val out = mutableListOf<Int>()
        for (sq in 0 until 64) {
            val v = p.cases[sq]
            if (v == 0 || (v > 0) != blanc || abs(v) == ROI) continue
            val att = attaquantsDe(p, sq, !blanc)
            if (att.isEmpty()) continue
            val def = attaquantsDe(p, sq, blanc)
            // Vraiment prenable : aucun défenseur, ou pièce autre qu'un pion attaquée par
            // un pion.
            val danger = def.isEmpty() || (abs(v) > PION && att.any { abs(p.cases[it]) == PION })
            if (danger) out.add(sq)
        }
        return out
    }

    // Difficulté d'une POSITION (0 évidente … 1 subtile) vue par un joueur d'ELO
    // donné : à partir de la probabilité du coup le plus probable selon le réseau,
    // sinon du nombre de coups légaux.
    fun complexite(pos: Position, reseau: ReseauHumain?, elo: Int): Double {
        return try {
            val coups = pos.coupsLegaux()
            // With zero or one legal move there is nothing to choose. This return leaves the
            // function itself, not only the try.
            if (coups.size <= 1) return 0.0
            val base = if (reseau != null) {
                (1.0 - reseau.probabilites(pos, elo).first().second).coerceIn(0.0, 1.0)
            } else (coups.size / 40.0).coerceIn(0.0, 1.0)
            // Bonus léger si la position est tactique (prises possibles, échec).
            val prises = coups.count { pos.cases[it.vers] != 0 }
            // The tactical bonus is at most 0.3 and the base is at most 0.8, so the clamp below
            // only trims values up to 1.1.
            val tactique = (if (pos.enEchec()) 0.10 else 0.0) + (prises / 10.0).coerceAtMost(0.2)
            (base * 0.8 + tactique).coerceIn(0.0, 1.0)
        } catch (e: Exception) { 0.5 }
    }

    // TEMPS NATUREL en secondes : base selon la complexité, bruit log-normal,
    // pauses occasionnelles, ajusté au rythme médian du joueur.
    fun tempsNaturel(
        complexite: Double, demi: Int, tempsJoueur: List<Double>,
        hasard: Random = Random.Default
    ): Double {
        val c = complexite
        // Ouverture et position simple : temps court ; sinon croissant avec la complexité.
        var t = if (demi < 10 && c < 0.6) 0.8 + 1.6 * c
                else 1.0 + 9.0 * c.pow(1.3)
        // Bruit log-normal (Box-Muller).
        t *= exp(sqrt(-2.0 * ln(hasard.nextDouble(0.0001, 1.0))) * cos(2.0 * PI * hasard.nextDouble()) * 0.35)
        // Pause de réflexion occasionnelle.
        if (c > 0.3 && hasard.nextDouble() < 0.08) t += hasard.nextDouble(2.0, 4.0)
        // Médiane des temps du joueur ÷8, facteur borné entre 0,5 et 1,4.
        if (tempsJoueur.size >= 2) t *= (tempsJoueur.sorted()[tempsJoueur.size / 2] / 8.0).coerceIn(0.5, 1.4)
        // Borné entre 0,6 et 12 s.
        return t.coerceIn(0.6, 12.0)
    }

    // POPULARITÉ (0..100) d'un coup selon le réseau ; -1 sans réseau ou en cas d'erreur.
    fun popularite(reseau: ReseauHumain?, pos: Position, coup: Coup, elo: Int): Int {
        return try {
            if (reseau != null) {
                val p = reseau.probabilites(pos, elo)
                    .firstOrNull { it.first.de == coup.de && it.first.vers == coup.vers }
                    ?.second ?: 0.0
                kotlin.math.round(p * 100).toInt()
            } else -1
        } catch (e: Exception) { -1 }
    }

    // Texte décrivant la profondeur de calcul d'un bilan et le nombre de
    // positions examinées.
    // Libellé lisible du nombre de positions : « environ 1,2 million de
    // positions » / « environ 850 000 positions » / « 430 positions ».
    fun texteProfondeur(b: BilanCoup): String {
        if (b.profondeur <= 0) return ""
        val p = b.positions
        val combien = when {
            p >= 1_000_000L -> {
                // Truncated to tenths: 1 234 567 gives 12, "environ 1,2 million"; the plural
                // starts at 2 000 000.
                val dixiemes = p / 100_000                          // 1,2 M → 12 → « 1,2 million »
                "environ ${dixiemes / 10},${dixiemes % 10} million" +
                    (if (p >= 2_000_000L) "s" else "") + " de positions"
            }
            // Truncated to thousands: 850 432 gives "environ 850 000 positions".
            p >= 1_000L -> "environ ${p / 1_000} 000 positions"
            else -> "$p positions"
        }
        val verif = if (b.profondeurVerif > b.profondeur)
            ", puis vérifié jusqu'à ${b.profondeurVerif}" else ""
        return "(Calculé ${b.profondeur} coups à l'avance, chaque camp compté$verif : " +
               "$combien examinées.)"
    }

    // Score lisible : mat en N coups (à partir de 99 500), sinon évaluation
    // en pions (centipions → « +2,4 »).
    fun texteScore(v: Int): String {
        if (abs(v) >= 99500) {
            // Scores count down from 100000 per ply: 99999 gives (1+1)/2 = 1, "mat en 1"; 99997
            // gives 2; 100000 gives 0, hence the bare "mat".
            val coups = (Recherche.MAT - abs(v) + 1) / 2
            return if (v > 0) {
                if (coups <= 0) "mat" else "mat en $coups"
            } else {
                // mat reçu : jamais « mat -N » (illisible) — on le formule en clair.
                if (coups <= 0) "mat contre vous" else "mat en $coups contre vous"
            }
        }
        // Clamped to ±99,99 pawns, then rounded to one decimal: 237 gives 2,37, shown as "+2,4".
        val x = v.coerceIn(-9999, 9999) / 100.0
        return (if (x >= 0.0) "+" else "") + (kotlin.math.round(x * 10) / 10.0).toString().replace('.', ',')
    }

    /**
     * A value of -1 (no network) falls through to "coup rare".
     */
    fun motPopularite(p: Int): String = when {
        p >= 40 -> "coup très courant"
        p >= 15 -> "coup courant"
        p >= 4 -> "peu joué"
        else -> "coup rare"
    }
}
