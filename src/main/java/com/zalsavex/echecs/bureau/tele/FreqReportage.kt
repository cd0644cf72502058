/*
 * Maps a stored code to a report frequency with bilingual labels and a millisecond range,
 * defaulting to RARE, unlike the banner.
 */
package com.zalsavex.echecs.bureau.tele

/** Fréquence des reportages. Inconnu ou absent : RARE. */
enum class FreqReportage(val code: String, val fr: String, val en: String, val min: Long, val max: Long) {
    SOUVENT ("souvent", "Souvent (toutes les 1 à 2 minutes)", "Often (every 1 to 2 minutes)", 60_000, 120_000),
    /**
     * 180_000 to 300_000 ms averages 240_000 ms, the announced four minutes.
     */
    NORMAL  ("normal",  "Normal (toutes les 4 minutes environ)", "Normal (about every 4 minutes)", 180_000, 300_000),
    RARE    ("rare",    "Rare (toutes les 10 minutes environ)", "Rare (about every 10 minutes)", 480_000, 720_000),
    /**
     * Hidden has an empty 0 to 0 range.
     */
    MASQUE  ("masque",  "Masqués", "Hidden", 0, 0);
    /**
     * Exact, case-sensitive match; null or unknown codes give RARE.
     */
    companion object { fun depuis(code: String?): FreqReportage = entries.firstOrNull { it.code == code } ?: RARE }
}
