package com.zalsavex.echecs.bureau

/** État de la pendule lu depuis une table clé → valeur. */
class PenduleEL(
    val nom: String,
    val base: Double, val increment: Double, val mode: String,
    val resteBlancs: Double, val resteNoirs: Double,
    val debutTour: Double, val maintenant: Double,
) {
    companion object {
        // Les valeurs absentes ou mal typées prennent une valeur par défaut.
        fun de(m: Map<String, Any?>?): PenduleEL? = m?.let {
            // A null map gives null. A missing nom gives an empty name, and a missing mode gives
            // "partie".
            PenduleEL((it["nom"] as? String) ?: "",
                d(it, "base"), d(it, "increment"), (it["mode"] as? String) ?: "partie",
                d(it, "resteBlancs"), d(it, "resteNoirs"),
                d(it, "debutTour"), d(it, "maintenant"))
        }

        /**
         * Only a value stored as a Double is kept, so an Int such as 300 gives 0.0.
         */
        private fun d(m: Map<String, Any?>, k: String): Double = (m[k] as? Double) ?: 0.0
    }
}
