package com.zalsavex.echecs.bureau.tele

import kotlin.math.PI
import kotlin.test.Test
import kotlin.test.assertEquals

class TeleTest {
    // Main droite : x tourné de +90° autour de z donne y, et y autour de x donne z.
    @Test fun tourne() {
        val x = V3(1.0, 0.0, 0.0); val y = V3(0.0, 1.0, 0.0); val z = V3(0.0, 0.0, 1.0)
        for ((v, axe, attendu) in listOf(Triple(x, z, y), Triple(y, x, z))) {
            assertEquals(0.0, (v.tourne(axe * 3.0, PI / 2) - attendu).norme, 1e-12)
        }
    }
}
