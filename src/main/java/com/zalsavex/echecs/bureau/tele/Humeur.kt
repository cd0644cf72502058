package com.zalsavex.echecs.bureau.tele

/** Paramètres numériques + forme d'un état émotionnel du visage. */
class Humeur(
    var dy: Double, var dyR: Double, var a: Double,
    var lid: Double,
    var smile: Double,
    var smirk: Double,
    var blush: Double,
    var eye: Double,
    val forme: String,
    var gx: Double, var gy: Double,
) {
    /**
     * Returns a new instance, so edits to it leave the shared preset untouched.
     */
    fun copie() = Humeur(dy, dyR, a, lid, smile, smirk, blush, eye, forme, gx, gy)
}
