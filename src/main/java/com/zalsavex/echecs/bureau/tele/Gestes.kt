package com.zalsavex.echecs.bureau.tele

import java.awt.Color

/**
 * Le bras du professeur et les gestes qu'il exécute.
 *
 * Chaque geste est une suite de clés : la main va d'une position à la suivante.
 */
object Gestes {

    /** Le bras du professeur. */
    fun brasProfesseur(): Bras = Bras(
        epaule = V3(92.0, 352.0, -30.0),
        coteDroit = true,
        peau = Color(0xE8, 0xB9, 0x95),
        manche = Color(0x7A, 0x66, 0x50),
        chemise = Color(0xF3, 0xEF, 0xE6),
        echelleMain = 0.82,
    )

    /**
     * Le geste des lunettes : la main les prend, les présente devant, puis les repose.
     *
     * @param bras le bras qui exécute le geste.
     */
    fun lunettes(bras: Bras = brasProfesseur()): Geste {
        // La prise.
        val dirPrise = V3(0.12, -1.0, -0.12)
        val paumePrise = V3(0.95, 0.0, -0.30)
        // Calibrated with the same direction and palm as the keys that use it.
        val pince = bras.calibrerPince(dirPrise.unite(), paumePrise.unite(), 0.95)
        val ouverte = PoseMain.c(doubleArrayOf(0.15, 0.30, 0.38, 0.45, 0.55), 0.05)
        val repos = PoseMain.DETENDUE

        // Le point de prise des lunettes.
        val g = V3(136.0, 177.0, 8.0)
        // La position de repos, bras baissé.
        val bas = V3(70.0, 560.0, 30.0)
        val approche = V3(104.0, 214.0, 48.0)
        val tire = V3(120.0, 206.0, 72.0)
        // Les lunettes présentées devant.
        val devant = V3(168.0, 282.0, 110.0)
        val dirDevant = V3(0.35, -1.0, -0.25)
        val paumeDevant = V3(0.80, 0.0, -0.60)

        // Times in ms, increasing. The hand stays at g from 1150 to 1300 to grip, and returns to g
        // at 5000 before opening.
        val cles = listOf(
            Cle(0, bas, V3(0.1, -1.0, 0.0), V3(1.0, 0.0, -0.2), repos),
            Cle(700, approche, dirPrise, paumePrise, ouverte),
            Cle(1150, g, dirPrise, paumePrise, pince),
            Cle(1300, g, dirPrise, paumePrise, pince, true),
            Cle(1900, tire, dirPrise, paumePrise, pince, true, 22.0, -6.0, 0.0 to 2.0),
            Cle(2700, devant, dirDevant, paumeDevant, pince, true, 38.0, -8.0, -1.0 to 5.0),
            Cle(3700, devant + V3(3.0, -2.0, 0.0), dirDevant, paumeDevant, pince, true, 34.0, -5.0, -1.0 to 5.0),
            Cle(4400, tire, dirPrise, paumePrise, pince, true, 20.0, -5.0),
            Cle(5000, g, dirPrise, paumePrise, pince, true),
            Cle(5250, approche, dirPrise, paumePrise, ouverte),
            Cle(6000, bas, V3(0.1, -1.0, 0.0), V3(1.0, 0.0, -0.2), repos),
        )
        return Geste(bras, cles)
    }
}
