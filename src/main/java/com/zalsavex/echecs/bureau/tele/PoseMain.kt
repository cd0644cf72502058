package com.zalsavex.echecs.bureau.tele

/**
 * Holds the per-finger poses, the forearm roll and the wrist bend.
 */
class PoseMain(
    val doigts: List<PoseDoigt>, // pouce, index, majeur, annulaire, auriculaire
    val rouleau: Double = 0.0,   // rotation de l'avant-bras
    val poignet: Double = 0.0,   // flexion du poignet
) {
    /** Mélange linéaire entre deux poses (0 = this, 1 = o). */
    fun mix(o: PoseMain, t: Double): PoseMain = PoseMain(
        doigts = doigts.indices.map { i ->
            val a = doigts[i]; val b = o.doigts[i]
            // Iterates this pose's fingers, so o needs at least as many or an
            // IndexOutOfBoundsException is thrown. t is not clamped, so values outside 0..1
            // extrapolate.
            PoseDoigt(
                plie = a.plie * (1 - t) + b.plie * t,
                ecart = a.ecart * (1 - t) + b.ecart * t,
                base = a.base * (1 - t) + b.base * t,
            )
        },
        rouleau = rouleau * (1 - t) + o.rouleau * t,
        poignet = poignet * (1 - t) + o.poignet * t,
    )

    companion object {
        /** Construit une pose à partir de 5 plis et d'un écart commun (éventail). */
        fun c(p: DoubleArray, ec: Double = 0.0): PoseMain = PoseMain(
            doigts = p.mapIndexed { i, v ->
                // écart symétrique autour du centre de la main, pouce exclu
                val e = if (i == 0) 0.0 else (i - 2.5) * ec
                // Fingers 1..4 get -1.5, -0.5, +0.5 and +1.5 times ec. With ec = 0.09 that is
                // -0.135 for the index and +0.135 for the little finger.
                PoseDoigt(v, e)
            },
        )

        // Every preset passes five bends, one per finger, in the order listed on doigts.
        val DETENDUE = c(doubleArrayOf(0.10, 0.12, 0.10, 0.12, 0.15), 0.09) // paume, doigts écartés
        val POING = c(doubleArrayOf(0.7, 1.0, 1.0, 1.0, 1.0))               // poing serré
        val PINCE = c(doubleArrayOf(0.55, 0.5, 0.8, 0.9, 0.95))             // pouce + index qui pincent
        val CROCHET = c(doubleArrayOf(0.35, 0.75, 0.8, 0.85, 0.9), 0.05)    // doigts légèrement fléchis
        val REPOS = c(doubleArrayOf(0.20, 0.35, 0.40, 0.45, 0.50))          // main au repos
    }
}
