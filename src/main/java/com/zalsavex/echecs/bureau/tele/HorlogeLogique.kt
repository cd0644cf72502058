package com.zalsavex.echecs.bureau.tele

/**
 * Logique de l'horloge d'échecs, indépendante de l'affichage. Convention des
 * indices de joueur : 0 = Blancs, 1 = Noirs.
 */
class HorlogeLogique(
    var cadence: Cadence = Horloge.CADENCES[2],
) {
    val ms = longArrayOf(0L, 0L)   // temps restant (ou écoulé) par joueur, en ms
    var actif: Int? = null         // joueur dont la pendule tourne
        private set
    var pause = false
        private set
    var tombe: Int? = null         // joueur au drapeau
        private set
    private var dernier = 0L       // horodatage de la dernière mise à jour

    init { raz(cadence) }

    /** Vrai en mode sans limite (le temps monte). */
    val montante get() = cadence.secondes == 0

    /** Réinitialise les deux horloges (zéro si sans limite). */
    fun raz(c: Cadence = cadence) {
        cadence = c
        // Both players get the same start; in unlimited mode this is 0 and time counts up from
        // there.
        ms[0] = c.secondes * 1000L; ms[1] = ms[0]
        actif = null; pause = false; tombe = null
    }

    /** Démarre l'horloge du joueur `qui` (contrôle manuel). */
    fun demarrer(t: Long, qui: Int = 0) {
        if (actif == null && tombe == null) { actif = qui; dernier = t }
    }

    /** Donne la main à un joueur. */
    fun donnerLaMain(t: Long, k: Int) {
        if (tombe != null) return
        maj(t); actif = k; dernier = t
    }

    /** Met en pause ou reprend. */
    fun mettreEnPause(t: Long, oui: Boolean) {
        if (actif == null || tombe != null) return
        maj(t); pause = oui; dernier = t
    }

    /** Débite/accumule : renvoie le joueur tombé au drapeau, sinon `null`. */
    fun maj(t: Long): Int? {
        // With no player running, only the timestamp moves, so idle time before the start is never
        // charged.
        val a = actif ?: run { dernier = t; return null }
        // Time spent paused or after a flag is skipped by resyncing the timestamp.
        if (tombe != null || pause) { dernier = t; return null }
        val d = t - dernier; dernier = t
        if (montante) { ms[a] += d; return null }
        ms[a] -= d
        // Clamped to 0. The flag is reported once; later calls return null because tombe is set.
        if (ms[a] <= 0) { ms[a] = 0; tombe = a; return a }   // drapeau
        return null
    }

    /** Un coup a été joué pour `k` : on crédite l'incrément et on passe la main à l'autre. */
    fun coupJoue(t: Long, k: Int) {
        maj(t)
        if (tombe != null || pause) return
        // The first move starts the opponent's clock and earns no increment.
        if (actif == null) { actif = 1 - k; dernier = t; return }   // premier coup
        // A move from the player not on the clock is ignored.
        if (actif != k) return
        // Added after the debit. With 3 min + 2 s and 1000 ms left, this gives 3000 ms.
        if (!montante) ms[k] += cadence.increment * 1000L           // Fischer
        actif = 1 - k; dernier = t
    }

    /** Texte de l'horloge du joueur `k` (MM:SS, H:MM:SS ou S.d sous 20 s). */
    fun texte(k: Int): String {
        val v = if (montante) ms[k] else ms[k].coerceAtLeast(0)
        // Tenths digit, e.g. 12 345 ms gives dix = 3 and sec = 12, shown as "12.3".
        val dix = ((v / 100) % 10).toInt()
        val tot = (v / 1000).toInt()
        val sec = tot % 60; val min = (tot / 60) % 60; val h = tot / 3600
        if (!montante && v < 20_000)
            return String.format("%02d.%d", sec, dix)
        return if (h > 0) String.format("%d:%02d:%02d", h, min, sec)
        else String.format("%d:%02d", tot / 60, sec)
    }
}
