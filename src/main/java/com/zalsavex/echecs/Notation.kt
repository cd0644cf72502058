package com.zalsavex.echecs

import kotlin.math.abs

/**
 * Traduction des coups, en français ou en anglais selon la langue courante :
 * - la notation algébrique abrégée (SAN) ;
 * - une lecture en langage naturel, destinée à la synthèse vocale.
 *
 * Types de pièces : 1 pion, 2 cavalier, 3 fou, 4 tour, 5 dame, 6 roi.
 */
object Notation {

    /**
     * Type 1 maps to an empty letter: in SAN a pawn move shows only squares, as in "e4" or "exd5".
     */
    private val LETTRES_FR = mapOf(
        1 to "",
        2 to "C",
        3 to "F",
        4 to "T",
        5 to "D",
        6 to "R",
    )

    private val NOMS_FR = mapOf(
        1 to "pion",
        2 to "cavalier",
        3 to "fou",
        4 to "tour",
        5 to "dame",
        6 to "roi",
    )

    private val NOMS_EN = mapOf(
        1 to "pawn",
        2 to "knight",
        3 to "bishop",
        4 to "rook",
        5 to "queen",
        6 to "king",
    )

    /**
     * Definite article with the noun, because the gender differs: "la tour" but "le fou".
     */
    private val ARTICLES = mapOf(
        1 to "le pion",
        2 to "le cavalier",
        3 to "le fou",
        4 to "la tour",
        5 to "la dame",
        6 to "le roi",
    )

    // Lettres écrites selon leur prononciation, pour que la synthèse vocale ne les épelle pas.
    internal val LETTRES_PARLEES = arrayOf("a", "bé", "cé", "dé", "heu", "èf", "gé", "ache")
    internal val CHIFFRES_PARLES = arrayOf("un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit")

    /**
     * Read on every call, so a change of language applies to the next move described.
     */
    private val en: Boolean get() = Langue.actuelle == Langue.EN

    /** Case 27 -> "dé quatre" (ou "d 4" en anglais) */
    fun caseParlee(c: Int): String =
        if (en)
            "${'a' + c % 8} ${c / 8 + 1}" // a 8, e 1
        else
            LETTRES_PARLEES[c % 8] + " " + CHIFFRES_PARLES[c / 8]

    /** Case 27 -> "d4" */
    fun caseEcrite(c: Int): String = "${'a' + c % 8}${c / 8 + 1}"

    private val LETTRES_EN = mapOf(
        1 to "", 2 to "N",
        3 to "B", 4 to "R",
        5 to "Q", 6 to "K",
    )

    /** Lettre de la pièce dans la langue courante. */
    private fun lettre(t: Int): String = (if (en) LETTRES_EN else LETTRES_FR).getValue(t)

    /**
     * A king moving two files can only be castling.
     */
    private fun estRoque(pos: Position, c: Coup): Boolean =
        abs(pos.cases[c.de]) == 6 && abs(c.vers - c.de) == 2

    /**
     * The empty destination and the change of file separate this capture from a plain pawn push
     * onto the en passant square.
     */
    private fun estPriseEnPassant(pos: Position, c: Coup): Boolean =
        abs(pos.cases[c.de]) == 1 && c.vers == pos.priseEnPassant &&
            c.de % 8 != c.vers % 8 && pos.cases[c.vers] == 0

    /**
     * The en passant case is needed because its destination square is empty.
     */
    private fun estCapture(pos: Position, c: Coup): Boolean =
        pos.cases[c.vers] != 0 || estPriseEnPassant(pos, c)

    /** "+" si échec, "#" si mat, "" sinon. */
    private fun suffixe(pos: Position, c: Coup): String {
        val apres = pos.jouer(c)
        return when {
            // With no legal move left, check means mate; without check it is stalemate, which gets
            // no suffix.
            apres.enEchec() && apres.coupsLegaux().isEmpty() -> "#"
            apres.enEchec() -> "+"
            else -> ""
        }
    }

    /**
     * Notation algébrique abrégée, avec suffixe + (échec) ou # (mat).
     * Nécessite la liste des coups légaux d'origine : pour lever une ambiguïté,
     * il faut savoir si une autre pièce du même type peut atteindre la même case.
     */
    fun san(pos: Position, c: Coup, legaux: List<Coup> = pos.coupsLegaux()): String {
        if (estRoque(pos, c))
            return (if (c.vers > c.de) "O-O" else "O-O-O") + suffixe(pos, c)
        val type = abs(pos.cases[c.de])
        val sb = StringBuilder(lettre(type))
        val capture = estCapture(pos, c)
        if (type == 1) {
            // A pawn capture names its starting file, as in "exd5".
            if (capture) sb.append('a' + c.de % 8)
        } else {
            // Autres pièces de même type pouvant atteindre la même case ?
            val autres = legaux.filter {
                // Pawns are excluded, since their capture already carries the starting file.
                it != c && it.vers == c.vers && abs(pos.cases[it.de]) == type
            }
            if (autres.isNotEmpty()) {
                val memeColonne = autres.any { it.de % 8 == c.de % 8 }
                val memeRangee = autres.any { it.de / 8 == c.de / 8 }
                when {
                    // File first, then rank, then the full square. Rooks on a1 and h1 going to d1
                    // give "Rad1"; knights on b1 and b3 going to d2 give "N1d2".
                    !memeColonne -> sb.append('a' + c.de % 8)
                    !memeRangee -> sb.append('1' + c.de / 8)
                    else -> sb.append(nomCase(c.de))
                }
            }
        }
        if (capture) sb.append('x')
        sb.append(nomCase(c.vers))
        if (c.promotion != 0) sb.append('=').append(lettre(c.promotion))
        sb.append(suffixe(pos, c))
        return sb.toString()
    }

    /** Nom de pièce dans la langue courante (« fou » ou « bishop »). */
    fun nomPiece(type: Int): String =
        if (en) NOMS_EN.getValue(type) else NOMS_FR.getValue(type)

    /**
     * Description parlée du coup, dans la langue courante du jeu (français ou
     * anglais) : « Cavalier gé un en èf trois, échec ».
     * @param ecrit écrit les cases (« d4 ») au lieu de les prononcer.
     */
    fun parle(pos: Position, c: Coup, ecrit: Boolean = false): String {
        val caseP = if (ecrit) ::caseEcrite else ::caseParlee
        // The position after the move is used only for the check or mate ending; capture tests
        // read pos from before the move.
        val apres = pos.jouer(c)
        val sb = StringBuilder()
        if (estRoque(pos, c)) {
            sb.append(
                if (c.vers > c.de) tr("Petit roque", "Castles kingside")
                else tr("Grand roque", "Castles queenside"),
            )
        } else {
            sb.append(nomPiece(abs(pos.cases[c.de])).replaceFirstChar { it.uppercase() })
                .append(' ').append(caseP(c.de))
            if (en) {
                when {
                    // Tested before the plain capture, because the en passant destination square
                    // is empty.
                    estPriseEnPassant(pos, c) ->
                        sb.append(" takes the pawn en passant, on ").append(caseP(c.vers))
                    pos.cases[c.vers] != 0 ->
                        sb.append(" takes the ").append(nomPiece(abs(pos.cases[c.vers])))
                            .append(" on ").append(caseP(c.vers))
                    else -> sb.append(" to ").append(caseP(c.vers))
                }
                if (c.promotion != 0) sb.append(", promotes to ").append(nomPiece(c.promotion))
            } else {
                when {
                    estPriseEnPassant(pos, c) ->
                        sb.append(" prend le pion en passant, en ").append(caseP(c.vers))
                    pos.cases[c.vers] != 0 ->
                        sb.append(" prend ").append(ARTICLES.getValue(abs(pos.cases[c.vers])))
                            .append(" en ").append(caseP(c.vers))
                    else -> sb.append(" en ").append(caseP(c.vers))
                }
                if (c.promotion != 0) {
                    sb.append(", promotion en ").append(nomPiece(c.promotion))
                }
            }
        }
        if (apres.enEchec()) {
            sb.append(
                if (apres.coupsLegaux().isEmpty()) tr(", échec et mat", ", checkmate")
                else tr(", échec", ", check"),
            )
        }
        return sb.toString()
    }

    /**
     * Inventaire lisible d'un camp, du roi aux pions : « roi e1. dame d1. tours a1, h1 ».
     * Une phrase par type de pièce présent.
     */
    fun listerPieces(pos: Position, blanc: Boolean, ecrit: Boolean = false): String {
        val caseP = if (ecrit) ::caseEcrite else ::caseParlee
        val ordre = listOf(6, 5, 4, 3, 2, 1)
        // White pieces are stored as positive values, black pieces as negative.
        val s = if (blanc) 1 else -1
        val parts = ordre.mapNotNull { type ->
            val cases = (0..63).filter { pos.cases[it] == s * type }
            if (cases.isEmpty()) null else {
                // Nom au pluriel s'il y a plusieurs pièces, sauf pour le roi.
                val nom = nomPiece(type).let { if (cases.size > 1 && type != 6) "${it}s" else it }
                "$nom ${cases.joinToString(", ") { caseP(it) }}"
            }
        }
        return parts.joinToString(". ")
    }

}
