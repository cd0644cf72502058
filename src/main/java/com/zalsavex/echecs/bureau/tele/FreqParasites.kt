/*
 * Maps a stored code to an interference frequency with bilingual labels and a millisecond range
 * between min and max.
 */
package com.zalsavex.echecs.bureau.tele

/** Fréquence d'apparition des parasites. Inconnu ou absent : RARE. */
enum class FreqParasites(val code: String, val fr: String, val en: String, val min: Long, val max: Long) {
    RARE    ("rare",    "Rares (toutes les 4 à 8 minutes)", "Rare (every 4 to 8 minutes)", 240_000, 480_000),
    PARFOIS ("parfois", "De temps en temps (1 à 2 minutes)", "Sometimes (1 to 2 minutes)", 60_000, 120_000),
    /**
     * 15_000 to 30_000 ms matches the 15 to 30 seconds in the labels.
     */
    DEMO    ("demo",    "Démonstration (15 à 30 secondes)", "Demo (15 to 30 seconds)", 15_000, 30_000),
    /**
     * Off carries an empty 0 to 0 range.
     */
    JAMAIS  ("jamais",  "Désactivés", "Off", 0, 0);
    /**
     * Null or any code not matched exactly falls back to RARE, the first entry.
     */
    companion object { fun depuis(code: String?): FreqParasites = entries.firstOrNull { it.code == code } ?: RARE }
}
