package com.zalsavex.echecs

import kotlin.ranges.coerceIn

/**
 * Fiche d'une partie — accumulée pendant le jeu, puis sérialisée en JSON
 * à la fin de la partie.
 */
class FichePartie(
    val elo: Int,
    val personnage: Int,
    var reseau: Boolean,
    val debutMs: Long
) {
    var coupsJoueur = 0
    var gaffes = 0
    var erreurs = 0
    var imprecisions = 0
    var indices = 0
    var reprises = 0
    var terminee = false; private set

    /** Verdict explicite d'un coup : compte le coup et sa qualité. */
    fun verdict(q: Qualite) {
        // Every verdict counts as a move, including qualities that are not tallied.
        coupsJoueur++
        when (q) {
            Qualite.GAFFE -> gaffes++
            Qualite.ERREUR -> erreurs++
            Qualite.IMPRECISION -> imprecisions++
            else -> {}
        }
    }

    /** Coup compté sans verdict. */
    fun coupSansVerdict() {
        coupsJoueur++
    }

    /**
     * Clôt la fiche ET la sérialise :
     * {n,gagne,etoiles,mode,pas,temps,morts,resets,attentes,indices,annuls,blessures,date}
     * Renvoie null si la fiche était déjà close ou si la partie est trop courte.
     */
    fun terminer(resultat: Int, finMs: Long): String? {
        if (terminee) return null
        // The fiche is closed before the length check, so a too-short game is also closed and can
        // never be serialised later.
        terminee = true
        // moins de deux coups : pas une partie
        if (coupsJoueur < 2) return null
        // Time is in whole seconds, capped at one day. A clock that goes backwards gives 0.
        val duree = ((finMs - debutMs) / 1000).coerceIn(0, 86400)
        val mode = if (reseau) "aventure" else "zen"
        // n is elo/100, so 1450 gives 14. gagne is 1 only when resultat is 3.
        return "{\"n\":" + (elo / 100).coerceIn(0, 999) +
            ",\"gagne\":" + (if (resultat == 3) 1 else 0) +
            ",\"etoiles\":" + resultat.coerceIn(0, 3) +
            ",\"mode\":\"" + mode + "\"" +
            ",\"pas\":" + coupsJoueur +
            ",\"temps\":" + duree +
            ",\"morts\":" + gaffes +
            ",\"resets\":" + erreurs +
            ",\"attentes\":" + imprecisions +
            ",\"indices\":" + indices +
            ",\"annuls\":" + reprises +
            ",\"blessures\":" + personnage.coerceIn(0, 99) +
            ",\"date\":" + (finMs / 1000) + "}"
    }

    companion object {
        const val ADRESSE = "https://compteur.example/e"
        const val MAX_EN_ATTENTE = 100

        /**
         * Corps de l'envoi :
         *   { app, id, v, langue, essais }
         * Les champs texte sont filtrés caractère par caractère ; essais
         * reprend au plus les 100 dernières fiches.
         */
        fun corps(app: String, id: String, version: String, langue: String,
                  fiches: List<String>): String {
            // Filtering keeps quotes and backslashes out of these hand-built JSON strings.
            val appFiltre = app.filter { it.isLetterOrDigit() || it == '-' }
            val idFiltre = id.filter { it.isLetterOrDigit() }
            val versionFiltre = version.filter { it.isLetterOrDigit() || it == '.' }
            val langueFiltre = langue.filter { it.isLetter() }
            return "{\"app\":\"$appFiltre\",\"id\":\"$idFiltre\",\"v\":\"$versionFiltre\"," +
                "\"langue\":\"$langueFiltre\",\"essais\":[" +
                fiches.takeLast(MAX_EN_ATTENTE).joinToString(",") + "]}"
        }
    }
}
