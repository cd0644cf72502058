/*
 * Piece codes and conversion between square indices and square names.
 */
package com.zalsavex.echecs

// Types de pièce
const val VIDE = 0
const val PION = 1; const val CAVALIER = 2; const val FOU = 3
const val TOUR = 4; const val DAME = 5; const val ROI = 6

// Case 0 = a1, 63 = h8
fun nomCase(c: Int) = "" + ('a' + c % 8) + ('1' + c / 8)
/**
 * Gives -1 for a wrong length or off-board characters; "e4" has file 4 and rank 3, so it maps to
 * 3*8+4 = 28.
 */
fun caseDepuisNom(s: String): Int {
    if (s.length != 2) return -1
    val f = s[0] - 'a'; val r = s[1] - '1'
    if (f !in 0..7 || r !in 0..7) return -1
    return r * 8 + f
}
