package com.zalsavex.echecs.bureau

import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel

/** La fenêtre principale. */
class Fenetre : JFrame() {
    val haut: JComponent = JPanel(WrapLayout())
    private val serveur = ServeurWeb({ "{}" }, { "{}" }, {}, {})

    fun ouvrirGalerie() {}
    fun ouvrirChoix() {}
    fun annoncerCase(case: Int) {}
    fun coupSouris(de: Int, vers: Int) {}
}
