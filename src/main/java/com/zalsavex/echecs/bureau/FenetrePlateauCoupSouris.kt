package com.zalsavex.echecs.bureau

/** Relais du plateau vers [Fenetre.coupSouris]. */
internal class FenetrePlateauCoupSouris(private val receiver: Fenetre) : (Int, Int) -> Unit {
    /**
     * Object form of a (Int, Int) lambda that passes the coordinates through unchanged.
     */
    override fun invoke(x: Int, y: Int) = receiver.coupSouris(x, y)
}
