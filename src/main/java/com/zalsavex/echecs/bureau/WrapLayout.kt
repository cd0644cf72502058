/*
 * Lays out components like FlowLayout but wraps them onto new lines when they do not fit. Both
 * size methods go through taille, which measures each line against the available width and stacks
 * the lines with vgap between them. The width comes from the first ancestor with a nonzero width.
 * This lets a container report a height that covers every wrapped line.
 */
package com.zalsavex.echecs.bureau

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * FlowLayout qui passe à la ligne quand la largeur manque ; sa taille
 * compte toutes les lignes.
 */
class WrapLayout(align: Int = LEFT, hgap: Int = 5, vgap: Int = 5) :
  FlowLayout(align, hgap, vgap) {

  override fun preferredLayoutSize(target: Container): Dimension = taille(target, preferee = true)
  override fun minimumLayoutSize(target: Container): Dimension {
    val m = taille(target, preferee = false)
    // Taking hgap + 1 off the minimum width lets the container shrink below its current width, so
    // it can wrap again.
    m.width -= hgap + 1
    return m
  }

  private fun taille(target: Container, preferee: Boolean): Dimension {
    synchronized(target.treeLock) {
      var largeurCible = target.size.width
      var c: Container = target
      // Before the first layout the target may have zero width; if no ancestor has a width either,
      // the limit becomes unbounded and everything fits on one line.
      while (c.size.width == 0 && c.parent != null) c = c.parent
      largeurCible = c.size.width
      if (largeurCible == 0) largeurCible = Int.MAX_VALUE

      val bords = target.insets
      val maxLargeur = largeurCible - (bords.left + bords.right + hgap * 2)
      val dim = Dimension(0, 0)
      var ligneL = 0
      var ligneH = 0
      for (i in 0 until target.componentCount) {
        val m = target.getComponent(i)
        if (!m.isVisible) continue
        val d = if (preferee) m.preferredSize else m.minimumSize
        if (ligneL + d.width > maxLargeur) {
          ajouter(dim, ligneL, ligneH)
          ligneL = 0
          ligneH = 0
        }
        if (ligneL != 0) ligneL += hgap
        ligneL += d.width
        ligneH = maxOf(ligneH, d.height)
      }
      ajouter(dim, ligneL, ligneH)
      dim.width += bords.left + bords.right + hgap * 2
      dim.height += bords.top + bords.bottom + vgap * 2
      // Dans un JScrollPane, la largeur est un peu réduite.
      val defil = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, target)
      // The width is only trimmed once the target is valid, so the first measurement is not
      // reduced.
      if (defil != null && target.isValid) dim.width -= (hgap + 1)
      return dim
    }
  }

  private fun ajouter(dim: Dimension, l: Int, h: Int) {
    dim.width = maxOf(dim.width, l)
    // vgap goes only between lines; the outer gaps are added after the loop.
    if (dim.height > 0) dim.height += vgap
    dim.height += h
  }
}
