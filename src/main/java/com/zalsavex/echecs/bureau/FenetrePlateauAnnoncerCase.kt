package com.zalsavex.echecs.bureau

/** Relais du plateau vers [Fenetre.annoncerCase]. */
internal class FenetrePlateauAnnoncerCase(private val receiver: Fenetre) : (Int) -> Unit {
    /**
     * The square index goes to the window with no conversion.
     */
    override fun invoke(case: Int) = receiver.annoncerCase(case)
}
