package com.zalsavex.echecs.bureau

/** Catalogue des icônes, rendues en vectoriel (suit le thème, net à toute échelle). */
enum class Icone {
    /**
     * Each constant must be handled in IconeJeu.dessiner.
     */
    GLOBE, PLUS, RETOUR, AMPOULE, MICRO, PION, PION_ADVERSE,
    GRAPHIQUE, HAUT_PARLEUR, REVOIR, LOUPE, SUIVANT, DRAPEAU,
    ENGRENAGE, PALETTE, COURBE,
}
