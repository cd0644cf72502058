package com.zalsavex.echecs.bureau.tele

/** Données graphiques d'une tête. */
class ProfilVisage(
    /** inclinaison des cils */
    val cils: Double = 1.0,
    /** taches de rousseur / marque de naissance */
    val taches: Int = 0,
    /** rides */
    val rides: Double = 0.0,
    /** front large */
    val front: Boolean = false,
    /** cicatrice */
    val cicatrice: Boolean = false,
    /** oreilles bosselées */
    val oreillesBosselees: Double = 0.0,
    /** lobes d'oreilles pendants */
    val lobes: Double = 1.0,
    /** volume de la lèvre inférieure */
    val pulpe: Double = 1.0,
    /** éclat des yeux */
    val brillant: Double = 0.3,
    /** couleur des dents */
    val dents: String = "#efe9d8",
    /** type de nez */
    val nez: String = "droit",
    /** nez rubicond */
    val nezRouge: Boolean = false,
    /** nombre de taches de rousseur sur le nez */
    val rousseur: Int = 0,
    /** fossette au menton */
    val fossettes: Boolean = false,
    /** barbe naissante */
    val barbeNaissante: Boolean = false,
    /** style de cheveux (MECHES / BOUCLES / AUCUN) */
    val cheveux: StyleCheveux = StyleCheveux.MECHES,
    /** le personnage nous tourne le dos (vue de dos) */
    val dosCheveux: Boolean = false,
    /** barbe en textile */
    val barbeTextile: Boolean = false,
    /** cheveux courts sous un chapeau */
    val cheveuxCourtsSousChapeau: Boolean = false,
    /** longue chevelure */
    val cheveuxLongs: Boolean = false,
    /** textile appliqué par calque */
    val textiles: Map<String, String> = mapOf("c-corps" to "tex-tissu"),
)
