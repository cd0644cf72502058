package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.PrononceVoix

/** Normalisation du texte des voix avant synthèse, seulement pour les voix françaises. */
object Prononciation {
    fun corriger(texte: String, nom: String): String =
        if (!nom.endsWith("-fr")) texte else {
            val t = PrononceVoix.francais(texte)
            // la voix du professeur dit « échec » au lieu de « échecs »
            if (nom != "professeur-fr") t
            else Regex("""(?<!\p{L})([ÉéEe])checs(?!\p{L})""")
                .replace(t) { "${it.groupValues[1]}chec" }
        }
}
