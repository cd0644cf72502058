package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.HistoireOuvertures
import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr
import java.time.LocalDate

/** English ordinal: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st… */
internal fun ordinalEn(n: Int) = "$n" + if (n % 100 in 11..13) "th" else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }

// Mémoire et narration des ouvertures : dès qu'une famille d'ouverture est
// reconnue, on l'annonce, on se souvient des fois précédentes (persistance),
// on note les coups habituels et on raconte parfois une petite histoire.
class SuiviOuvertures(
    private val parler: (String) -> Unit,
    private val idPerso: () -> String,
    private val actif: () -> Boolean,
    /** chess.com : (nb de fois, % de réussite) du joueur pour ce code
     *  ECO, ou null. */
    private val chessCom: (String, Boolean) -> Pair<Int, Int>? = { _, _ -> null }
) {
    // familleAnnoncee : mémoire de l'ouverture EN COURS uniquement. Elle est
    // remise à zéro dans nouvellePartie().
    var familleAnnoncee = ""
        private set
    private var varianteAnnoncee = ""
    private var remarquesHabitudes = 0
    /** Famille + index de l'anecdote en attente. */
    var anecdoteEnAttente: Pair<String, Int>? = null

    private fun tv(vous: String, toi: String) = if (vouvoie(idPerso())) vous else toi

    /** Remet l'annonce de l'ouverture à zéro ; les compteurs en mémoire
     *  persistent. */
    fun nouvellePartie() {
        familleAnnoncee = ""
        varianteAnnoncee = ""
        remarquesHabitudes = 0
        anecdoteEnAttente = null
    }

    // The family is the French name before ':', or the whole name when there is no ':'.
    fun famille(o: Ouvertures.Ouverture) = o.fr.substringBefore(":").trim()

    // Nombre de fois où l'on a joué cette famille (mémoire persistante).
    fun fois(famille: String) = Memoire.int_("ouv.compte.$famille", 0)

    private fun dire(t: String) {
        if (actif()) parler(t)
    }

    // Annonce la famille d'ouverture (à partir du 3e demi-coup), puis les
    // variantes plus précises jusqu'au 16e demi-coup.
    fun apresCoup(o: Ouvertures.Ouverture?, demi: Int, joueurBlanc: Boolean) {
        o ?: return
        val nom = o.fr
        val famille = famille(o)
        // Only the first family reached in a game is announced. Later families in the same game
        // are never treated as new.
        if (familleAnnoncee.isEmpty() && demi >= 3) {
            // première annonce d'une nouvelle famille dans la partie
            familleAnnoncee = famille
            varianteAnnoncee = nom
            // This is read before the increment, so deja + 1 is the ordinal spoken. For example,
            // deja = 4 is announced as the 5th time.
            val deja = fois(famille)
            // The total is summed before this family's counter is incremented, so total == 0 only
            // for the very first opening ever recorded. That case gets the neutral phrase.
            val total = Memoire.cles("ouv.compte.").sumOf { Memoire.int_(it, 0) }
            Memoire.mettre("ouv.compte.$famille", deja + 1)
            val lui = if (Langue.actuelle == Langue.EN)
                "the ${o.en.substringBefore(":").trim()}"
            else HistoireOuvertures.avecArticle(famille)
            val phrase = if (total == 0) {
                tr("Nous voilà dans $lui.", "Here we are in $lui.")
            } else when {
                deja == 0 -> listOf(
                    tr("Tiens, $lui ! ", "Well, $lui! ") + tv(
                        tr("C'est la première fois que vous la jouez avec moi : bravo d'essayer.",
                            "It's the first time you play it with me: well done for trying."),
                        tr("C'est la première fois que tu la joues avec moi : bravo d'essayer.",
                            "It's the first time you play it with me: well done for trying.")
                    ),
                    tr("Nous voilà dans $lui. ", "Here we are in $lui. ") + tv(
                        tr("Nouvelle ouverture pour vous, j'aime qu'on ose !",
                            "A new opening for you, I like it when people dare!"),
                        tr("Nouvelle ouverture pour toi, j'aime qu'on ose !",
                            "A new opening for you, I like it when people dare!")
                    )
                ).random()
                deja >= 4 -> tr("Encore $lui, pour la ${deja + 1}e fois. ",
                        "$lui again, for the ${ordinalEn(deja + 1)} time. ") +
                    tv(tr("Vous la connaissez bien ; et si vous essayiez autre chose la prochaine fois ?",
                            "You know it well; why not try something else next time?"),
                        tr("Tu la connais bien ; et si tu essayais autre chose la prochaine fois ?",
                            "You know it well; why not try something else next time?"))
                deja >= 2 -> tr("Revoilà $lui : c'est la ${deja + 1}e fois. ",
                        "$lui again: it's the ${ordinalEn(deja + 1)} time. ") +
                    tv(tr("Vous commencez à la connaître.", "You're getting to know it."),
                        tr("Tu commences à la connaître.", "You're getting to know it."))
                else -> tr("Revoilà $lui, comme la dernière fois.",
                        "$lui again, like last time.")
            }
            // l'annonce ne vient qu'une fois par jour et par famille
            val jour = LocalDate.now().toString()
            // The counter is still incremented above even when the spoken announcement is skipped
            // for the day. chessCom is only queried when something will be said.
            if (Memoire.texte("ouv.jour.$famille") != jour) {
                Memoire.mettre("ouv.jour.$famille", jour)
                val statsChessCom = chessCom(o.eco, joueurBlanc)
                val dit = if (statsChessCom == null) phrase else {
                    val (n, p) = statsChessCom
                    val suite = tv(
                        tr("Sur chess.com, vous l'avez jouée $n fois, avec $p % de réussite.",
                            "On chess.com, you have played it $n times, with $p % success."),
                        tr("Sur chess.com, tu l'as jouée $n fois, avec $p % de réussite.",
                            "On chess.com, you have played it $n times, with $p % success."))
                    // Coaching is added only for a well-sampled weak opening. For example, n = 20
                    // with p = 40 adds it, while n = 10 with p = 40 does not.
                    val coach = if (p < 45 && n >= 15) " " + tr("C'est une bonne occasion de la travailler.",
                        "It's a good opportunity to work on it.") else ""
                    "$phrase $suite$coach"
                }
                dire(dit)
            }
            // This happens one time in three, only outside English, and regardless of whether the
            // daily announcement was spoken.
            if (actif() && Langue.actuelle != Langue.EN && (0..2).random() == 0) {
                prochaineAnecdote(famille)?.let { anecdoteEnAttente = famille to it }
            }
        } else if (familleAnnoncee.isNotEmpty() && nom != varianteAnnoncee &&
            nom.contains(":") && demi <= 16
        ) {
            // la famille se précise en une variante : annoncée deux fois sur trois
            varianteAnnoncee = nom
            val variante = (if (Langue.actuelle == Langue.EN) o.en else nom)
                .substringAfter(":").trim()
            if (variante.isNotEmpty() && (0..2).random() > 0)
                dire(tr("Plus précisément : ${HistoireOuvertures.avecArticle(variante)}.",
                    "More precisely: the $variante."))
        }
    }

    // Mémoire des coups joués depuis une position, jusqu'au 12e coup :
    // renvoie (coup nouveau ?, nombre de fois) et le fait parfois remarquer.
    fun habitude(cleAvant: String, de: Int, vers: Int, demi: Int): Pair<Boolean, Int>? {
        // 24 half-moves covers the first 12 moves. An empty position key is never recorded.
        if (demi > 24 || cleAvant.isEmpty()) return null
        val cle = "hab.$cleAvant"
        // The stored form is "from-to:count" pairs joined by commas. Pieces without ':' are
        // dropped, and unreadable counts become 0.
        val vus = Memoire.texte(cle).split(",").filter { it.contains(":") }
            .associate { it.substringBefore(":") to (it.substringAfter(":").toIntOrNull() ?: 0) }
            .toMutableMap()
        val coup = "$de-$vers"
        // A move already seen gives (false, previous count + 1), which is the count just stored. A
        // new move gives (true, 1), but only if the position has other moves recorded. The first
        // visit to a position gives null, so nothing is remarked.
        val h = vus[coup]?.let { false to it + 1 } ?: if (vus.isNotEmpty()) true to 1 else null
        vus[coup] = (vus[coup] ?: 0) + 1
        Memoire.mettre(cle, vus.entries.joinToString(",") { "${it.key}:${it.value}" })
        // At most two habit remarks are made per game. The counter is reset by nouvellePartie().
        if (h != null && remarquesHabitudes < 2) {
            if (h.first && (0..1).random() == 0) {
                // coup nouveau dans une position connue : compliment, une fois sur deux
                remarquesHabitudes += 1
                dire(listOf(
                    tv(tr("Oh, vous changez vos habitudes ici : bravo d'oser !",
                            "Oh, you're changing your habits here: well done for daring!"),
                        tr("Oh, tu changes tes habitudes ici : bravo d'oser !",
                            "Oh, you're changing your habits here: well done for daring!")),
                    tv(tr("Un coup nouveau pour vous dans cette position. C'est comme ça qu'on progresse.",
                            "A new move for you in this position. That's how you improve."),
                        tr("Un coup nouveau pour toi dans cette position. C'est comme ça qu'on progresse.",
                            "A new move for you in this position. That's how you improve."))
                ).random())
            } else if (!h.first && h.second >= 4 && (0..2).random() == 0) {
                // même coup pour la 4e fois au moins : une fois sur trois
                remarquesHabitudes += 1
                dire(tv(tr("Toujours le même coup ici, ${h.second}e fois. La prochaine fois, osez autre chose !",
                        "Always the same move here, ${ordinalEn(h.second)} time. Next time, dare something else!"),
                    tr("Toujours le même coup ici, ${h.second}e fois. La prochaine fois, ose autre chose !",
                        "Always the same move here, ${ordinalEn(h.second)} time. Next time, dare something else!")))
            }
        }
        return h
    }

    fun fiche(famille: String) = HistoireOuvertures.FICHES[famille] ?: emptyList()

    private fun dites() = Memoire.texte("histoire.dites").split("|").filter { it.isNotEmpty() }.toSet()

    fun prochaineAnecdote(famille: String): Int? {
        val d = dites()
        // Gives the first index of this family's fiche not yet told, or null when all are told or
        // the fiche is empty.
        return fiche(famille).indices.firstOrNull { "$famille#$it" !in d }
    }

    fun raconterAnecdote() {
        val (famille, i) = anecdoteEnAttente ?: return
        anecdoteEnAttente = null
        // The anecdote is marked as told before the lookup, so an index missing from the fiche is
        // still consumed.
        Memoire.mettre("histoire.dites", (dites() + "$famille#$i").joinToString("|"))
        val h = fiche(famille).getOrNull(i) ?: return
        // après « Petite histoire : », la fiche reprend en minuscule
        val s = if (h.isNotEmpty()) h.first().lowercase() + h.substring(1) else h
        dire("Petite histoire : $s")
    }
}
