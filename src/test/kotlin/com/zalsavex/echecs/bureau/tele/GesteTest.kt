package com.zalsavex.echecs.bureau.tele

import java.awt.image.BufferedImage
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GesteTest {
    @Test
    fun leProfesseurOteSesLunettesAuReposEtLEcranPeintLeGeste() {
        val tele = Tele(OptionsTele(null), Random(1))
        tele.setSize(340, 400)
        // Le portrait affiché, lu tel quel : Geste.peindre y pose ses lunettes tenues en main.
        val portrait = Tele::class.java.getDeclaredField("portrait").apply { isAccessible = true }.get(tele) as Portrait
        fun avancer(ms: Long) {
            tele.decalage += ms; tele.tickTest()
            val img = BufferedImage(340, 400, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics(); tele.paint(g); g.dispose()
        }
        // Un moment grave occupe la télé : le geste attend, même passé son heure.
        tele.momentGrave = true
        avancer(31_000); avancer(2_700)
        assertTrue(portrait.lunettesSurLeNez)
        // Au repos, il part ; 2,7 s plus tard les lunettes sont dans la main.
        tele.momentGrave = false
        avancer(0); avancer(2_700)
        assertFalse(portrait.lunettesSurLeNez)
        // Le geste fini (6 s), elles reviennent sur le nez.
        avancer(4_000)
        assertTrue(portrait.lunettesSurLeNez)
    }
}
