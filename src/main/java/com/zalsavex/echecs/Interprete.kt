package com.zalsavex.echecs

import kotlin.math.abs

/**
 * Lit un coup tapé ou dicté, en français ou en anglais (« e2 e4 », « Cf3 », « exd5 »,
 * « cavalier bé un cé trois », « knight f3 », « petit roque », « e8=D »…), et le confronte
 * aux coups légaux de la position.
 */
object Interprete {

    private val PIECES = mapOf(
        "pion" to PION, "cavalier" to CAVALIER, "fou" to FOU, "tour" to TOUR, "dame" to DAME, "reine" to DAME,
        "roi" to ROI, "pawn" to PION, "knight" to CAVALIER, "bishop" to FOU, "rook" to TOUR, "queen" to DAME,
        "king" to ROI,
    )

    // Colonnes dites (Notation, grammaire de Voix) ou écrites seules.
    private val COLONNES = Notation.LETTRES_PARLEES.withIndex().associate { sansAccents(it.value) to it.index } +
        mapOf("e" to 4, "effe" to 5, "hache" to 7) + ('a'..'h').associate { "$it" to it - 'a' }

    private val RANGEES = Notation.CHIFFRES_PARLES.withIndex().associate { it.value to it.index } +
        listOf("one", "two", "three", "four", "five", "six", "seven", "eight").withIndex().associate { it.value to it.index } +
        ('1'..'8').associate { "$it" to it - '1' }

    private val PROMOTION = setOf("promotion", "promeut", "promote", "promotes")

    // Mots sans effet : prise, liaisons, échec annoncé.
    private val VIDES = setOf(
        "en", "vers", "sur", "le", "la", "l", "prend", "prends", "x", "et", "echec", "mat",
        "to", "on", "the", "takes", "captures", "check", "checkmate", "mate",
    )

    // 1 petit roque, 2 grand roque, 0 l'un ou l'autre (texte en minuscules, sans tirets).
    private val ROQUES = mapOf(
        "oo" to 1, "00" to 1, "petit roque" to 1, "castle kingside" to 1, "castles kingside" to 1,
        "ooo" to 2, "000" to 2, "grand roque" to 2, "castle queenside" to 2, "castles queenside" to 2,
        "roque" to 0, "castle" to 0, "castles" to 0,
    )

    // Coup écrit d'un bloc : pièce, colonne et/ou rangée de départ, prise, arrivée, promotion
    // (Nbd2, exd5, e2e4, e8Q). Une pièce en minuscule n'est admise que si ce n'est pas une colonne.
    private val COMPACT = Regex("([KQRBNCFTD]|[kqrnt])?([a-h])?([1-8])?[x:]?([a-h][1-8])([KQRBNCFTDkqrbncftd])?")

    private fun lettre(c: Char): Int = when (c.uppercaseChar()) {
        'K' -> ROI
        'Q', 'D' -> DAME
        'N', 'C' -> CAVALIER
        'B', 'F' -> FOU
        'T' -> TOUR
        // R : la tour en anglais, le roi en français.
        else -> if (Langue.actuelle == Langue.EN) TOUR else ROI
    }

    fun lire(texte: String, pos: Position): Saisie {
        val brut = sansAccents(texte).trim().trimEnd('+', '#', '!', '?', '.').trim()
        ROQUES[brut.lowercase().replace("-", "").replace(Regex("\\s+"), " ")]?.let { cote ->
            return choisir(pos.coupsLegaux().filter {
                abs(pos.cases[it.de]) == ROI && abs(it.vers - it.de) == 2 && (cote == 0 || (it.vers > it.de) == (cote == 1))
            }) { tr("Ce roque n'est pas possible.", "You cannot castle that way.") }
        }
        // Éléments lus : 's' case, 'f' colonne, 'r' rangée, 'p' pièce, '=' promotion annoncée.
        val el = ArrayList<Pair<Char, Int>>()
        for (mot in brut.replace(Regex("[-=+#!?]"), "").split(Regex("[\\s,;.']+")).filter { it.isNotEmpty() }) {
            val m = mot.lowercase()
            when (m) {
                in PIECES -> el += 'p' to PIECES.getValue(m)
                in COLONNES -> el += 'f' to COLONNES.getValue(m)
                in RANGEES -> el += 'r' to RANGEES.getValue(m)
                in PROMOTION -> el += '=' to 0
                in VIDES -> {}
                else -> {
                    // Tel quel d'abord (B fou, b colonne), puis en minuscules (« E2E4 »).
                    val (p, f, r, v, pr) = (COMPACT.matchEntire(mot) ?: COMPACT.matchEntire(m) ?: return Saisie.Incompris).destructured
                    if (p.isNotEmpty()) el += 'p' to lettre(p[0])
                    if (f.isNotEmpty()) el += 'f' to f[0] - 'a'
                    if (r.isNotEmpty()) el += 'r' to r[0] - '1'
                    el += 's' to caseDepuisNom(v)
                    // On ne promeut jamais en roi : R y est la tour.
                    if (pr.isNotEmpty()) { el += '=' to 0; el += 'p' to if (pr[0].uppercaseChar() == 'R') TOUR else lettre(pr[0]) }
                }
            }
        }
        var piece = 0; var promo = 0; var col = -1; var rang = -1; var promoDite = false
        val cases = ArrayList<Int>()
        var i = 0
        while (i < el.size) {
            val (k, v) = el[i]
            // Une colonne suivie d'une rangée forme une case (« bé un », « e2 » d'un « e2e4 »).
            if (k == 'f' && el.getOrNull(i + 1)?.first == 'r') { cases += el[i + 1].second * 8 + v; i += 2; continue }
            when (k) {
                's' -> cases += v
                '=' -> promoDite = true
                // Une pièce nommée après une case, ou après « promotion », est la pièce promue.
                'p' -> if (promoDite || cases.isNotEmpty()) promo = v else if (piece == 0) piece = v else return Saisie.Incompris
                // Seule, avant les cases, une colonne ou une rangée précise le départ ; « a » après une case est « à ».
                'f' -> if (cases.isEmpty()) col = v else if (v != 0) return Saisie.Incompris
                'r' -> if (cases.isEmpty()) rang = v else return Saisie.Incompris
            }
            i++
        }
        if (cases.size > 2 || (cases.isEmpty() && promo == 0)) return Saisie.Incompris
        val de = if (cases.size == 2) cases[0] else -1
        val vers = cases.lastOrNull() ?: -1
        fun convient(c: Coup) = (vers < 0 || c.vers == vers) && (de < 0 || c.de == de) &&
            (col < 0 || c.de % 8 == col) && (rang < 0 || c.de / 8 == rang) &&
            (piece == 0 || abs(pos.cases[c.de]) == piece) && (promo == 0 || c.promotion == promo)
        var cand = pos.coupsLegaux().filter(::convient)
        // Sans pièce nommée, le pion passe avant, comme en notation (« e4 », « exd5 »).
        if (piece == 0 && cand.any { abs(pos.cases[it.de]) == PION }) cand = cand.filter { abs(pos.cases[it.de]) == PION }
        return choisir(cand) {
            val p = if (de >= 0) pos.cases[de] else 0
            when {
                de >= 0 && p == 0 -> tr("Il n'y a pas de pièce en ${nomCase(de)}.", "There is no piece on ${nomCase(de)}.")
                de >= 0 && (p > 0) != pos.traitAuxBlancs ->
                    tr("La pièce en ${nomCase(de)} n'est pas à vous.", "The piece on ${nomCase(de)} is not yours.")
                pos.coupsPseudo().any(::convient) ->
                    tr("Ce coup laisserait votre roi en échec.", "That move would leave your king in check.")
                else -> tr("Ce coup n'est pas permis.", "That move is not allowed.")
            }
        }
    }

    private fun choisir(cand: List<Coup>, raison: () -> String): Saisie = when {
        cand.isEmpty() -> Saisie.Illegal(raison())
        cand.size == 1 -> Saisie.Valide(cand[0])
        // Les seules différences sont la pièce promue : elle reste à demander.
        cand.all { it.promotion != 0 && it.de == cand[0].de && it.vers == cand[0].vers } ->
            Saisie.PromotionDemandee(cand[0].de, cand[0].vers)
        else -> Saisie.Ambigu(cand)
    }
}
