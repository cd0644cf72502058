package com.zalsavex.echecs.bureau

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * Des boutons qui se RANGENT selon la place.
 *
 * Règle — d’abord le sens de la place :
 *   • plus haute que large (h > 0,9 × w) → les boutons vont à LA SUITE, en
 *     colonne, et la colonne se dédouble quand il y a de l’air (≥ 260 × f px) ;
 *   • sinon → autant de colonnes que la largeur permet (une par tranche de
 *     150 × f px, au moins deux), en rangées qui descendent seules.
 *
 * Le libellé retombe en icône seule quand la colonne est plus étroite que
 * 120 × f px.
 */
class BoutonsAdaptatifs(private val ecart: Int = 6) : LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    override fun minimumLayoutSize(parent: Container) = Dimension(
        48,
        40,
    )

    override fun preferredLayoutSize(parent: Container): Dimension {
        val n = parent.components.count { it.isVisible }
        // Largeur plancher de 300 : si le parent est étroit, la pile descend en hauteur.
        val w = maxOf(parent.width, 300)
        val cols = colonnes(w, parent.height, n)
        // This is a rounded-up row count: 5 buttons in 2 columns give 3 rows of p(48) + ecart.
        return Dimension(w, (n + cols - 1) / cols * (Echelle.p(48) + ecart))
    }

    fun colonnes(
        w: Int,
        h: Int,
        n: Int,
    ): Int {
        // The area counts as vertical only when it is more than 0.9 times as tall as it is wide.
        val vertical = h > w * 0.9
        val cols =
            if (vertical) {
                if (w >= 260 * Echelle.f) 2 else 1
            } else {
                (w / (150 * Echelle.f)).toInt().coerceIn(2, maxOf(2, n))
            }
        // The count is capped at n so no column stays empty. With n = 0 it still returns 1, which
        // keeps the divisions by cols safe.
        return cols.coerceIn(1, maxOf(1, n))
    }

    override fun layoutContainer(parent: Container) {
        val b = parent.components.filter { it.isVisible }
        if (b.isEmpty()) {
            return
        }
        val i = parent.insets
        val w = parent.width - i.left - i.right
        val h = parent.height - i.top - i.bottom
        val cols = colonnes(w, h, b.size)
        val lignes = (b.size + cols - 1) / cols
        // Gaps are shared between columns: w = 300, 2 columns and ecart 6 give 147 px each.
        val lb = (w - (cols - 1) * ecart) / cols
        // Hauteur bornée : au moins min(28, h), au plus 64 px mis à l'échelle.
        val hb = ((h - (lignes - 1) * ecart) / lignes).coerceIn(minOf(28, h), Echelle.p(64))
        // Icônes seules si la colonne est étroite.
        val iconeSeule = lb < 120 * Echelle.f
        // Icon mode is set before the bounds, so the label change is already in place when the
        // button gets its size.
        for ((k, c) in b.withIndex()) {
            (c as? BoutonColore)?.iconeSeule = iconeSeule
            c.setBounds(
                i.left + (k % cols) * (lb + ecart),
                i.top + (k / cols) * (hb + ecart),
                lb,
                hb,
            )
        }
    }
}
