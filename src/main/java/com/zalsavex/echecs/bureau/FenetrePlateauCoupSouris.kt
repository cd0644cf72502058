package com.zalsavex.echecs.bureau

/** Relais du plateau vers [Fenetre.coupSouris]. */
internal class FenetrePlateauCoupSouris(private val receiver: Fenetre) : (Int, Int) -> Unit {
    /**
     * Object form of a (Int, Int) lambda that passes the two squares through unchanged.
     */
    override fun invoke(de: Int, vers: Int) = receiver.coupSouris(de, vers)
}
