package com.zalsavex.echecs.bureau

import java.awt.Color

/**
 * Une palette complète : de quoi peindre toute la fenêtre.
 */
class Palette(
    val nom: String,
    val haut: Color,          // haut du dégradé de fond
    val bas: Color,           // bas du dégradé de fond
    val texte: Color,         // couleur du texte
    val boutons: List<Color>, // dégradé des boutons d'action
    val champ: Color,         // fond des listes, menus, champs
    val champTexte: Color,
    val accent: Color,        // sélection, focus, liens
    val alerte: Color,        // annuler, supprimer
    val avert: Color,         // avertissements
    val scene: Color,         // fond du plateau
    val echelle: Double = 1.0, // agrandissement du texte
    val aplat: Boolean = false, // couleur unie au lieu du dégradé
)
