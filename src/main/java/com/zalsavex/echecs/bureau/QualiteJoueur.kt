/*
 * Six qualities of the player's portrait, each carrying French and English labels and explanations
 * plus a display colour. The properties nom and explication pick the language through tr on each
 * read. mot turns a score into a lowercase word by walking a threshold ladder specific to the
 * quality, from the highest band down.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.Color

/**
 * Les 6 qualités du portrait du joueur, et comment se lit chacune :
 * un mot évocateur plutôt qu'un pourcentage.
 */
enum class QualiteJoueur(val fr: String, val en: String, val couleur: Color, val explFr: String, val explEn: String) {
    /**
     * This RGB value is the same green that Qualites.couleur gives to rank 0, the excellent move.
     */
    PRECISION("Précision","Accuracy", Color(33,153,84), "La part de vos coups jugés bons ou excellents.","The share of your moves judged good or excellent."),
    REFLEXION("Réflexion","Thinking", Color(107,82,217), "Le temps que vous prenez avant de jouer.","The time you take before playing."),
    CALME("Calme","Calm", Color(26,140,158), "Vos erreurs viennent-elles de coups joués trop vite ? Moins c'est le cas, plus vous êtes calme.","Do your mistakes come from moves played too fast? The less so, the calmer you are."),
    VIGILANCE("Vigilance","Vigilance", Color(230,115,20), "Laissez-vous des pièces menacées se faire prendre ?","Do you let threatened pieces get taken?"),
    AUDACE("Audace","Boldness", Color(219,163,51), "Vos idées nouvelles et vos coups rares en début de partie.","Your new ideas and rare moves early in the game."),
    SOLIDITE("Solidité","Solidity", Color(115,148,199), "Peu de grosses erreurs (gaffes, erreurs).","Few big mistakes (blunders, mistakes).");

    /** Nom traduit de la qualité. */
    val nom: String get() = tr(fr, en)
    /** Explication traduite de la qualité. */
    val explication: String get() = tr(explFr, explEn)

    /** Mot évocateur (en minuscules) selon le score. */
    fun mot(n: Double): String = when (this) {
        // Thresholds are inclusive: 80 gives "très précis", while 59.9 falls through to "précision
        // moyenne". Anything below 40 takes the last branch, and so does NaN, since every
        // comparison with it is false.
        PRECISION -> if (n >= 80) tr("très précis","very accurate") else if (n >= 60) tr("plutôt précis","fairly accurate") else if (n >= 40) tr("précision moyenne","average accuracy") else tr("beaucoup d'imprécisions","many inaccuracies")
        // Four bands cut at 75, 50 and 25. A higher score reads as more time taken before playing.
        REFLEXION -> if (n >= 75) tr("très réfléchi","very thoughtful") else if (n >= 50) tr("prend son temps","takes their time") else if (n >= 25) tr("joue vite","plays fast") else tr("joue très vite","plays very fast")
        // Only three bands here, cut at 70 and 40, so a score of 39 already reads as "impulsif".
        CALME -> if (n >= 70) tr("calme","calm") else if (n >= 40) tr("parfois impulsif","sometimes impulsive") else tr("impulsif","impulsive")
        // The bands are cut at 80 and 50; below 50 the player reads as inattentive.
        VIGILANCE -> if (n >= 80) tr("vigilant","vigilant") else if (n >= 50) tr("parfois distrait","sometimes distracted") else tr("inattentif","inattentive")
        // The lowest band starts under 20 rather than 25, so 20 still reads as "assez classique".
        AUDACE -> if (n >= 75) tr("audacieux","bold") else if (n >= 50) tr("curieux","curious") else if (n >= 20) tr("assez classique","rather classical") else tr("joue toujours pareil","always plays the same")
        // Same 70 and 40 cuts as CALME, mapped to solid, fairly solid and fragile.
        SOLIDITE -> if (n >= 70) tr("solide","solid") else if (n >= 40) tr("assez solide","fairly solid") else tr("fragile","fragile")
    }
}
