package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.BilanCoup
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.DAME
import com.zalsavex.echecs.Notation
import com.zalsavex.echecs.PION
import com.zalsavex.echecs.Personnage
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.Qualite
import com.zalsavex.echecs.ROI
import kotlin.math.abs

/** Des IA qui se souviennent du joueur d'une partie à l'autre. */
object SouvenirsIA {
    /** Décrit ce que fait un coup de l'IA. */
    fun decrireCoupIA(pos: Position, c: Coup): String {
        val parties = ArrayList<String>()
        val mien = pos.cases[c.de]
        val prise = pos.cases[c.vers]
        // A king moving two squares is read as castling.
        if (abs(mien) == ROI && abs(c.vers - c.de) == 2) parties.add("tu vas roquer pour mettre ton roi à l'abri")
        if (prise != 0) {
            parties.add("tu vas prendre au joueur son ${Notation.nomPiece(abs(prise))}, avec ton ${Notation.nomPiece(abs(mien))}")
        } else if (abs(mien) == PION && c.de % 8 != c.vers % 8) {
            parties.add("tu vas prendre un pion en passant")
        }
        if (c.promotion != 0) {
            // The queen takes a feminine article; the others take "un".
            val nom = if (c.promotion == DAME) "une dame" else "un ${Notation.nomPiece(c.promotion)}"
            parties.add("ton pion va devenir $nom")
        }
        val apres = pos.jouer(c)
        // Check with no legal reply is mate.
        if (apres.enEchec()) {
            parties.add(if (apres.coupsLegaux().isEmpty()) "tu vas lui faire échec et mat" else "tu vas mettre son roi en échec")
        }
        return parties.joinToString(" ; ")
    }

    /** Dit depuis quand date l'instant donné. */
    private fun quand(t: Long): String {
        // Whole days, rounded down. A future timestamp gives a value ≤ 0 and reads "aujourd'hui".
        val jours = ((System.currentTimeMillis() - t) / (24 * 3600 * 1000)).toInt()
        return when {
            jours <= 0 -> "aujourd'hui"
            jours == 1 -> "hier"
            jours < 14 -> "il y a $jours jours"
            else -> "il y a quelques semaines"
        }
    }

    /** Retient le souvenir d'une partie finie contre une IA, pour la prochaine. */
    fun memoriserPartie(p: Personnage, coups: Int, joueurBlanc: Boolean, score: Int, bilans: List<BilanCoup>) {
        // -1 means the AI won, 1 means the player won.
        val quoi: String = when (score) {
            -1 -> "tu as battu le joueur par échec et mat"
            1 -> "le joueur t'a battu par échec et mat"
            else -> "partie nulle"
        }
        var attention = ""
        val gaffe = bilans.any { it.qualite == Qualite.GAFFE }
        val tresbon = bilans.count { it.qualite == Qualite.MEILLEUR }
        // A blunder outranks good play. Praise needs at least 5 best moves.
        if (gaffe) attention = "le joueur avait fait une grosse gaffe"
        else if (tresbon >= 5) attention = "le joueur avait joué plusieurs très bons coups"
        // Five fields joined by "|". An empty last field still splits into 5 parts, which pourIA
        // requires.
        val ligne = listOf(System.currentTimeMillis().toString(), quoi, coups.toString(),
            if (joueurBlanc) "blancs" else "noirs", attention).joinToString("|")
        val anciennes = Memoire.texte("souv.${p.id}").split("\n").filter { it.isNotBlank() }
        // The oldest entries are dropped first.
        val nouvelles = (anciennes + ligne).takeLast(5)  // jusqu'à 5 dernières parties gardées en mémoire
        val cleCompteur = when (score) {
            -1 -> "victoires.${p.id}"
            1 -> "defaites.${p.id}"
            else -> "nulles.${p.id}"
        }
        Memoire.mettreTout(
            mapOf(
                "souv.${p.id}" to nouvelles.joinToString("\n"),
                cleCompteur to (Memoire.int_(cleCompteur, 0) + 1).toString()
            )
        )
    }

    /** Un rappel du bilan contre ce joueur en tout. */
    fun bilanContre(p: Personnage): String {
        val v = Memoire.int_("victoires.${p.id}", 0)
        val d = Memoire.int_("defaites.${p.id}", 0)
        val n = Memoire.int_("nulles.${p.id}", 0)
        // With no games recorded, the caller appends nothing.
        if (v + d + n == 0) return ""
        return " Depuis le début, tu as gagné $v fois et le joueur $d fois" +
            (if (n > 0) ", avec $n nulles" else "") + "."
    }

    /** Le souvenir de la dernière partie et le bilan contre ce joueur, pour le prompt de l'IA. */
    fun pourIA(p: Personnage, accueil: Boolean): String {
        val tout = Memoire.texte("souv.${p.id}").split("\n").filter { it.isNotBlank() }.map { it.split("|") }
            .filter { it.size >= 5 }
        if (tout.isEmpty()) {
            return if (accueil) " C'est votre toute première partie ensemble." else ""
        }
        val s = tout.last()
        // An unreadable date becomes 0 and reads "il y a quelques semaines".
        val date = s[0].toLongOrNull() ?: 0L
        return " Votre dernière partie, c'était ${quand(date)} : ${s[1]}, en ${s[2]} coups" +
            (if (s[4].isNotBlank()) " (${s[4]})" else "") + "." +
            bilanContre(p) +
            " Si tu veux, fais une petite allusion claire à cette partie, sans rien inventer."
    }

}
