package com.zalsavex.echecs.bureau.tele

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Vecteur 3D du bras : x vers la droite, y vers le bas, z vers le spectateur. */
data class V3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Double) = V3(x * k, y * k, z * k)

    val norme: Double get() = sqrt(x * x + y * y + z * z)

    /** Même direction, longueur 1 (le vecteur nul reste nul). */
    fun unite(): V3 = norme.let { if (it == 0.0) this else this * (1.0 / it) }

    fun dot(o: V3) = x * o.x + y * o.y + z * o.z

    fun cross(o: V3) = V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)

    /** Mélange linéaire (0 = this, 1 = o). */
    fun mix(o: V3, t: Double) = this + (o - this) * t

    /** Rotation d'un angle (radians, main droite) autour de l'axe, par la formule de Rodrigues. */
    fun tourne(axe: V3, angle: Double): V3 {
        val k = axe.unite(); val c = cos(angle); val s = sin(angle)
        return this * c + k.cross(this) * s + k * (k.dot(this) * (1 - c))
    }
}
