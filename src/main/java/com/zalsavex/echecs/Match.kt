package com.zalsavex.echecs

/**
 * Boîte d'arbitrage : fait jouer deux moteurs l'un contre l'autre sur un jeu d'ouvertures
 * réparties entre les deux couleurs. Sert à mesurer la force relative de deux réglages.
 */
object Match {

    // Positions de départ diverses.
    private val OUVERTURES = listOf(
        "",                       // position initiale
        "e2e4 e7e5",
        "e2e4 c7c5",              // Sicilienne
        "d2d4 d7d5",
        "d2d4 g8f6 c2c4 e7e6",    // Nimzo/Indienne
        "e2e4 e7e6",              // Française
        "e2e4 c7c6",              // Caro-Kann
        "c2c4 e7e5",              // Anglaise
        "g1f3 d7d5",
        "e2e4 e7e5 g1f3 b8c6 f1b5", // Espagnole
    )

    /** Joue une partie. Renvoie +1 si les blancs gagnent, -1 s'ils perdent, 0 si nulle. */
    fun partie(
        blancs: (Position, List<Position>) -> Coup?,
        noirs: (Position, List<Position>) -> Coup?,
        ouverture: String,
        maxDemiCoups: Int = 240
    ): Int {
        val p = Partie()
        // Applique l'ouverture.
        for (uci in ouverture.split(" ").filter { it.isNotEmpty() }) {
            // In "e2e4", characters 2 to 4 give the arrival square "e4".
            val arrivee = caseDepuisNom(uci.substring(2, 4))
            // On ne garde que départ/arrivée : les ouvertures proposées ne sont pas des promotions.
            p.jouer(Coup(caseDepuisNom(uci.substring(0, 2)), arrivee))
        }
        val historique = mutableListOf<Position>()
        while (p.etat() == Etat.EN_COURS && p.historique.size < maxDemiCoups) {
            val pos = p.position
            val camp = if (pos.traitAuxBlancs) blancs else noirs
            // A null move ends the game; unless the position is mate, it counts as a draw.
            val coup = camp(pos, historique) ?: break
            // Only positions reached after the opening are recorded, each added before its move is
            // played.
            historique.add(pos)
            check(p.jouer(coup) != null) { "coup illégal $coup" }
        }
        return when (p.etat()) {
            Etat.MAT -> if (p.position.traitAuxBlancs) -1 else 1   // le perdant a le trait et est mat
            else -> 0
        }
    }

    data class Bilan(val victoiresA: Int, val nulles: Int, val victoiresB: Int) {
        /**
         * For example, 3 wins and 2 draws give 4.0 points out of the total.
         */
        val points: Double get() = victoiresA + 0.5 * nulles
        val total: Int get() = victoiresA + nulles + victoiresB
        override fun toString(): String =
            "A : $victoiresA victoires, $nulles nulles, B : $victoiresB victoires " +
                    "(A marque $points / $total)"
    }

    /** Joue [parties] parties en alternant les couleurs sur les ouvertures cycliques. */
    fun jouer(
        a: (Position, List<Position>) -> Coup?,
        b: (Position, List<Position>) -> Coup?,
        parties: Int
    ): Bilan {
        var va = 0; var nu = 0; var vb = 0
        for (i in 0 until parties) {
            // With an odd parties, the last opening is played only with A as White.
            val ouv = OUVERTURES[(i / 2) % OUVERTURES.size]   // même ouverture avec les couleurs inversées
            val aBlancs = i % 2 == 0
            // partie scores from White's side, so it is negated when A plays Black to keep every
            // result from A's side.
            val r = if (aBlancs) partie(a, b, ouv) else -partie(b, a, ouv)
            when (r) { 1 -> va++; -1 -> vb++; else -> nu++ }
        }
        return Bilan(va, nu, vb)
    }

    fun parAdversaire(a: Adversaire): (Position, List<Position>) -> Coup? =
        { pos, hist -> a.choisir(pos, hist) }

    @JvmStatic
    fun main(args: Array<String>) {
        // A missing or non-numeric argument falls back to 10 games.
        val parties = args.getOrNull(0)?.toIntOrNull() ?: 10
        // Le plus fort contre le plus faible, à différents niveaux d'Elo.
        val series = listOf(800 to 1200, 1200 to 1600, 1600 to 2000, 2000 to 2200)
        for ((low, high) in series) {
            val t0 = maintenantMs()
            // The stronger setting is A, so victoiresA counts its wins. The fixed seeds give each
            // engine the same random sequence on every run.
            val bilan = jouer(
                parAdversaire(Adversaire(high, kotlin.random.Random(1))),
                parAdversaire(Adversaire(low, kotlin.random.Random(2))),
                parties
            )
            println("Elo $high contre $low -> $bilan  (${(maintenantMs() - t0) / 1000} s)")
        }
    }
}
