package com.zalsavex.echecs

/**
 * Prépare un texte (français) au moteur vocal.
 *
 *  1. Chaque case (a1-h8) devient « lettre parlée + chiffre parlé ».
 *  2. Le « plus » suivi d'un mot commençant par une consonne devient « plu », sauf devant
 *     de/du/des/d'/que/qu' ; les « en plus » et « de plus » restent intacts.
 */
object PrononceVoix {

    // Lettres latines, accents et ligatures compris.
    private const val LETTRES_LATINES = "A-Za-zÀ-ÖØ-öø-ÿŒœ"
    // Une case isolée (ni lettre ni chiffre autour).
    private val CASE = Regex("""(?<![$LETTRES_LATINES\d])([a-h])([1-8])(?![$LETTRES_LATINES\d])""")
    // « plus » isolé, suivi d'un mot commençant par une consonne (hors de/du/des/d'/que/qu').
    private val PLUS = Regex("""(?<![$LETTRES_LATINES])([Pp])lus(?=\s+(?!(?:de|du|des|que)(?![$LETTRES_LATINES])|d'|d’|qu'|qu’)[bcçdfgjklmnpqrstvwxzBCÇDFGJKLMNPQRSTVWXZ][$LETTRES_LATINES])""")
    // « en plus » / « de plus » : ce « plus » n'est jamais converti.
    private val PLUS_GARDE = Regex("""(?i)(?<![$LETTRES_LATINES])(en|de)\s+plus(?![$LETTRES_LATINES])""")

    /** Prononce un texte français pour le moteur TTS. */
    fun francais(texte: String): String {
        // Squares are spoken first, so the plus rules see the spoken words; for example, "e4" uses
        // LETTRES_PARLEES[4] and CHIFFRES_PARLES[3].
        var t = CASE.replace(texte) { m -> "${Notation.LETTRES_PARLEES[m.groupValues[1][0] - 'a']} ${Notation.CHIFFRES_PARLES[m.groupValues[2][0] - '1']}" }
        // Les « plus » protégés (en plus / de plus) ne sont jamais convertis.
        val gardes = PLUS_GARDE.findAll(t).map { it.range.last - 3 }.toSet()   // index du « plus » protégé
        // A match is kept unchanged when its start equals a guarded "p" index; both come from the
        // same t, so this must run after the guard scan.
        t = PLUS.replace(t) { m -> if (m.range.first in gardes) m.value else "${m.groupValues[1]}lu" }
        return t
    }

    fun pourVoix(texte: String): String = if (Langue.actuelle == Langue.EN) texte else francais(texte)
}
