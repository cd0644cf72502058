/*
 * Maps face-expression names to preset Humeur values, with positional arguments in the
 * constructor's order. Each entry is a single shared instance with mutable fields, so copie()
 * gives an independent one.
 */
package com.zalsavex.echecs.bureau.tele

/** Expressions prédéfinies, par nom. */
object Humeurs {
    val TOUTES: Map<String, Humeur> = mapOf(
        "neutre"   to Humeur(  0.0,   0.0,  0.0, 0.10,  0.20, 0.0, 0.0, 1.0, "closed",  0.0,   0.0 ),
        "content"  to Humeur( -3.0,  -3.0, -3.0, 0.14,  0.95, 0.0, 0.5, 1.0, "closed",  0.0,   0.0 ),
        "surpris"  to Humeur(-13.0, -13.0, -4.0, 0.00,  0.00, 0.0, 0.0, 1.2, "O",       0.0,   0.0 ),
        "moqueur"  to Humeur(  3.0,  -9.0,  5.0, 0.30,  0.75, 1.0, 0.0, 1.0, "closed",  3.0,  -1.0 ),
        "pensif"   to Humeur( -3.0,  -9.0,  0.0, 0.22, -0.05, 0.0, 0.0, 1.0, "closed", -4.0,  -4.0 ),
        "triste"   to Humeur(  2.0,   2.0,-16.0, 0.30, -0.80, 0.0, 0.0, 1.0, "closed",  0.0,   3.0 ),
        "colere"   to Humeur(  5.0,   5.0, 18.0, 0.32, -0.45, 0.0, 0.0, 1.0, "closed",  0.0,   0.0 ),
    )
}
