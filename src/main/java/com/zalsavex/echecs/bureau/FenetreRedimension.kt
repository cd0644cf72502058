package com.zalsavex.echecs.bureau

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JPanel
import javax.swing.SwingUtilities

/** Au redimensionnement, refait la mise en page de la barre et de l'en-tête. */
class FenetreRedimension(
    private val barre: JPanel, private val fenetre: Fenetre,
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        // Queued on the EDT so the layout runs after this resize event is done.
        SwingUtilities.invokeLater {
            barre.revalidate()
            fenetre.haut.revalidate()
        }
    }
}
