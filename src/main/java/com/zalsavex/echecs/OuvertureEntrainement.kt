/*
 * Holds French and English versions of each text for one opening, plus shared data such as its
 * lines and side; the getters pick a language on every read, so switching the language changes
 * their results at once.
 */
package com.zalsavex.echecs

/** Une ouverture proposée à l'entraînement. */
class OuvertureEntrainement(
    val id: String,
    val nomFr: String,
    val nomEn: String,
    val eco: String,
    val campBlancs: Boolean,
    private val resumeFr: String,
    private val resumeEn: String,
    private val histoireFr: List<String>,
    private val histoireEn: List<String>,
    val lignes: List<LigneOuverture>,
) {
    val nom: String get() = tr(nomFr, nomEn)
    val resume: String get() = tr(resumeFr, resumeEn)
    /**
     * Any language other than EN gets the French list.
     */
    val histoire: List<String> get() = if (Langue.actuelle == Langue.EN) histoireEn else histoireFr
    val camp: String get() = if (campBlancs) tr("avec les blancs", "as White") else tr("avec les noirs", "as Black")
}
