/*
 * Holds fixed reference data and small text helpers about chess openings, with no mutable state,
 * so any function can be called at any time and in any order. The FICHES map goes from a French
 * opening name, capitalised as written, to one or more anecdote sentences, and a name that is not
 * a key simply has no entry. The eco function reads only the first character of a code,
 * case-sensitively, so "B90" gives the B family while "b90", "F00" or an empty string give an
 * empty string. The avecArticle function turns a capitalised name into a French phrase with its
 * definite article, such as a FICHES key.
 */
package com.zalsavex.echecs

/**
 * Anecdotes historiques sur les ouvertures, et décodage des codes ECO.
 */
object HistoireOuvertures {

    /** Quelques faits d'histoire connus sur certaines ouvertures (clé = nom français). */
    val FICHES: Map<String, List<String>> = mapOf(
        "Partie espagnole" to listOf(
            "Elle porte le nom de Ruy López de Segura, un prêtre espagnol qui l'a analysée dans son livre de 1561.",
            "C'est l'une des ouvertures les plus jouées au plus haut niveau depuis plus d'un siècle : Karpov, Kasparov et Carlsen l'ont beaucoup pratiquée.",
            "On la surnomme « la torture espagnole », car les blancs y gardent souvent une petite pression très longtemps."
        ),
        "Défense sicilienne" to listOf(
            "On la trouve déjà chez l'Italien Giulio Polerio, à la fin du XVIe siècle.",
            "C'est la réponse à 1.e4 la plus jouée au haut niveau : Fischer et Kasparov en étaient de grands spécialistes.",
            "Sa variante la plus célèbre, la Najdorf, porte le nom de Miguel Najdorf, grand maître argentin d'origine polonaise."
        ),
        "Partie italienne" to listOf(
            "C'est l'une des plus vieilles ouvertures : on la trouve dans le manuscrit de Göttingen, vers 1500, puis chez Gioachino Greco au XVIIe siècle.",
            "Longtemps jugée trop calme, elle est revenue à la mode au plus haut niveau dans les années 2010."
        ),
        "Giuoco piano" to listOf(
            "« Giuoco piano » veut dire « jeu tranquille » en italien.",
            "On la trouve déjà chez Gioachino Greco, au XVIIe siècle."
        ),
        "Gambit dame" to listOf(
            "On le trouve déjà dans le manuscrit de Göttingen, vers 1490.",
            "Ce n'est pas un vrai gambit : les blancs récupèrent presque toujours leur pion.",
            "Il a donné son titre anglais à la série « Le Jeu de la dame », sortie en 2020."
        ),
        "Gambit dame refusé" to listOf(
            "C'est la défense classique par excellence : Capablanca et Alekhine l'ont jouée sans relâche lors de leur match de 1927."
        ),
        "Défense française" to listOf(
            "Elle doit son nom à un match par correspondance entre Londres et Paris, en 1834, gagné par les Parisiens avec cette défense.",
            "Elle est réputée solide mais un peu passive : le fou de c8 a souvent du mal à sortir."
        ),
        "Défense Caro-Kann" to listOf(
            "Elle porte le nom de deux joueurs du XIXe siècle, l'Anglais Horatio Caro et l'Autrichien Marcus Kann, qui l'ont analysée vers 1886.",
            "Capablanca, Karpov et Anand l'ont jouée : elle est réputée très solide."
        ),
        "Défense scandinave" to listOf(
            "C'est l'une des plus anciennes défenses connues : on la trouve déjà dans le livre de Lucena, en 1497.",
            "Anand l'a jouée contre Kasparov au championnat du monde de 1995."
        ),
        "Gambit du roi" to listOf(
            "C'est l'ouverture reine de l'époque romantique, au XIXe siècle, quand on sacrifiait volontiers ses pièces pour attaquer.",
            "Il est très ancien : on le trouve déjà chez Ruy López, au XVIe siècle."
        ),
        "Gambit Evans" to listOf(
            "Il a été inventé par un capitaine de marine gallois, William Evans, vers 1827.",
            "C'était l'une des armes favorites de Morphy et d'Anderssen."
        ),
        "Défense russe" to listOf(
            "Elle porte aussi le nom d'Alexandre Petrov, l'un des premiers grands maîtres russes, au XIXe siècle.",
            "Elle est réputée très solide : les grands maîtres la choisissent souvent quand ils veulent une partie sûre."
        ),
        "Défense Philidor" to listOf(
            "Elle porte le nom de François-André Danican Philidor, joueur et compositeur français, qui l'a présentée dans son livre de 1749.",
            "Philidor disait : « Les pions sont l'âme des échecs. »"
        ),
        "Partie écossaise" to listOf(
            "Elle doit son nom à un match par correspondance entre Édimbourg et Londres, en 1824.",
            "Kasparov l'a remise à la mode dans les années 1990."
        ),
        "Partie anglaise" to listOf(
            "Elle doit son nom à l'Anglais Howard Staunton, qui l'a jouée en 1843 contre le Français Saint-Amant.",
            "Botvinnik, puis Kasparov et Carlsen, l'ont souvent choisie."
        ),
        "Ouverture Réti" to listOf(
            "Richard Réti l'a rendue célèbre dans les années 1920 : avec elle, il a battu Capablanca en 1924, qui n'avait plus perdu depuis huit ans."
        ),
        "Défense est-indienne" to listOf(
            "Bronstein, Fischer et Kasparov l'ont rendue célèbre : les noirs laissent le centre aux blancs pour mieux contre-attaquer ensuite."
        ),
        "Défense nimzo-indienne" to listOf(
            "Elle porte le nom d'Aron Nimzowitsch, qui l'a développée dans les années 1920 ; c'est l'une des défenses les plus respectées contre 1.d4."
        ),
        "Défense Grünfeld" to listOf(
            "Elle porte le nom de l'Autrichien Ernst Grünfeld, qui l'a jouée en 1922.",
            "Bobby Fischer, à 13 ans, l'a utilisée dans la partie qu'on a surnommée « la partie du siècle », en 1956."
        ),
        "Défense slave" to listOf(
            "Elle doit son nom aux nombreux joueurs slaves qui l'ont développée ; Alekhine et Euwe l'ont jouée dans leurs matchs du championnat du monde des années 1930."
        ),
        "Défense hollandaise" to listOf(
            "Elle tire son nom du livre d'Elias Stein, un joueur installé aux Pays-Bas, paru en 1789."
        ),
        "Défense Alekhine" to listOf(
            "Alexandre Alekhine, futur champion du monde, l'a lancée en 1921 : les noirs invitent les pions blancs à avancer pour mieux les attaquer ensuite."
        ),
        "Défense Pirc" to listOf(
            "Elle porte le nom du maître slovène Vasja Pirc, qui l'a étudiée au XXe siècle."
        ),
        "Système de Londres" to listOf(
            "Il doit son nom au tournoi de Londres de 1922. Très à la mode aujourd'hui, Carlsen le joue volontiers."
        ),
        "Ouverture catalane" to listOf(
            "Son nom vient du tournoi de Barcelone de 1929, où Tartakower l'a jouée pour faire honneur aux organisateurs catalans."
        ),
        "Défense Benoni" to listOf(
            "Son nom vient d'un livre d'Aaron Reinganum paru en 1825, « Ben-Oni », ce qui veut dire « fils de ma douleur » en hébreu."
        ),
        "Partie viennoise" to listOf(
            "Elle doit son nom aux joueurs de Vienne qui l'ont étudiée au milieu du XIXe siècle."
        ),
        "Gambit danois" to listOf(
            "Il a été popularisé par des joueurs danois vers 1830 : les blancs sacrifient deux pions pour une attaque fulgurante."
        ),
        "Partie des quatre cavaliers" to listOf(
            "Très jouée au XIXe siècle et au début du XXe, elle est réputée symétrique et solide."
        ),
        "Défense des deux cavaliers" to listOf(
            "On la trouve déjà chez Giulio Polerio, au XVIe siècle ; elle mène souvent à des positions très tactiques."
        ),
        "Ouverture Bird" to listOf(
            "Elle porte le nom de l'Anglais Henry Bird, qui l'a jouée tout au long du XIXe siècle."
        ),
    )

    /** Traduit un code ECO (A-E) en famille d'ouvertures lisible. */
    fun eco(code: String): String = when (code.firstOrNull()) {
        'A' -> "A : ouvertures de flanc et débuts moins classiques (1.c4, 1.Cf3, 1.f4…)"
        'B' -> "B : défenses semi-ouvertes contre 1.e4 (sicilienne, Caro-Kann, Pirc, scandinave…)"
        'C' -> "C : parties ouvertes 1.e4 e5, et la défense française"
        'D' -> "D : parties fermées 1.d4 d5 (gambit dame, slave…) et défense Grünfeld"
        'E' -> "E : défenses indiennes (nimzo-indienne, est-indienne, catalane…)"
        else -> ""
    }

    /** Ajoute le bon article français (le/la/l') devant un nom d'ouverture. */
    fun avecArticle(nom: String): String {
        // Only the first character is lowercased and the rest keeps its case, so "Défense
        // Caro-Kann" becomes "défense Caro-Kann" and the proper names inside are kept. This must
        // run before the checks below, because they compare against lowercase letters and
        // prefixes: left as is, "Ouverture Réti" would start with 'O', miss the vowel set and come
        // out as "le Ouverture Réti". An empty name stays empty.
        val n = nom.replaceFirstChar { it.lowercase() }
        // The branches are tried in order, so elision is decided before gender. None of the four
        // feminine prefixes begins with a letter from the vowel set, so no name can match both of
        // the first two branches. Whatever matches neither falls through to the masculine "le". An
        // empty name fails both tests, because firstOrNull gives null and every startsWith is
        // false, so the result is "le " with nothing after it.
        return when {
            // A name whose first letter is in this set is glued to "l'" without a space, whatever
            // its gender: "Ouverture catalane" gives "l'ouverture catalane". Every name starting
            // with 'h' is elided the same way. Accented vowels other than é, è and ê, and the
            // letter 'y', are not in the set, so such a name goes on to the next branches. The
            // comparison is exact, so it depends on the lowercasing done just above.
            n.firstOrNull()?.let { it in "aeiouéèêh" } == true -> "l'" + n
            // Only these four literal prefixes choose the feminine "la", and the match is on the
            // start of the string, not on a whole word: "Partie écossaise" gives "la partie
            // écossaise", while "Système de Londres" or "Gambit danois" fall through to "le". The
            // prefixes are written with their accent, so an unaccented "Defense ..." would not
            // match here and would get "le".
            n.startsWith("défense") || n.startsWith("partie") || n.startsWith("variante") || n.startsWith("ligne") -> "la " + n
            else -> "le " + n
        }
    }
}
