/*
 * Holds one online game built from a decoded map by de, with derived status, side to move and
 * clock values. Because recu is captured at construction, tempsRestants can move the clock
 * snapshot forward by the local time elapsed since receipt.
 */
package com.zalsavex.echecs.bureau

/** Une partie du salon en ligne, dans l'état renvoyé par l'API. */
class PartieEnLigne(
    val id: String, val blancs: String, val noirs: String, val cadence: String,
    val coups: List<String>, val etat: String, val resultat: String?, val raison: String?,
    val nulleProposee: String?, val cree: Any?, val maj: Any?,
    val eloBlancs: Int?, val eloNoirs: Int?, val deltaBlancs: Int?, val deltaNoirs: Int?,
    val pendule: PenduleEL? = null
) {
    /**
     * This is fixed for the object's lifetime, so each server update needs a new instance for the
     * clocks to stay anchored.
     */
    val recu = System.currentTimeMillis()

    val enCours: Boolean get() = etat == "en_cours"
    val direct: Boolean get() = cadence == "direct"
    /**
     * An even move count means White to move: 0 or 2 moves give blancs, 1 move gives noirs.
     */
    val trait: String get() = if (coups.size % 2 == 0) blancs else noirs

    /** Temps restants : calculés depuis l'instantané de la pendule et le temps
     *  écoulé depuis sa réception. */
    fun tempsRestants(maintenant: Long = System.currentTimeMillis()): Pair<Double, Double>? {
        val pd = pendule ?: return null
        // Outside a running game, the stored times are returned without deduction.
        if (!enCours) return Pair(pd.resteBlancs, pd.resteNoirs)
        // Example: snapshot maintenant 10000, debutTour 4000, received 2000 ms ago gives 8000
        // deducted from the side to move only.
        val ecoule = (pd.maintenant - pd.debutTour) + (maintenant - recu)
        return if (coups.size % 2 == 0) Pair(pd.resteBlancs - ecoule, pd.resteNoirs)
        else Pair(pd.resteBlancs, pd.resteNoirs - ecoule)
    }

    companion object {
        /**
         * Missing fields fall back to empty names, cadence "libre", no moves and state "en_cours".
         * Ratings and deltas are read only as Double and truncated to Int; any other type gives
         * null.
         */
        fun de(m: Map<String, Any?>) = PartieEnLigne(
            id = m["id"].toString(),
            blancs = m["blancs"] as? String ?: "",
            noirs = m["noirs"] as? String ?: "",
            cadence = m["cadence"] as? String ?: "libre",
            coups = (m["coups"] as? List<*>)?.map { it.toString() } ?: emptyList(),
            etat = m["etat"] as? String ?: "en_cours",
            resultat = m["resultat"] as? String,
            raison = m["raison"] as? String,
            nulleProposee = m["nulleProposee"] as? String,
            cree = m["cree"], maj = m["maj"],
            eloBlancs = (m["eloBlancs"] as? Double)?.toInt(), eloNoirs = (m["eloNoirs"] as? Double)?.toInt(),
            deltaBlancs = (m["deltaBlancs"] as? Double)?.toInt(), deltaNoirs = (m["deltaNoirs"] as? Double)?.toInt(),
            pendule = PenduleEL.de(m["pendule"] as? Map<String, Any?>)
        )
    }
}
