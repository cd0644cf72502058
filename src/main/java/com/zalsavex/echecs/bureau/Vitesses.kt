package com.zalsavex.echecs.bureau

import java.util.Locale

/**
 * Les cadences proposées dans le bureau.
 */
object Vitesses {

    /** Échecs directs — (code, libellé). */
    val direct = listOf(
        "aucune" to "Sans pendule",
        "1+0" to "Bullet — 1 min",
        "3+2" to "Blitz — 3 min + 2 s",
        "5+0" to "Blitz — 5 min",
        "10+0" to "Rapide — 10 min",
        "15+10" to "Rapide — 15 min + 10 s",
        "30+0" to "Classique — 30 min",
    )

    /** Parties libres, en jours par coup — (code, libellé). */
    val libre = listOf(
        "1j" to "1 jour par coup",
        "3j" to "3 jours par coup",
        "7j" to "7 jours par coup",
        "aucune" to "Sans limite",
    )

    /**
     * Both defaults must match a code in direct or libre so that nom finds their label.
     */
    const val DEFAUT_DIRECT = "10+0"
    const val DEFAUT_LIBRE = "3j"

    /** Libellé court d'un code de vitesse. */
    fun nom(code: String?): String =
        if (code == null || code == "aucune") "sans pendule"
        else (direct + libre).firstOrNull { it.first == code }?.second?.lowercase() ?: code

    /** Formatte un temps restant en millisecondes : 5:09, 0:08.7, 2 j 5 h. */
    fun texte(ms: Double): String {
        // Negative times show as zero. From here on the value is in seconds.
        val t = maxOf(0.0, ms) / 1000
        // Example: 190 800 000 ms is 190 800 s, shown as "2 j 5 h".
        if (t >= 86400) return "${(t / 86400).toInt()} j ${((t % 86400) / 3600).toInt()} h"
        if (t >= 3600) return "${(t / 3600).toInt()} h ${String.format("%02d", ((t % 3600) / 60).toInt())} min"
        // Below ten seconds, tenths are shown: 8 700 ms gives "0:08.7". Locale.ROOT keeps a dot as
        // the separator.
        if (t < 10) return "0:" + String.format(Locale.ROOT, "%04.1f", t)
        // Example: 309 000 ms gives "5:09".
        return "${(t / 60).toInt()}:" + String.format("%02d", t.toInt() % 60)
    }
}
