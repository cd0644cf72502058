package com.zalsavex.echecs

import kotlin.random.Random

/**
 * Entraînement à l'apprentissage d'une ouverture : construit un livre à partir des [LigneOuverture]
 * de l'ouverture (clé de position → coups du livre) et fait jouer à tour de rôle :
 *  - quand c'est à l'utilisateur : il doit jouer un coup du livre (sinon c'est une erreur) ;
 *  - quand c'est au camp adverse : ce dernier joue automatiquement un coup du livre, tiré selon la
 *    probabilité du réseau d'humains à l'[elo] indiqué si [reseau] est fourni, sinon selon le nombre
 *    de lignes qui passent par chaque coup.
 *
 * **Apprentissage** : les erreurs de l'utilisateur ([erreurs], par clé de position) et les positions
 * sues ([sues]) sont rechargées depuis [memoire]. Chaque réponse adverse est pondérée par le nombre
 * d'erreurs encore à apprendre dans la sous-variante qu'elle ouvre ([erreursSous]).
 */
class Entrainement(
    val ouverture: OuvertureEntrainement,
    val joueurBlanc: Boolean = ouverture.campBlancs,
    private val reseau: ReseauHumain? = null,
    /** Force (Elo) de l'adversaire simulé par le réseau. */
    private val elo: Int = 1200,
    /** État d'apprentissage persistant (cf. [memoireTexte]). */
    memoire: String = "",
    private val hasard: Random = Random.Default,
    /** Index de la [LigneOuverture] suivie, ou -1 pour toutes. */
    val ligneChoisie: Int = -1,
) {
    private val depart = Position.depart()
    private val arbre = HashMap<String, MutableMap<String, MutableList<Int>>>()   // clé → coup → lignes

    /** Nombre d'erreurs (coups ratés) par position (clé). */
    private val erreurs = HashMap<String, Int>()

    /** Ensemble des positions où l'utilisateur a joué le bon coup. */
    private val sues = HashSet<String>()

    var position = depart
        private set
    val coups = ArrayList<String>()        // chemin joué depuis le départ
    private val positions = arrayListOf(depart)    // |positions| == coups.size + 1
    private var dejaFaute = false   // a-t-on raté un coup dans la position en cours ?
    var bons = 0
        private set
    var fautes = 0
        private set

    init {
        // Arbre de la/les ligne(s) sélectionnée(s).
        for ((idxLigne, l) in ouverture.lignes.withIndex()) {
            if (ligneChoisie >= 0 && idxLigne != ligneChoisie) continue   // seule la ligne choisie, si elle l'est
            var p = depart
            for (u in l.coups) {
                // A move not legal here ends that line's contribution, and its later moves are
                // dropped.
                val c = p.coupsLegaux().firstOrNull { it.toString() == u } ?: break
                // A linked map keeps the moves in line order, so coupAttendu returns the move of
                // the first line that reaches this position.
                arbre.getOrPut(p.cle()) { linkedMapOf() }.getOrPut(u) { mutableListOf() }.add(idxLigne)
                p = p.jouer(c)
            }
        }
        // État d'apprentissage persistant (ne garder que cette ouverture).
        for (ligne in memoire.lines()) {
            val t = ligne.split("|")
            // Fields are opening id, position key, error count and known flag. Lines for other
            // openings or with fewer than four fields are ignored.
            if (t.size < 4 || t[0] != ouverture.id) continue
            // Error counts that are zero, negative or not numbers are not loaded.
            t[2].toIntOrNull()?.takeIf { it > 0 }?.let { erreurs[t[1]] = it }
            if (t[3] == "1") sues.add(t[1])
        }
    }

    /** C'est à l'utilisateur de jouer ? */
    fun aMoi(): Boolean = position.traitAuxBlancs == joueurBlanc

    /** Coups du livre jouables depuis la position courante. */
    fun coupsDuLivre(): List<Coup> {
        val m = arbre[position.cle()] ?: return emptyList()
        return m.keys.mapNotNull { u -> position.coupsLegaux().firstOrNull { it.toString() == u } }
    }

    /** Ligne terminée (plus aucune suite dans le livre). */
    fun termine(): Boolean = coupsDuLivre().isEmpty()

    /** Nom de la/les ligne(s) encore compatibles avec les coups joués (pour l'afficher), ou le nom de
     *  l'ouverture si aucune ne l'est. */
    fun variante(): String {
        val lignes = ouverture.lignes.withIndex().filter { (idx, l) ->
            if (ligneChoisie >= 0 && idx != ligneChoisie) return@filter false
            l.coups.size >= coups.size && l.coups.subList(0, coups.size) == coups
        }.map { it.value }
        return lignes.joinToString(" / ") { it.nom }.ifEmpty { ouverture.nom }
    }

    /** Idée / plan narratif du DERNIER coup joué (null si rien ou si aucune ligne ne le commente). */
    fun ideeDernierCoup(): String? {
        val i = coups.size - 1
        if (i < 0) return null
        for (l in ouverture.lignes) {
            // The first line sharing this prefix and having an idea for move i wins.
            if (l.coups.size > i && l.coups.subList(0, i + 1) == coups) {
                l.idee(i)?.let { return it }
            }
        }
        return null
    }

    /** Idée / plan narratif d'un COUP CANDIDAT en cette position (sans le jouer) : celle de la première
     *  ligne qui le contient et le commente (sinon null). */
    fun ideeDe(c: Coup): String? {
        val i = coups.size
        val suite = coups + c.toString()
        for (l in ouverture.lignes) {
            if (l.coups.size > i && l.coups.subList(0, i + 1) == suite) {
                l.idee(i)?.let { return it }
            }
        }
        return null
    }

    /**
     * L'utilisateur joue [c] (jouable, à lui de jouer). Coup bon (sur la ligne) → avance ;
     * raté → on reste sur la position et on note l'erreur.
     */
    fun jouerJoueur(c: Coup): ResultatEntrainement {
        val cle = position.cle()
        val livre = coupsDuLivre()
        if (livre.isEmpty()) return ResultatEntrainement.FIN
        return if (c in livre) {
            // A position counts as known only if it was solved on the first try since it was
            // reached.
            if (!dejaFaute) {                          // compte un bon coup SANS faute sur cette position
                bons++; sues.add(cle)
                // Each clean success removes one recorded error, and the entry goes away when the
                // count reaches zero.
                erreurs[cle]?.let { if (it > 1) erreurs[cle] = it - 1 else erreurs.remove(cle) }
            }
            dejaFaute = false
            jouer(c)
            if (termine()) ResultatEntrainement.FIN else ResultatEntrainement.BON
        } else {
            // fautes counts every wrong attempt, but erreurs grows only once per visit to the
            // position.
            fautes++
            if (!dejaFaute) erreurs[cle] = (erreurs[cle] ?: 0) + 1   // une erreur par position
            dejaFaute = true
            // A wrong move cancels the known status, even if it was loaded from memory.
            sues.remove(cle)
            ResultatEntrainement.ERREUR
        }
    }

    /** Premier coup du livre attendu à la position courante. Null si la ligne est terminée. */
    fun coupAttendu(): Coup? = coupsDuLivre().firstOrNull()

    /**
     * Au camp adverse de jouer. S'il n'y a plus de coup du livre, renvoie null et ne joue RIEN.
     * Sinon choisit un coup du livre : par tirage selon les probabilités du réseau si fourni (à défaut
     * ou en cas d'échec, selon le nombre de lignes qui passent par chaque coup).
     *
     * Chaque poids est multiplié par les erreurs à apprendre dans la sous-variante que le coup
     * ouvre ([erreursSous]) : l'adversaire propose de préférence les variantes où l'utilisateur
     * s'est trompé.
     */
    fun jouerAdversaire(): Coup? {
        val livre = coupsDuLivre()
        if (livre.isEmpty()) return null
        // A non-empty book list means this key is present in arbre.
        val m = arbre[position.cle()]!!
        // Any exception from the network falls back to counting lines, the same as when no network
        // is given.
        val probas = try { reseau?.probabilites(position, elo)?.toMap() } catch (_: Exception) { null }
        val poids = livre.map { c ->
            val base = probas
                ?.entries?.firstOrNull { it.key.de == c.de && it.key.vers == c.vers }?.value
                ?.coerceAtLeast(0.02)
                ?: m[c.toString()]!!.size.toDouble()
            // Sous-variantes où l'utilisateur s'est trompé : poids modulé par la richesse en erreurs.
            base * (1.0 + 2.0 * erreursSous(position.jouer(c), 0))
        }
        // Weighted draw over the book moves. The fallback to the last move covers rounding that
        // leaves t slightly above zero. Example: weights [1, 3] and t = 2.5 give 1.5 after the
        // first move and -1.5 after the second, so the second move is chosen.
        var t = hasard.nextDouble() * poids.sum(); var choix = livre.last()
        for ((i, c) in livre.withIndex()) { t -= poids[i]; if (t <= 0) { choix = c; break } }
        jouer(choix)
        return choix
    }

    /** Somme des erreurs à apprendre dans la sous-arborescence issue de `p` (profondeur bornée).
     *  Sert à orienter les réponses adverses vers les défenses après lesquelles l'utilisateur s'est
     *  trompé. */
    private fun erreursSous(p: Position, prof: Int): Int {
        // The depth cap bounds the recursion through the book tree.
        if (prof > 24) return 0
        var n = erreurs[p.cle()] ?: 0
        val m = arbre[p.cle()] ?: return n
        for (u in m.keys) {
            val c = p.coupsLegaux().firstOrNull { it.toString() == u } ?: continue
            n += erreursSous(p.jouer(c), prof + 1)
        }
        return n
    }

    private fun jouer(c: Coup) {
        coups.add(c.toString()); position = position.jouer(c); positions.add(position)
    }

    fun recommencer() {
        // positions goes back to holding only depart, which keeps its size at coups.size + 1.
        position = depart; coups.clear(); positions.clear(); positions.add(depart); dejaFaute = false
        bons = 0; fautes = 0
    }

    // === État d'apprentissage persistant ===

    /** Pourcentage des positions où c'est à l'utilisateur de jouer dont il sait le coup. */
    fun maitrise(): Int {
        val miennes = HashSet<String>()
        for (l in ouverture.lignes) {
            var p = depart
            for (u in l.coups) {
                // The key is recorded before the move is checked, so the user's position where a
                // line stops still counts.
                if (p.traitAuxBlancs == joueurBlanc) miennes.add(p.cle())
                val c = p.coupsLegaux().firstOrNull { it.toString() == u } ?: break
                p = p.jouer(c)
            }
        }
        if (miennes.isEmpty()) return 0
        // Integer division truncates the percentage. Example: 2 known out of 3 gives 66.
        return miennes.count { it in sues } * 100 / miennes.size
    }

    /** État d'apprentissage sérialisé pour cette ouverture ("ouvId|cle|erreurs|su", une ligne par position). */
    fun memoireTexte(): String =
        (erreurs.keys + sues).toSet().joinToString("\n") { cle ->
            "${ouverture.id}|$cle|${erreurs[cle] ?: 0}|${if (cle in sues) 1 else 0}"
        }

    companion object {
        /** Remplace, dans [memoireToutes], les lignes de [id] par [texte] (l'état renvoyé après une étude). */
        fun fusionner(memoireToutes: String, id: String, texte: String): String {
            // Every stored line of this opening is dropped, then replaced by texte.
            val autres = memoireToutes.lines().filter { it.isNotBlank() && !it.startsWith("$id|") }
            return (autres + texte.lines().filter { it.isNotBlank() }).joinToString("\n")
        }

        /** Progression d'une ouverture donnée depuis la mémoire globale. */
        fun maitrise(o: OuvertureEntrainement, memoireToutes: String): Int =
            Entrainement(o, memoire = memoireToutes).maitrise()
    }

    fun cases(): List<Int> = position.cases.toList()
    fun legaux(): List<Coup> = position.coupsLegaux()
    fun uci(): List<String> = ArrayList(coups)
}
