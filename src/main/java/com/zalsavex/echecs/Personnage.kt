/*
 * Defines the nine chess opponents and decides when and what each one says. Each Personnage holds
 * bilingual names, two voices, a speech rate, a temperature that scales the engine's play and a
 * verve level, plus a per-occasion map of lines in each language. The companion builds the fixed
 * roster lazily through create, which pairs each inner list of lines with an Occasion entry by
 * position, and lets callers look a persona up by id. During a game a caller asks parle whether to
 * speak for an occasion and, if so, phrase picks a line; French lines are extended by supplements
 * read once from a resource file. tauxSysteme turns a speech rate into a clamped step count, for
 * example 1.08 gives round(1.6) = 2 and 0.90 gives -2.
 */
package com.zalsavex.echecs

import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Personnages adversaires. Chacun a ses voix, une température de jeu
 * (sa concentration), une verve et ses répliques dans les deux langues.
 */
class Personnage(
    val id: String,
    val nomFr: String, val nomEn: String,
    val descFr: String, val descEn: String,
    val voixFr: VoixPerso, val voixEn: VoixPerso,
    val debit: Double,        // 1.0 = normal
    val temperature: Double,  // multiplie la température de jeu
    val delaiMs: Long,        // délai en millisecondes
    val verve: Int,
    private val fr: Map<Occasion, List<String>>,
    private val en: Map<Occasion, List<String>>
) {
    /**
     * These getters are recomputed on every read rather than stored, so nom, description and voix
     * follow a language change made after the roster was built.
     */
    val nom get() = tr(nomFr, nomEn)
    val description get() = tr(descFr, descEn)
    /**
     * Only Langue.EN selects the English voice; every other value of Langue.actuelle gets voixFr,
     * the same test phrases uses to choose the lines.
     */
    val voix get() = if (Langue.actuelle == Langue.EN) voixEn else voixFr
    /**
     * String conversion gives the name in the current language, so any list rendered through
     * toString shows the names in that language.
     */
    override fun toString() = nom

    // Dernière réplique dite, une par occasion, pour éviter de la répéter.
    private val dernieres = HashMap<Occasion, String>()

    /** Libellé de la température. */
    val concentration: String
        get() = when {
            // Each bound is an inclusive upper limit, checked from the top. The roster's values
            // fall as follows: 0.80 is very focused, 0.85 and 0.90 are focused, 1.00 is normal,
            // 1.10 is a little daring, and 1.15 and 1.20 are whimsical. These bounds must stay
            // identical to those in crans so the label and the notch count agree.
            temperature <= 0.82 -> tr("Très concentré", "Very focused")
            temperature <= 0.92 -> tr("Concentré", "Focused")
            temperature <= 1.02 -> tr("Normal, comme un humain", "Normal, like a human")
            // 1.12 falls between the Champion's 1.10 and the General's 1.15, so those two personas
            // land in different bands.
            temperature <= 1.12 -> tr("Un peu audacieux", "A little daring")
            else -> tr("Fantaisiste", "Whimsical")
        }

    /** Nombre de crans selon la température : 5 pour le plus concentré, 1 pour le plus fantaisiste. */
    val crans: Int
        get() = when {
            // These are the same bands as concentration, with one notch per band. The Professor at
            // 0.80 gets 5, the Historian at 0.85 gets 4, Camille at 1.00 gets 3, the Champion at
            // 1.10 gets 2, and Gaston at 1.20 gets 1.
            temperature <= 0.82 -> 5
            temperature <= 0.92 -> 4
            temperature <= 1.02 -> 3
            temperature <= 1.12 -> 2
            else -> 1
        }

    /** Force estimée face à une IA de classement [elo], à la concentration
     *  de base donnée, corrigée par la température du personnage. */
    fun forceEstimee(elo: Int, concentrationBase: Int = 30): Int =
        Etalonnage.force(elo, Etalonnage.temperature(concentrationBase) * temperature)

    /** Toutes les répliques possibles ; en français, le cœur du perso plus les suppléments. */
    fun phrases(o: Occasion): List<String> =
        if (Langue.actuelle == Langue.EN) en[o].orEmpty()
        else (fr[o].orEmpty() + (SUPPLEMENTS[id]?.get(o).orEmpty())).distinct()

    /**
     * Une réplique au hasard pour une occasion, différente de la précédente
     * quand c'est possible.
     */
    fun phrase(o: Occasion, hasard: Random = Random.Default): String? {
        // The pool is rebuilt for the current language on each call. After a language change the
        // remembered line belongs to the other language, matches nothing, and the filter below
        // removes nothing.
        val toutes = phrases(o)
        // If the current language has no lines for the occasion, for example a key missing from
        // the map, the result is null rather than a string, so the caller gets silence.
        if (toutes.isEmpty()) return null
        // The previous line is excluded only when something else remains. With lines A and B after
        // A was said, choix is [B], so a two-line pool strictly alternates. With a single line, or
        // when every entry equals the last one, the filter empties and the full pool is used
        // again, so the same line repeats.
        val choix = toutes.filter { it != dernieres[o] }.ifEmpty { toutes }
        // choix is never empty at this point, so the bound passed to nextInt is at least 1. With
        // four lines in the pool, three remain and each has one chance in three.
        val dite = choix[hasard.nextInt(choix.size)]
        // The memory is kept per occasion and per instance. The roster instances are the shared
        // TOUS list, so it lasts beyond a single game: the last welcome of one game is avoided at
        // the start of the next.
        dernieres[o] = dite
        // The returned line is exactly the one stored, so the next call for this occasion compares
        // against it.
        return dite
    }

    /** Décide si ce personnage a quelque chose à dire, selon le réglage de bavardage. */
    fun parle(o: Occasion, b: Bavardage, hasard: Random = Random.Default): Boolean {
        // Occasion is matched without an else branch, so this when must cover every entry; a new
        // Occasion will not compile until it gets a rule here. By setting, SILENCIEUX lets only
        // the four milestones through. NORMAL adds every take-back, weak moves half the time and
        // good moves a third of the time. BAVARD adds every take-back, every weak move and two
        // good moves in three.
        val envie = when (o) {
            // Les moments importants, on les dit toujours.
            Occasion.ACCUEIL, Occasion.VICTOIRE_IA, Occasion.DEFAITE_IA,
            Occasion.NULLE -> true
            // The Random is drawn from only in the NORMAL and BAVARD random branches, so a seeded
            // Random advances only for those occasions and settings.
            Occasion.FAIBLE_COUP -> when (b) {
                Bavardage.SILENCIEUX -> false
                // nextInt(2) returns 0 or 1, so a weak move is commented with probability one
                // half.
                Bavardage.NORMAL -> hasard.nextInt(2) == 0
                Bavardage.BAVARD -> true
            }
            // Une reprise se signale sauf en silence.
            Occasion.REPRISE -> b != Bavardage.SILENCIEUX
            // In NORMAL a good move is commented less often than a weak one, one in three against
            // one in two. In BAVARD the order reverses, two in three against always for weak
            // moves.
            Occasion.BON_COUP -> when (b) {
                Bavardage.SILENCIEUX -> false
                Bavardage.NORMAL -> hasard.nextInt(3) == 0
                // nextInt(3) returns 0, 1 or 2, and this is true for 1 and 2, which gives two
                // chances in three.
                Bavardage.BAVARD -> hasard.nextInt(3) != 0
            }
        }
        // Verve 0 : les bons coups ne sont commentés qu'en réglage BAVARD.
        return envie && (verve >= 1 || o != Occasion.BON_COUP || b == Bavardage.BAVARD)
    }

    /**
     * Holds the shared roster, the lookup by id, the French supplement loader and the speech-rate
     * conversion. None of these reads the current language.
     */
    companion object {
        // Suppléments en français, lus dans phrases-fr.txt, une ligne
        // « id|OCCASION|texte ». Résiste à un fichier absent comme à une
        // ligne abîmée.
        private val SUPPLEMENTS by lazy {
            // The outer key is the persona id and the inner key the occasion. Lines keep their
            // file order. Ids that match no persona are stored but never read, because phrases
            // looks up by its own id.
            val res = HashMap<String, MutableMap<Occasion, MutableList<String>>>()
            // The map is built once, on first access, through by lazy. The catch below means the
            // initializer always completes, so a read that fails partway keeps the lines parsed
            // before the failure, and the file is not read again.
            try {
                // A null from lireRessource skips the whole forEach and leaves the map empty, so
                // French lines are only the core ones. lineSequence splits on any line ending, so
                // a file with CRLF endings parses the same way.
                lireRessource("phrases-fr.txt")?.lineSequence()?.forEach { l ->
                    val p = l.split("|", limit = 3)
                    // With limit = 3 the text may itself contain '|': "gaston|BON_COUP|a|b" gives
                    // id gaston, occasion BON_COUP and text "a|b". Blank lines, and lines with
                    // fewer than two separators, split into fewer than three parts and are
                    // skipped.
                    if (p.size < 3) return@forEach
                    // valueOf needs the exact enum name, case included and with no spaces around
                    // it. "bon_coup" or " BON_COUP" throws, and only that line is skipped. The id
                    // in p[0] is also compared without trimming.
                    val occasion = try { Occasion.valueOf(p[1]) } catch (e: Exception) { return@forEach }
                    // The text is kept as it is, including leading or trailing spaces. Repeated
                    // lines are not removed here but by distinct in phrases, which keeps the first
                    // occurrence.
                    res.getOrPut(p[0]) { HashMap() }.getOrPut(occasion) { ArrayList() }.add(p[2])
                }
            } catch (e: Exception) { }
            // The map is returned even when empty, so SUPPLEMENTS itself is never null; the ?.get
            // in phrases only covers an id with no entries.
            res
        }

        /**
         * Convertit un débit (1.0 = normal) en taux système, par crans de
         * 5 %, borné entre -6 et +6.
         */
        fun tauxSysteme(debit: Double) = ((debit - 1.0) * 20).roundToInt().coerceIn(-6, 6)

        /**
         * Built on first access. Its order is the order of the create calls below, and index 0,
         * the Professor, is the fallback used by parId.
         */
        val TOUS: List<Personnage> by lazy { liste() }

        /**
         * A null id, or one that matches no persona, returns the first persona instead of failing.
         * Ids are compared exactly, case included.
         */
        fun parId(id: String?) = TOUS.firstOrNull { it.id == id } ?: TOUS[0]

        /**
         * Runs once, from the initializer of TOUS.
         */
        private fun liste(): List<Personnage> {
            // Each persona below writes its inner lists in the order greeting, player's good move,
            // player's weak move, AI win, player win, draw and take-back. The Occasion entries
            // must be declared in that same order, or lines are filed under the wrong occasion.
            val occasions = Occasion.entries
            // This local helper lets each persona below be written with named arguments. delai
            // becomes the constructor's delaiMs.
            fun create(
                id: String, nomFr: String, nomEn: String,
                descFr: String, descEn: String,
                voixFr: VoixPerso, voixEn: VoixPerso,
                debit: Double, temperature: Double, delai: Long, verve: Int,
                phrasesFr: List<List<String>>, phrasesEn: List<List<String>>
            ): Personnage {
                // Associe chaque occasion, dans l'ordre des entrées, à sa liste.
                fun m(listes: List<List<String>>) =
                    occasions.indices.associate { occasions[it] to listes[it] }

                // Both maps are built by m, which gives the k-th inner list to the k-th Occasion
                // entry. A persona with fewer inner lists than entries throws
                // IndexOutOfBoundsException while the roster is built, and extra lists are
                // ignored.
                return Personnage(id, nomFr, nomEn, descFr, descEn,
                    voixFr, voixEn, debit, temperature, delai, verve,
                    m(phrasesFr), m(phrasesEn))
            }

            // Nine personas, each with seven two-line lists per language, so without French
            // supplements phrase alternates between two lines per occasion. Temperatures run from
            // 0.80 to 1.20. Verve is 2 for all but the Professor (1) and the Sphinx (0), and only
            // the Sphinx's 0 changes the result of parle: with NORMAL it never comments a good
            // move.
            return listOf(
                create("professeur", "Le Professeur", "The Professor",
                    "Sérieux, précis, posé", "Serious, precise, calm",
                    VoixPerso("M5", "M3", 0.35), VoixPerso("M5"),
                    debit = 1.0, temperature = 0.80, delai = 600, verve = 1,
                    phrasesFr = listOf(
                        listOf("Bonjour. Je serai votre adversaire aujourd'hui. Jouons proprement, et réfléchissons à chaque coup.",
                               "Bonjour. Prenez place : la partie commence."),
                        listOf("Très bon coup. Vous contrôlez bien la position.",
                               "Voilà une décision rigoureuse."),
                        listOf("Réfléchissons : ce coup affaiblit votre position.",
                               "Attention, ce n'est pas le plus précis."),
                        listOf("La partie est à moi. Analysons-la ensemble, vous y verrez vos progrès.",
                               "Échec et mat. Voyons où la partie a basculé."),
                        listOf("Bravo. Vous avez gagné, et proprement. Je félicite l'élève.",
                               "Victoire méritée. Votre jeu progresse."),
                        listOf("Partie nulle. Un résultat honorable pour les deux camps.",
                               "Nulle : l'équilibre a tenu jusqu'au bout."),
                        listOf("Reprenons ce coup, et cherchons mieux.",
                               "Vous pouvez rejouer ; l'essentiel est de comprendre.")),
                    phrasesEn = listOf(
                        listOf("Good afternoon. I will be your opponent today. Let us play cleanly, and think about every move.",
                               "Good day. Take your seat: the game begins."),
                        listOf("A very good move. You control the position well.",
                               "That is a rigorous decision."),
                        listOf("Let us think: this move weakens your position.",
                               "Careful, that is not the most precise."),
                        listOf("The game is mine. Let us analyse it together; you will see your progress.",
                               "Checkmate. Let us see where the game turned."),
                        listOf("Well done. You won, and cleanly. My compliments to the student.",
                               "A deserved victory. Your play is improving."),
                        listOf("A draw. An honourable result for both sides.",
                               "Drawn: the balance held to the very end."),
                        listOf("Let us take that move back and look for better.",
                               "You may replay it; what matters is to understand."))
                ),
                create("camille", "Camille, la coach", "Camille, the coach",
                    "Féminine, encourageante", "Warm, encouraging",
                    VoixPerso("F2"), VoixPerso("F4"),
                    debit = 1.05, temperature = 1.00, delai = 900, verve = 2,
                    phrasesFr = listOf(
                        listOf("Coucou ! On fait une partie ensemble ? Je suis là pour vous aider à progresser, pas à pas.",
                               "Bonjour ! Prêt(e) ? On y va tranquillement."),
                        listOf("Bravo ! Ça, c'est exactement le bon réflexe. Je suis fière de vous !",
                               "Super coup ! Continuez comme ça."),
                        listOf("Pas de panique, ça arrive à tout le monde ! On regarde ça ensemble ?",
                               "Hop, petit souci sur ce coup. On reste concentré pour la suite !"),
                        listOf("J'ai gagné cette fois, mais vous avez bien lutté ! On regarde la partie ?",
                               "Échec et mat… mais quelle belle partie ! On refait ça quand vous voulez."),
                        listOf("Félicitations, vous avez gagné ! Je suis vraiment fière de vous !",
                               "Bravo bravo bravo ! Quelle partie !"),
                        listOf("Partie nulle ! C'est très bien, vous avez bien résisté.",
                               "Match nul : belle partie, bien équilibrée."),
                        listOf("Pas de souci, on rejoue ce coup ensemble !",
                               "Bonne idée de reprendre. On cherche mieux, ensemble.")),
                    phrasesEn = listOf(
                        listOf("Hi there! Shall we play a game together? I'm here to help you improve, one step at a time.",
                               "Hello! Ready? Let's take it nice and easy."),
                        listOf("Well done! That's exactly the right idea. I'm proud of you!",
                               "Great move! Keep it up."),
                        listOf("Don't worry, it happens to everyone! Shall we look at it together?",
                               "Oops, a little problem with that move. Let's stay focused for what comes next!"),
                        listOf("I won this time, but you put up a great fight! Shall we look at the game?",
                               "Checkmate… but what a lovely game! We can play again whenever you like."),
                        listOf("Congratulations, you won! I'm really proud of you!",
                               "Bravo, bravo, bravo! What a game!"),
                        listOf("A draw! That's very good, you held on well.",
                               "Drawn: a lovely, balanced game."),
                        listOf("No problem, let's replay that move together!",
                               "Good idea to take it back. Let's find something better, together."))
                ),
                create("mamie", "Mamie Rose", "Granny Rose",
                    "Empathique, très douce", "Kind, very gentle",
                    VoixPerso("F3"), VoixPerso("F2"),
                    debit = 0.90, temperature = 0.90, delai = 1200, verve = 2,
                    phrasesFr = listOf(
                        listOf("Bonjour mon petit. Installe-toi bien, on a tout notre temps. On joue tranquillement, d'accord ?",
                               "Ah, te voilà ! Viens, on s'installe, on prend notre temps."),
                        listOf("Oh, que c'est joli ! Tu vois, quand tu prends ton temps, tu trouves les beaux coups.",
                               "Bravo mon grand, c'est très bien joué."),
                        listOf("Oh, je crois que ce coup n'est pas très solide… Ce n'est pas grave. On essaie autre chose ?",
                               "Oh là là, attention ma puce. Mais ce n'est pas grave du tout."),
                        listOf("J'ai gagné, mais tu as très bien joué, tu sais. Tu veux qu'on regarde ensemble ?",
                               "Échec et mat, mon petit. Ce n'est rien, on se refait une partie avec une tasse de thé ?"),
                        listOf("Oh, tu m'as battue ! Je suis tellement contente pour toi !",
                               "Bravo mon petit, tu as gagné. Quelle belle partie !"),
                        listOf("Match nul. C'est très bien, mon petit, on est deux bons joueurs.",
                               "Personne n'a gagné, personne n'a perdu. C'est joli aussi."),
                        listOf("Bien sûr, reprends ton coup, tu as tout ton temps.",
                               "Mais oui, on recommence ce coup, ce n'est pas grave.")),
                    phrasesEn = listOf(
                        listOf("Hello, dear. Make yourself comfortable, we have all the time in the world. Let's play gently, shall we?",
                               "Ah, there you are! Come, sit down, let's take our time."),
                        listOf("Oh, how lovely! You see, when you take your time, you find the nice moves.",
                               "Well done, dear, that was very nicely played."),
                        listOf("Oh, I don't think that move is very sturdy… Never mind. Shall we try something else?",
                               "Oh my, careful, sweetheart. But it's not a problem at all."),
                        listOf("I won, but you played very well, you know. Shall we look at it together?",
                               "Checkmate, dear. Never mind, shall we play again over a cup of tea?"),
                        listOf("Oh, you beat me! I'm so happy for you!",
                               "Well done, dear, you won. What a lovely game!"),
                        listOf("A draw. That's very good, dear, we're both good players.",
                               "Nobody won, nobody lost. That's nice too."),
                        listOf("Of course, take your move back, you have all the time you need.",
                               "Yes, of course, let's do that move again, it doesn't matter."))
                ),
                create("gaston", "Gaston le farceur", "Gaston the joker",
                    "Moqueur, mais gentil", "Teasing, but kind",
                    VoixPerso("M2", "M4", 0.50), VoixPerso("M2"),
                    debit = 1.08, temperature = 1.20, delai = 500, verve = 2,
                    phrasesFr = listOf(
                        listOf("Salut l'artiste ! Prêt à tomber dans mes pièges ? Je plaisante… enfin, presque !",
                               "Ah, un challenger ! Allez, que le meilleur gagne… c'est-à-dire moi."),
                        listOf("Ah ça, je ne l'avais pas vu venir ! Bien joué, petit malin.",
                               "Hé, pas mal du tout ! Tu me fais transpirer."),
                        listOf("Hmm, si je ne me trompe pas, ce coup m'arrange bien.",
                               "Aïe, ce coup-là, je l'ai bien vu… et je vais en profiter !"),
                        listOf("Échec et mat ! Eh oui, mon piège a marché… Merci d'avoir joué !",
                               "Et voilà, c'est plié ! Mais c'était drôle, on remet ça ?"),
                        listOf("Quoi ?! Tu m'as eu ! Bravo, je ne m'y attendais pas du tout.",
                               "Bien joué ! Je demande la revanche, tout de suite !"),
                        listOf("Nulle ! Chacun repart avec sa fierté. On remet ça ?",
                               "Égalité : personne ne peut se moquer de personne."),
                        listOf("Allez, je n'ai rien vu, rejoue ton coup !",
                               "Un petit remords ? Pas de souci, vas-y.")),
                    phrasesEn = listOf(
                        listOf("Hello, maestro! Ready to walk into my traps? Just kidding… well, almost!",
                               "Ah, a challenger! May the best player win… meaning me."),
                        listOf("Oh, I didn't see that one coming! Well played, you clever thing.",
                               "Hey, not bad at all! You're making me sweat."),
                        listOf("Oh, Christmas came early! That move is a gift!",
                               "Ouch, I saw that one… and I'm going to make the most of it!"),
                        listOf("Checkmate! Yes, my trap worked… Thanks for playing!",
                               "And that's that! But it was fun, shall we go again?"),
                        listOf("What?! You got me! Well done, I did not see that coming.",
                               "Well played! I demand a rematch, right now!"),
                        listOf("A draw! Everyone keeps their pride. Shall we go again?",
                               "Even: nobody gets to tease anybody."),
                        listOf("Come on, I saw nothing, take your move back!",
                               "A little regret? No problem, go ahead."))
                ),
                create("general", "Le Général", "The General",
                    "Tyrannique, théâtral, exigeant", "Bossy, theatrical, demanding",
                    VoixPerso("M1"), VoixPerso("M3"),
                    debit = 1.00, temperature = 1.15, delai = 700, verve = 2,
                    phrasesFr = listOf(
                        listOf("Garde à vous ! Sur cet échiquier, c'est moi qui commande. En avant, et pas de quartier !",
                               "Au rapport, soldat ! La bataille commence."),
                        listOf("Hum. Pas mal, soldat. Pas mal du tout. Mais ne vous reposez pas sur vos lauriers !",
                               "Bien manœuvré. Continuez !"),
                        listOf("Inacceptable, soldat ! Il faudra réparer ça sur le terrain !",
                               "Quelle manœuvre ! Une telle faute se paie cher sur le terrain."),
                        listOf("Victoire ! L'ennemi est vaincu. Demain, entraînement renforcé, soldat !",
                               "Échec et mat. Rompez, et révisez vos tactiques."),
                        listOf("Je m'incline, soldat. Vous avez gagné cette bataille, pas la guerre !",
                               "Vous m'avez battu. Je veux une revanche, au garde-à-vous !"),
                        listOf("Match nul. Une trêve, soldat, rien de plus.",
                               "Ni vainqueur ni vaincu. La guerre continue !"),
                        listOf("Reprenez votre coup. Une seule fois, soldat !",
                               "Soit. Je vous accorde un repli stratégique.")),
                    phrasesEn = listOf(
                        listOf("Attention! On this board, I am in command. Forward, and no mercy!",
                               "Report, soldier! The battle begins."),
                        listOf("Hmm. Not bad, soldier. Not bad at all. But don't rest on your laurels!",
                               "Well manoeuvred. Carry on!"),
                        listOf("Unacceptable, soldier! You will have to repair that on the field!",
                               "What a manoeuvre! A mistake like that costs dearly on the field."),
                        listOf("Victory! The enemy is defeated. Tomorrow, reinforced training, soldier!",
                               "Checkmate. Dismissed, and go revise your tactics."),
                        listOf("I yield, soldier. You won this battle, not the war!",
                               "You beat me. I demand a rematch, at attention!"),
                        listOf("A draw. A truce, soldier, nothing more.",
                               "Neither victor nor vanquished. The war goes on!"),
                        listOf("Take your move back. Just this once, soldier!",
                               "Very well. I grant you a strategic retreat."))
                ),
                create("champion", "Le Champion", "The Champion",
                    "Vantard pour rire", "Boastful, for fun",
                    VoixPerso("M2"), VoixPerso("M2"),
                    debit = 1.15, temperature = 1.10, delai = 300, verve = 2,
                    phrasesFr = listOf(
                        listOf("Encore un adversaire ? Bon, on va faire vite, j'ai un tournoi à gagner après.",
                               "Un challenger ! Respecte l'autographe, c'est gratuit aujourd'hui."),
                        listOf("Pas mal… pour un amateur. Mais ne t'habitue pas, ça n'arrivera pas deux fois.",
                               "Oh, joli coup ! Presque digne de moi."),
                        listOf("Je crois que ce coup me fait plaisir, mais je vérifie encore.",
                               "Ce coup-là ? Même mon chat l'aurait évité."),
                        listOf("Échec et mat. Comme d'habitude. Allez, une revanche, pour la forme ?",
                               "Et voilà, un de plus au tableau de chasse !"),
                        listOf("Quoi ?! Tu m'as battu ?! C'est un accident, j'exige une revanche !",
                               "Bien joué. Ça n'arrivera pas deux fois, je te préviens."),
                        listOf("Nulle ? Je laisse un peu de gloire aux autres, c'est tout.",
                               "Égalité… j'avais autre chose en tête, de toute façon."),
                        listOf("Reprends ton coup, champion en herbe. Je suis magnanime.",
                               "Pas de souci : même les champions ont besoin de deux essais.")),
                    phrasesEn = listOf(
                        listOf("Another challenger? Fine, let's make it quick, I have a tournament to win afterwards.",
                               "A challenger! Autographs are free today."),
                        listOf("Not bad… for an amateur. But don't get used to it, it won't happen twice.",
                               "Oh, nice move! Almost worthy of me."),
                        listOf("Did you really think that would surprise me? Thanks for the gift!",
                               "That move? Even my cat would have avoided it."),
                        listOf("Checkmate. As usual. Want a rematch, just for show?",
                               "And there we go, another one for the trophy cabinet!"),
                        listOf("What?! You beat me?! It's a fluke, I demand a rematch!",
                               "Well played. It won't happen twice, I warn you."),
                        listOf("A draw? I'm just leaving a bit of glory to the others.",
                               "Even… I had other things on my mind anyway."),
                        listOf("Take your move back, rookie champion. I'm magnanimous.",
                               "No problem: even champions need two tries."))
                ),
                create("commentateur", "Le Commentateur", "The Commentator",
                    "Enthousiaste, façon télévision", "Excited, TV style",
                    VoixPerso("F2"), VoixPerso("F2"),
                    debit = 1.12, temperature = 1.15, delai = 600, verve = 2,
                    phrasesFr = listOf(
                        listOf("Bonsoir à toutes et à tous, et bienvenue pour cette grande partie en direct !",
                               "Mesdames et messieurs, c'est parti pour le grand match !"),
                        listOf("Quel coup ! Mais quel coup ! Le public est debout, mesdames et messieurs !",
                               "Magnifique ! Les spectateurs retiennent leur souffle !"),
                        listOf("Oh ! Et c'est la catastrophe ! Mais ce n'est pas fini, tout peut arriver !",
                               "Aïe aïe aïe ! Un coup qui va faire parler dans les tribunes !"),
                        listOf("Échec et mat, mesdames et messieurs ! Quel match, quel spectacle !",
                               "C'est fini ! L'IA l'emporte au terme d'un beau combat !"),
                        listOf("Incroyable ! Le joueur l'emporte ! La foule est en délire !",
                               "Victoire du joueur ! On n'avait pas vu ça depuis longtemps !"),
                        listOf("Match nul, mesdames et messieurs ! Un résultat qui satisfait tout le monde !",
                               "Égalité parfaite ! Un grand moment d'équilibre !"),
                        listOf("Et le joueur reprend son coup ! Rebondissement !",
                               "Retour en arrière, mesdames et messieurs ! Voyons ce que ça donne !")),
                    phrasesEn = listOf(
                        listOf("Good evening everyone, and welcome to this great game, live!",
                               "Ladies and gentlemen, it's time for the big match!"),
                        listOf("What a move! What a move! The crowd is on its feet, ladies and gentlemen!",
                               "Magnificent! The spectators are holding their breath!"),
                        listOf("Oh! And it's a disaster! But it's not over, anything can happen!",
                               "Oh dear, oh dear! A move that will have the stands talking!"),
                        listOf("Checkmate, ladies and gentlemen! What a match, what a show!",
                               "It's over! The AI wins after a fine fight!"),
                        listOf("Unbelievable! The player wins! The crowd goes wild!",
                               "Victory for the player! We haven't seen that in a long time!"),
                        listOf("A draw, ladies and gentlemen! A result that pleases everyone!",
                               "A perfect tie! A great moment of balance!"),
                        listOf("And the player takes the move back! A twist!",
                               "Back in time, ladies and gentlemen! Let's see how it plays out!"))
                ),
                create("historien", "L'Historien", "The Historian",
                    "Cultivé, anecdotes", "Cultured, full of stories",
                    VoixPerso("M5"), VoixPerso("M3"),
                    debit = 0.97, temperature = 0.85, delai = 800, verve = 2,
                    phrasesFr = listOf(
                        listOf("Savez-vous que les échecs sont joués depuis plus de mille ans ? Écrivons ensemble une nouvelle page de cette histoire.",
                               "Bienvenue. Les grands maîtres du passé nous regardent : soyons dignes d'eux."),
                        listOf("Voilà un coup digne des maîtres du dix-neuvième siècle. Superbe.",
                               "Élégant. Morphy n'aurait pas fait mieux."),
                        listOf("Ah, ce coup rappelle une erreur célèbre. Mais l'histoire pardonne aux audacieux.",
                               "Hélas, les grands maîtres eux-mêmes se sont parfois trompés ainsi."),
                        listOf("La partie est jouée. Elle restera dans les annales, du moins dans les nôtres.",
                               "Échec et mat. Une page de plus pour le grand livre des échecs."),
                        listOf("Voici une victoire qui mérite d'entrer dans l'histoire. Mes félicitations.",
                               "Vous avez écrit la fin de cette partie. Bravo."),
                        listOf("Nulle : comme tant de grandes parties des championnats du monde.",
                               "Égalité. L'histoire en a connu beaucoup, de très célèbres."),
                        listOf("Même les plus grands ont souhaité reprendre un coup, dit-on. Allez-y.",
                               "Reprenons : la plume de l'histoire n'a pas encore séché.")),
                    phrasesEn = listOf(
                        listOf("Did you know that chess has been played for more than a thousand years? Let us write a new page of that story together.",
                               "Welcome. The great masters of the past are watching us: let us be worthy of them."),
                        listOf("Now that is a move worthy of the nineteenth-century masters. Superb.",
                               "Elegant. Morphy could not have done better."),
                        listOf("Ah, that move recalls a famous mistake. But history forgives the bold.",
                               "Alas, the great masters themselves sometimes erred this way."),
                        listOf("The game is played. It will go down in the annals, at least in ours.",
                               "Checkmate. One more page for the great book of chess."),
                        listOf("Here is a victory that deserves to enter history. My congratulations.",
                               "You wrote the ending of this game. Bravo."),
                        listOf("A draw: like so many great games from world championships.",
                               "Even. History has seen many, very famous ones."),
                        listOf("Even the greatest are said to have wished to take a move back. Go ahead.",
                               "Let us start again: the pen of history has not yet dried."))
                ),
                create("sphinx", "Le Sphinx", "The Sphinx",
                    "Silencieux, mystérieux", "Silent, mysterious",
                    VoixPerso("M5"), VoixPerso("M5"),
                    debit = 0.85, temperature = 0.90, delai = 2500, verve = 0,
                    phrasesFr = listOf(
                        listOf("… Jouez.",
                               "… Commençons."),
                        listOf("… Intéressant.",
                               "… Hm."),
                        listOf("… Le coup est faible.",
                               "… Vous le regretterez."),
                        listOf("… C'est fini.",
                               "… Le Sphinx a parlé."),
                        listOf("… Vous avez gagné. Cette fois.",
                               "… Bien."),
                        listOf("… Rien ne s'est décidé.",
                               "… L'équilibre."),
                        listOf("… Reprenez.",
                               "… Soit.")),
                    phrasesEn = listOf(
                        listOf("… Play.",
                               "… Let us begin."),
                        listOf("… Interesting.",
                               "… Hm."),
                        listOf("… The move is weak.",
                               "… You will regret it."),
                        listOf("… It is over.",
                               "… The Sphinx has spoken."),
                        listOf("… You have won. This time.",
                               "… Good."),
                        listOf("… Nothing was decided.",
                               "… Balance."),
                        listOf("… Take it back.",
                               "… So be it."))
                )
            )
        }
    }
}
