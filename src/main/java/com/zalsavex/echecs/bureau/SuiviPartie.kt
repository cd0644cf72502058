package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.Etat
import com.zalsavex.echecs.Partie
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.tr

/** Suivi d'une partie en ligne côté bureau : rejoue la liste de coups UCI envoyée par le serveur
 *  et construit les positions pour l'échiquier. */
class SuiviPartie(partieServeur: PartieEnLigne, val moi: String) {
    var partieServeur = partieServeur
    /**
     * Rebuilt from the server's UCI list. Replay stops at the first entry that is not a legal
     * move, so later entries are dropped.
     */
    var partie: Partie = rejouer(partieServeur.coups)
        private set
    val positions = ArrayList<Position>()

    init {
        // Must run after `partie` is assigned. Initializers run in declaration order, and this
        // block follows them.
        recalculerPositions()
    }

    /** true = j'incarne les blancs, false = les noirs, null = spectateur. */
    val monCamp: Boolean? get() = when {
        // Names are compared without regard to case.
        partieServeur.blancs.equals(moi, true) -> true
        partieServeur.noirs.equals(moi, true) -> false
        else -> null
    }
    val spectateur get() = monCamp == null
    /**
     * A spectator (monCamp null) gets the black player as the opponent.
     */
    val adversaire get() = if (monCamp == false) partieServeur.blancs else partieServeur.noirs
    val eloAdversaire get() = if (monCamp == false) partieServeur.eloBlancs else partieServeur.eloNoirs

    private fun recalculerPositions() {
        positions.clear()
        var p = Position.depart()
        // positions[i] is the position before historique[i], so the list is as long as the history
        // and leaves out the current position.
        for (c in partie.historique) { positions.add(p); p = p.jouer(c) }
    }

    /** C'est au joueur local de jouer (et la partie n'est pas terminée). */
    val aMoi get() = partieServeur.enCours && monCamp != null &&
        partie.position.traitAuxBlancs == monCamp

    /** Valide un coup joué sur le plateau et renvoie les données à envoyer au serveur (n = indice du
     *  nouveau coup dans la liste serveur). @throws ErreurEnLigne si ce n'est pas au joueur local de
     *  jouer ou si le coup n'est pas légal dans la position courante. */
    fun preparer(c: Coup): Map<String, Any?> {
        if (!aMoi) throw ErreurEnLigne(tr("Ce n'est pas à vous de jouer.", "It is not your turn."))
        if (c !in partie.position.coupsLegaux()) throw ErreurEnLigne(tr("Ce coup n'est pas possible.", "This move is not possible."))
        // Plays on a fresh replay, so `partie` stays unchanged until the server sends back the new
        // list.
        val essai = rejouer(partieServeur.coups)
        essai.jouer(c)
        // "n" is the index the new move will have, for example 12 when the server already holds 12
        // moves. monCamp == true means white is the side making this move.
        return mapOf("n" to partieServeur.coups.size, "coup" to c.toString(), "fin" to fin(essai, monCamp == true))
    }

    /** Adopte la nouvelle version serveur et renvoie les coups joués depuis la précédente
     *  (position d'avant, coup). */
    fun appliquer(p: PartieEnLigne): List<Pair<Position, Coup>> {
        val anciens = partieServeur.coups
        partieServeur = p
        val nouveaux = ArrayList<Pair<Position, Coup>>()
        // If the new list extends the old one, only the added moves are played and returned. Any
        // other change, such as a shorter or different list, triggers a full replay and returns an
        // empty list.
        if (p.coups.size >= anciens.size && p.coups.subList(0, anciens.size) == anciens) {
            for (u in p.coups.drop(anciens.size)) {
                val pos = partie.position
                // An unrecognised move ends the loop, and the moves after it are ignored.
                val c = depuisUci(pos, u) ?: break
                partie.jouer(c)
                nouveaux.add(pos to c)
            }
        } else {
            partie = rejouer(p.coups)
        }
        recalculerPositions()
        return nouveaux
    }

    companion object {
        fun depuisUci(pos: Position, u: String): Coup? =
            pos.coupsLegaux().firstOrNull { it.toString() == u.lowercase() }

        fun rejouer(coups: List<String>): Partie {
            val p = Partie()
            for (u in coups) {
                val c = depuisUci(p.position, u) ?: break
                p.jouer(c)
            }
            return p
        }

        /** Résultat terminal éventuel d'une position ({resultat, raison}) ; null si la partie continue. */
        fun fin(p: Partie, blancsJouent: Boolean): Map<String, String>? = when (p.etat()) {
            Etat.EN_COURS -> null
            // blancsJouent names the side that just moved, so a mate goes to that side.
            Etat.MAT -> mapOf("resultat" to (if (blancsJouent) "1-0" else "0-1"), "raison" to "mat")
            Etat.PAT -> mapOf("resultat" to "1/2-1/2", "raison" to "pat")
            Etat.NULLE_REPETITION -> mapOf("resultat" to "1/2-1/2", "raison" to "repetition")
            Etat.NULLE_50_COUPS -> mapOf("resultat" to "1/2-1/2", "raison" to "50coups")
            Etat.NULLE_MATERIEL -> mapOf("resultat" to "1/2-1/2", "raison" to "materiel")
        }

        /** Nom lisible d'une raison de fin. */
        fun nomRaison(r: String?): String = when (r) {
            "mat" -> tr("échec et mat", "checkmate")
            "pat" -> tr("pat", "stalemate")
            "temps" -> tr("temps écoulé", "time out")
            "abandon" -> tr("abandon", "resignation")
            "accord" -> tr("nulle par accord", "draw by agreement")
            "repetition" -> tr("répétition de la position", "repetition")
            "50coups" -> tr("règle des 50 coups", "50-move rule")
            "materiel" -> tr("matériel insuffisant", "insufficient material")
            "annulee" -> tr("partie annulée (trop tôt pour compter)", "game cancelled (too early to count)")
            else -> r.orEmpty()
        }
    }
}
