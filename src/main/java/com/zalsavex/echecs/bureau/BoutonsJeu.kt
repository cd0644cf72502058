/*
 * Turns HTML button labels into plain text and picks an icon from a label's opening words. For
 * example, "Nouvelle<br>partie" becomes "Nouvelle — partie", which starts with "Nouvelle" and so
 * gets the plus icon.
 */
package com.zalsavex.echecs.bureau

/** Retire le balisage HTML d’un libellé ; les `<br>` deviennent des tirets cadratins. */
fun texteSimple(html: String): String = html
    .replace("<br>", " — ")
    .replace(Regex("<[^>]+>"), "")
    .replace("&nbsp;", "")
    .trim(' ', '—')

/** Choisit l’icône d’un bouton d’après le début de son libellé (français ou anglais). */
fun iconePour(nom: String): Icone = when {
    // Prefixes are tested from top to bottom, and matching is case-sensitive, so the first listed
    // pair that fits decides the icon.
    nom.startsWith("En ligne") || nom.startsWith("Online") -> Icone.GLOBE
    nom.startsWith("Nouvelle") || nom.startsWith("New") -> Icone.PLUS
    nom.startsWith("Rejouer") || nom.startsWith("Take") -> Icone.RETOUR
    nom.startsWith("Classement") || nom.startsWith("Ranking") -> Icone.GRAPHIQUE
    nom.startsWith("Indice") || nom.startsWith("Hint") -> Icone.AMPOULE
    nom.startsWith("Parler") || nom.startsWith("Speak") -> Icone.MICRO
    nom.startsWith("Mes") || nom.startsWith("My") -> Icone.PION
    nom.startsWith("Ses") || nom.startsWith("Their") -> Icone.PION_ADVERSE
    // Shares the chart icon with the ranking entry above.
    nom.startsWith("Qui") || nom.startsWith("Who") -> Icone.GRAPHIQUE
    nom.startsWith("Répéter") || nom.startsWith("Repeat") -> Icone.HAUT_PARLEUR
    nom.startsWith("Revoir") || nom.startsWith("Replay") -> Icone.REVOIR
    nom.startsWith("Analyser") || nom.startsWith("Review") -> Icone.LOUPE
    nom.startsWith("Prochain") || nom.startsWith("Next") -> Icone.SUIVANT
    nom.startsWith("Abandonner") || nom.startsWith("Resign") -> Icone.DRAPEAU
    nom.startsWith("Apparence") || nom.startsWith("Appearance") -> Icone.PALETTE
    // A label that matches none of the prefixes, such as "Settings", falls through to the gear
    // icon.
    nom.startsWith("Comment") || nom.startsWith("How") -> Icone.COURBE
    else -> Icone.ENGRENAGE
}
