package com.zalsavex.echecs.bureau

/** Видеокарта: имя и объём видеопамяти в МБ. */
class CarteGraphique(val nom: String, val vramMo: Long) {
    /**
     * Дискретная видеокарта: не встроенный чип (Intel кроме Arc, Microsoft Basic, Apple,
     * Radeon без rx/pro/vega/r9/r7) и не меньше 2048 МБ видеопамяти.
     */
    val dediee: Boolean get() {
        val n = nom.lowercase()
        // The name is lowercased, so every test, the regex included, ignores case. "Radeon RX
        // 6600" counts as dedicated, "Radeon Graphics" does not.
        val integree = ("intel" in n && "arc" !in n) || "microsoft basic" in n || "apple" in n ||
            ("radeon" in n && Regex("rx|pro|vega|r9|r7").containsMatchIn(n).not())
        // Both must hold, e.g. an unlisted name with 1024 MB is still not dedicated.
        return !integree && vramMo >= 2048
    }
}
