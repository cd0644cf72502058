/*
 * Maps a stored code to a banner frequency that carries French and English labels and a
 * millisecond range from min to max.
 */
package com.zalsavex.echecs.bureau.tele

/** Fréquence du bandeau, même principe que FreqReportage.
 *  Inconnu ou absent : NORMAL. */
enum class FreqBandeau(val code: String, val fr: String, val en: String, val min: Long, val max: Long) {
    /**
     * 20_000 to 30_000 ms centres on the 25 seconds the labels announce.
     */
    SOUVENT ("souvent", "Souvent (toutes les 25 secondes)", "Often (every 25 seconds)", 20_000, 30_000),
    NORMAL  ("normal",  "Normal (toutes les minutes environ)", "Normal (about every minute)", 45_000, 75_000),
    RARE    ("rare",    "Rare (toutes les 3 minutes)", "Rare (every 3 minutes)", 150_000, 210_000),
    /**
     * Hidden uses an empty 0 to 0 range.
     */
    MASQUE  ("masque",  "Masqué", "Hidden", 0, 0);
    /**
     * Exact, case-sensitive match on code, so null or "Souvent" both give NORMAL.
     */
    companion object { fun depuis(code: String?): FreqBandeau = entries.firstOrNull { it.code == code } ?: NORMAL }
}
