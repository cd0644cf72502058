package com.zalsavex.echecs.bureau.tele

/** État de style graphique d'un élément SVG. */
class StyleSvg(
    val fill: String = "#000",
    val stroke: String = "none",
    val sw: Double = 1.0,
    val cap: Int = 0,
    val join: Int = 0,
    val dash: FloatArray? = null,
    val fillOp: Double = 1.0,
    val strokeOp: Double = 1.0,
    val opacite: Double = 1.0,
    val fontFamily: String = "SansSerif",
    val fontBold: Boolean = false,
    val fontSize: Double = 16.0,
    /** ancrage horizontal du <text> : start | middle | end */
    val anchor: String = "start",
)
