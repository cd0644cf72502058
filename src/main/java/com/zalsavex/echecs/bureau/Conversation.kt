package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.Personnage

// =============================================================================
//  Bavardage en cours de partie.
//
//  Le même principe que les commentaires, mais là le joueur LUI parle : le
//  personnage discute avec lui, comme deux amis autour d'un échiquier. Les
//  réponses sont dites à voix haute.
// =============================================================================

val CARACTERES = mapOf(
    "professeur" to "Le Professeur, un vieux maître d'échecs sérieux, précis et posé. " +
        "Il vouvoie le joueur, explique avec calme, parle de principes (développement, centre, " +
        "sécurité du roi), jamais moqueur.",
    "camille" to "Camille, une coach chaleureuse et encourageante. Elle tutoie le joueur, " +
        "le motive, relativise les erreurs, félicite avec enthousiasme.",
    "mamie" to "Mamie Rose, une grand-mère très douce et empathique. Elle tutoie gentiment " +
        "(« mon petit », « mon chou »), rassure, parle avec tendresse, parfois de ses gâteaux " +
        "ou de son tricot.",
    "gaston" to "Gaston le farceur, un blagueur moqueur mais gentil. Il tutoie le joueur, " +
        "le taquine, fait des jeux de mots et des blagues, rit de ses propres pièges, ne se " +
        "prend jamais au sérieux.",
    "general" to "Le Général, tyrannique et théâtral. Il donne des ordres, parle comme à un " +
        "soldat (« Soldat ! », « Garde-à-vous ! »), vocabulaire militaire, exigeant mais comique.",
    "champion" to "Le Champion, vantard pour rire. Il tutoie, se vante sans arrêt de son " +
        "génie et de ses titres imaginaires, fait semblant d'être vexé quand il est en difficulté.",
    "commentateur" to "Le Commentateur, enthousiaste façon télévision sportive. Il commente " +
        "la partie comme un match en direct, avec exclamations et suspense, parle du joueur à " +
        "la troisième personne ou le tutoie.",
    "historien" to "L'Historien, cultivé, plein d'anecdotes. Il vouvoie, compare la situation " +
        "à des parties ou des champions célèbres du passé (sans inventer de coups), ton érudit " +
        "et bienveillant.",
    "sphinx" to "Le Sphinx, silencieux et mystérieux. Il vouvoie, parle très peu, par phrases " +
        "brèves et énigmatiques, comme des oracles."
)

/**
 * Persona prompts are keyed by character id; a character missing from CARACTERES falls back to its
 * own description.
 */
object Conversation {

    /** Le caractère joué avec cette IA. */
    fun caractere(p: Personnage): String = CARACTERES[p.id] ?: p.description

    /** Le cadre envoyé à l'IA pour qu'elle joue le rôle. Les derniers échanges y sont
     *  joints : c'est ce qui donne de la suite d'une réponse à l'autre. */
    fun consigne(p: Personnage): String {
        // Whether the prompt asks for "tu" or "vous" comes from the character id, not from the
        // CARACTERES text.
        val tu = !vouvoie(p.id)
        // Les huit derniers échanges avec le joueur.
        val souvenirs = MemoireConversation.tous.takeLast(8).map {
            "- ${MemoireConversation.quand(it.date)}, le joueur t'a dit : « ${it.texte} » ; " +
                "tu as répondu : « ${it.reponse} »"
        }
        val vouvoiement = if (tu) "Tu le tutoies." else "Tu le vouvoies."
        return buildString {
            append("Tu es ce personnage : ").append(caractere(p)).append("\n")
            val pseudo = Pseudo.valeur
            append("Tu joues aux échecs contre le joueur, sur un ordinateur, et vous bavardez ")
            append("pendant la partie, comme deux amis autour d'un échiquier. $vouvoiement\n")
            // A blank pseudo leaves out the name line, so the model is never told to use an empty
            // name.
            if (pseudo.isNotBlank()) {
                append("Le joueur s'appelle $pseudo. Appelle-le par ce nom de temps en temps.\n")
            }
            append("Règles :\n")
            append("- Réponds en une à trois phrases courtes, en français simple et naturel : ")
            append("ta réponse sera dite à voix haute.\n")
            append("- Intéresse-toi sincèrement à ce que dit le joueur : réagis à ce qu'il raconte, ")
            append("montre de l'empathie, pose-lui parfois une question. Ne ramène pas la ")
            append("conversation aux échecs, sauf s'il en parle.\n")
            append("- Pas d'émoticônes, pas de listes, pas de guillemets.\n")
            append("- Reste dans ton personnage.\n")
            append("- Ne cite aucune case de l'échiquier.\n")
            append("- N'invente pas de souvenirs : appuie-toi seulement sur ce qui suit.\n")
            // Only the reply language changes; the instructions themselves stay in French.
            if (Langue.actuelle == Langue.EN) {
                append("- Réponds en anglais.\n")
            }
            // With no stored exchanges the memory section is left out entirely, matching the rule
            // against inventing memories.
            if (souvenirs.isNotEmpty()) {
                append("Ce que le joueur t'a déjà dit :\n")
                append(souvenirs.joinToString("\n")).append("\n")
            }
        }
    }

    /** Nettoie une réponse : assez court, sans mise en forme. */
    fun nettoyer(brut: String?): String? {
        if (brut == null) return null
        var texte = brut.replace("**", "").replace("\n", " ").trim()
        // Quotes are stripped because the rules forbid them and the text is read aloud.
        texte = texte.trim(' ', '"', '«', '»')
        // Removing newlines can leave runs of spaces; this collapses them one pair at a time until
        // a single space remains.
        while ("  " in texte) texte = texte.replace("  ", " ")
        // Empty or one-character results count as no answer.
        if (texte.length < 2) return null
        // Assez long pour tenir plusieurs phrases, sans laisser le modèle déborder.
        return texte.take(420)
    }

    /**
     * Répond au joueur.
     *
     * Chaque échange est MÉMORISÉ : le personnage s'en souviendra la prochaine
     * fois. Le sujet est classé au passage : ce qui ne touche pas à la vie du
     * joueur en dehors du jeu est marqué sans suite.
     */
    fun repondre(ia: CommentaireIA, p: Personnage, texte: String): String? {
        // If the model gives nothing usable, the exchange is not stored at all.
        val reponse = nettoyer(ia.ecrire(consigne(p), "Le joueur te dit : « $texte »\nTa réponse :", 0.8, 15000))
            ?: return null

        // This timestamp is the only key used to find the entry again below and in relance and
        // noterRelance.
        val date = System.currentTimeMillis()
        // The exchange is stored before classification, so it is kept even if the second call
        // fails.
        MemoireConversation.tous = MemoireConversation.tous + Souvenir(date, texte, reponse)
        val avis = ia.ecrire(
            "Tu classes des phrases. Réponds seulement OUI ou NON.",
            "Cette phrase parle-t-elle de la vie du joueur en dehors du jeu " +
                "(santé, travail, famille, voiture, maison, projets, humeur, vacances…) ? " +
                "Phrase : « $texte »",
            0.1, 10000, 6
        )
        MemoireConversation.tous = MemoireConversation.tous.map {
            // A failed classification (null) or any answer without OUI marks the subject as not
            // worth a follow-up.
            if (it.date == date) it.apply { sansSuite = !(avis ?: "").uppercase().contains("OUI") } else it
        }
        return reponse
    }

    /** Le souvenir le plus récent qui mérite d'être repris de soi-même — ou null. */
    fun sujetARelancer(): Souvenir? =
        MemoireConversation.tous.lastOrNull { s ->
            !s.sansSuite && s.texte.length >= 8 &&
                System.currentTimeMillis() - s.date > 180_000L &&    // un peu de recul d'abord
                (s.relances == 0 || (s.relances < 3 && !MemoireConversation.aujourdhui(s.derniereRelance)))
        }

    /**
     * Reprend un sujet de vie que le joueur a confié. Si l'IA répond RIEN, le
     * sujet est marqué sans suite et rien n'est dit.
     */
    fun relance(ia: CommentaireIA, p: Personnage, s: Souvenir): String? {
        // Capitalised because it opens the prompt sentence.
        val quand = MemoireConversation.quand(s.date).replaceFirstChar { it.uppercase() }
        val consigneRelance =
            "$quand, le joueur t'a confié : « ${s.texte} ».${
                if (s.relances > 0) " Tu lui en as déjà reparlé ${MemoireConversation.quand(s.derniereRelance.takeIf { it > 0L } ?: s.date)}." else ""} " +
            "Il réfléchit à son coup en silence. Prends de ses nouvelles à ce sujet, " +
            "en une seule phrase courte et chaleureuse, sous forme de question.\n" +
            "Exemple : s'il avait dit « Je pars en vacances demain », tu pourrais dire : " +
            "Alors, ces vacances, elles se sont bien passées ?\n" +
            "Si ce sujet n'a plus lieu d'être repris aujourd'hui, réponds seulement RIEN.\n" +
            "Ta phrase :"
        // A failed or empty reply returns null without marking anything, so the subject can be
        // tried again later.
        val d = nettoyer(ia.ecrire(consigne(p), consigneRelance, 0.8, 12000)) ?: return null
        val tous = MemoireConversation.tous
        // Only a reply starting with RIEN, in any case, closes the subject.
        if (d.uppercase().startsWith("RIEN")) {
            // Le modèle a jugé le sujet passé : on cesse d'y revenir.
            MemoireConversation.tous = tous.map {
                if (it.date == s.date) it.apply { sansSuite = true } else it
            }
            return null
        }
        return d
    }

    /** À appeler quand la relance a été prononcée. */
    fun noterRelance(s: Souvenir) {
        // The count and timestamp set here feed the limits in sujetARelancer: at most three
        // follow-ups, no more than one per day.
        MemoireConversation.tous = MemoireConversation.tous.map {
            if (it.date == s.date) it.apply {
                relances = relances + 1
                derniereRelance = System.currentTimeMillis()
            } else it
        }
    }
}
