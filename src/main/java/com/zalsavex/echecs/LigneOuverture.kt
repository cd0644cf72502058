package com.zalsavex.echecs

/**
 * Une ligne d'ouverture fixe (la suite de coups à apprendre).
 *
 * @param coups les coups de la ligne, dans l'ordre.
 * @param ideesFr « ce que fait le coup », en français, indexées à partir de 1.
 * @param ideesEn « ce que fait le coup », en anglais, indexées à partir de 1.
 * @param nomFr nom français de l'ouverture.
 * @param nomEn nom anglais de l'ouverture.
 */
class LigneOuverture(
    val nomFr: String,
    val nomEn: String,
    val coups: List<String>,
    private val ideesFr: Map<Int, String>,
    private val ideesEn: Map<Int, String>,
) {
    /** Nom affiché, dans la langue active. */
    val nom: String get() = tr(nomFr, nomEn)

    /** L'idée du coup d'index donné (à partir de 0), ou null s'il n'y en a pas. */
    fun idee(i: Int): String? = (if (Langue.actuelle == Langue.EN) ideesEn else ideesFr)[i + 1]
}
