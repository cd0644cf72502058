package com.zalsavex.echecs.bureau

import java.awt.Color

/** Les 4 couleurs des flèches, et leur teinte web. */
enum class CouleurFleche(val couleur: Color, val web: String) {
    /**
     * Each web string is the same RGB value written in hex.
     */
    ROUGE(Color(0xD6, 0x28, 0x28), "#d62828"),
    ORANGE(Color(0xF2, 0x85, 0x00), "#f28500"),
    VERT(Color(0x16, 0xA3, 0x4A), "#16a34a"),
    BLEU(Color(0x1E, 0x6E, 0xFF), "#1e6eff"),
}
