/*
 * Keeps the language, the last character with its chatter level, and the concentration as small
 * text files in one folder, under APPDATA when that variable is set, otherwise under the user's
 * home. Every read falls back to a default and every write ignores errors, so a missing or damaged
 * file never interrupts the program.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Bavardage
import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.Personnage
import java.io.File
import java.util.Locale

/** Réglages mémorisés entre les sessions. */
object Reglages {
    private val fichier = run {
        val appdata = System.getenv("APPDATA")?.let(::File)
            ?: File(System.getProperty("user.home"))
        // The folder is created when the object initialises, so later writes find it in place.
        File(appdata, "Zalsavex/Echecs").apply { mkdirs() }.let { File(it, "langue.txt") }
    }
    private val fichierPerso = fichier.resolveSibling("personnage.txt")
    private val fichierConc = fichier.resolveSibling("concentration.txt")

    const val CONC_MIN = 20

    /** Dernière langue choisie ; à défaut, celle du système. */
    fun chargerLangue() {
        // An unreadable file gives an empty code, which falls back to the system language code.
        val code = try { fichier.readText().trim() } catch (e: Exception) { "" }
        Langue.actuelle = if (code.isNotEmpty()) Langue.depuisCode(code)
                          else Langue.depuisCode(Locale.getDefault().language)
    }

    fun enregistrerLangue(l: Langue) {
        try { fichier.writeText(l.code) } catch (e: Exception) {}
    }

    /** Dernier personnage et son réglage de bavardage. */
    fun chargerPersonnage(): Pair<String, Bavardage> = try {
        val l = fichierPerso.readLines()
        // Line one holds the character id and line two the enum name; an unknown or missing second
        // line gives NORMAL, while an empty file makes l[0] throw and yields the default pair.
        l[0].trim() to (Bavardage.entries.firstOrNull { it.name == l.getOrNull(1)?.trim() } ?: Bavardage.NORMAL)
    } catch (e: Exception) {
        "professeur" to Bavardage.NORMAL
    }

    /** Concentration mémorisée, bornée entre [CONC_MIN] et 100 ; 30 à défaut. */
    fun chargerConcentration(): Int = try {
        // For example, "12" becomes 20, "150" becomes 100, and non-numeric text gives 30.
        fichierConc.readText().trim().toInt().coerceIn(CONC_MIN, 100)
    } catch (e: Exception) {
        30
    }

    fun enregistrerConcentration(c: Int) {
        try { fichierConc.writeText(c.toString()) } catch (e: Exception) {}
    }

    fun enregistrerPersonnage(p: Personnage, b: Bavardage) {
        // Writes the two lines that chargerPersonnage reads back.
        try { fichierPerso.writeText("${p.id}\n${b.name}") } catch (e: Exception) {}
    }
}
