package com.zalsavex.echecs

/** Niveau de bavardage du coach vocal. */
enum class Bavardage(val fr: String, val en: String) {
    SILENCIEUX("Silencieux", "Silent"),
    NORMAL("Normal", "Normal"),
    BAVARD("Bavard", "Chatty");
    /**
     * Read through tr each time, so the label follows the current language.
     */
    val nom: String get() = tr(fr, en)
}
