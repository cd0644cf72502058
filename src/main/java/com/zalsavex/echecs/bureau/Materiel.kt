/*
 * Holds what was measured about the machine and turns it into a user-facing summary line or a
 * pipe-separated text that can be stored and read back. meilleureCarte picks the card that texte
 * describes. enTexte and deTexte form a round trip. The free disk space is not written by enTexte;
 * the caller passes it back in to deTexte.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import kotlin.math.roundToLong

/** Ce que l'on sait de la machine. */
class Materiel(
    val ramMo: Long,
    val coeurs: Int,
    val processeur: String,
    val cartes: List<CarteGraphique>,
    val vulkan: Boolean,
    /** Espace libre au relevé, en Mo. */
    val disqueLibreMo: Long,
    /** Machine Windows. */
    val windows: Boolean,
) {
    /** La carte la plus capable — dédiée d'abord, puis la plus de mémoire. */
    val meilleureCarte: CarteGraphique?
        get() = cartes.maxWithOrNull(compareBy({ it.dediee }, { it.vramMo }))

    /** Mémoire vidéo dédiée la plus grande (0 si aucune). */
    val vramDedieeMo: Long
        get() = cartes.filter { it.dediee }.maxOfOrNull { it.vramMo } ?: 0L

    val aCarteDediee: Boolean
        get() = cartes.any { it.dediee }

    /** Une ligne, en français normal, pour l'écran de préparation. */
    fun texte(): String {
        // Rounds to whole gigabytes, e.g. 16300 Mo gives 15.92, which becomes 16. A dedicated card
        // with 8192 Mo of video memory is shown as 8 Go, and one reporting 0 is shown only as
        // dedicated.
        val go = (ramMo / 1024.0).roundToLong()
        val carte = meilleureCarte?.let { c ->
            tr("carte graphique ${c.nom}", "graphics card ${c.nom}") +
                if (c.dediee) " (" + (if (c.vramMo > 0) tr("${(c.vramMo / 1024.0).roundToLong()} Go", "${(c.vramMo / 1024.0).roundToLong()} GB") else tr("dédiée", "dedicated")) + ")"
                else tr(" (intégrée)", " (integrated)")
        } ?: tr("carte graphique inconnue", "unknown graphics card")
        // A blank processor name is replaced by the generic word.
        val proc = processeur.ifBlank { tr("processeur", "processor") }
        // The no-Vulkan note is added only on Windows machines.
        return "${tr("$go Go de mémoire", "$go GB of memory")} · $proc${tr(" ($coeurs cœurs)", " ($coeurs cores)")} · $carte" +
            if (windows && !vulkan) tr(" · sans Vulkan", " · no Vulkan") else ""
    }

    /**
     * The first line is ram|cores|processor|vulkan|windows, followed by one name|vram line for
     * each card. Pipes inside names are replaced by spaces so that splitting on "|" stays aligned.
     */
    fun enTexte(): String = buildString {
        append(ramMo).append('|').append(coeurs).append('|')
        append(processeur.replace('|', ' ')).append('|').append(vulkan)
        append('|').append(windows).append('\n')
        cartes.forEachIndexed { i, c ->
            if (i > 0) append('\n')
            append(c.nom.replace('|', ' ')).append('|').append(c.vramMo)
        }
    }

    companion object {
        /**
         * Blank lines are dropped first, which also discards the trailing newline left when there
         * are no cards. A missing field or a non-numeric value throws, and the result is then
         * null.
         */
        fun deTexte(t: String, disqueLibreMo: Long): Materiel? = try {
            val l = t.lines().filter { it.isNotBlank() }
            val p = l[0].split("|")
            Materiel(p[0].toLong(), p[1].toInt(), p[2],
                l.drop(1).map { val q = it.split("|"); CarteGraphique(q[0], q[1].toLong()) },
                p[3] == "true",
                disqueLibreMo,
                p[4] == "true")
        } catch (e: Exception) {
            null
        }
    }
}
