package com.zalsavex.echecs.bureau

/**
 * Une ligne du journal de parties. Format texte, séparé par ';' (les ';' de l'ouverture
 * sont remplacés par des ','). Les anciennes lignes (sans la fin) sont chargées avec des
 * valeurs neutres.
 */
data class FichePartie(
    val date: String, val eloIA: Int, val blancs: Boolean, val resultat: Int,
    val coups: Int, val perteMoyenne: Int,
    val gaffes: Int, val erreurs: Int, val imprecisions: Int, val bons: Int,
    val entrainement: Boolean = false,
    val ouverture: String = "",
    val coupsJoues: String = "",
    val analyse: Boolean = false
) {
    /**
     * Field 10 is "E", "A" or "C". Entrainement takes precedence, so a record with both flags
     * reads back as entrainement only. The ';' to ',' swap keeps the field count stable.
     */
    fun ligne() = listOf(date, eloIA, if (blancs) "B" else "N", resultat, coups, perteMoyenne,
        gaffes, erreurs, imprecisions, bons, if (entrainement) "E" else if (analyse) "A" else "C",
        ouverture.replace(";", ","), coupsJoues).joinToString(";")

    companion object {
        fun lire(l: String): FichePartie? {
            val c = l.split(";")
            // Fewer than 10 fields means an unreadable line. Fields 10 to 12 are optional, and
            // anything beyond them is ignored.
            if (c.size < 10) return null
            return try {
                FichePartie(
                    c[0], c[1].toInt(), c[2] == "B", c[3].toInt(), c[4].toInt(), c[5].toInt(),
                    c[6].toInt(), c[7].toInt(), c[8].toInt(), c[9].toInt(),
                    entrainement = c.getOrNull(10) == "E",
                    ouverture = c.getOrNull(11) ?: "",
                    coupsJoues = c.getOrNull(12) ?: "",
                    analyse = c.getOrNull(10) == "A"
                )
            } catch (e: Exception) { null }   // ligne corrompue : ignorée à la lecture
        }
    }
}
