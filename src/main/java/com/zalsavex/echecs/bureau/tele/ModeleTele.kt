/*
 * Lists the selectable television models, each with a short code used for lookup and French and
 * English descriptions. depuis turns a stored code back into a model and never fails, returning a
 * default when the code is unknown.
 */
package com.zalsavex.echecs.bureau.tele

/** Modèles de téléviseurs disponibles. */
enum class ModeleTele(
    val code: String,
    val fr: String,
    val en: String,
) {
    CONSOLE("console", "Années 50 : meuble avec haut-parleur en tissu", "1950s: console with cloth speaker"),
    BOIS("bois", "Années 60 : caisse en bois", "1960s: wooden cabinet"),
    BOIS_LAITON("laiton", "Années 60 : bois, cadre laiton, pieds fuselés", "1960s: wood, brass frame, tapered legs"),
    PORTABLE("portable", "Années 70 : petite portative à poignée", "1970s: small portable with handle"),
    CREME_BOIS("cremebois", "Années 70 : crème et bois, pieds en V", "1970s: cream and wood, V legs"),
    ARGENT("argent", "Années 80 : façade argentée, boutons de chaînes", "1980s: silver front, channel buttons"),
    PLASTIQUE("plastique", "Années 80 : plastique crème, touches latérales", "1980s: cream plastic, side buttons"),
    NOIR("noir", "Années 90 : grand écran noir de collection", "1990s: large black collector's set");

    companion object {
        /**
         * The first entry whose code matches wins, so codes must stay distinct, and any unknown or
         * null code falls back to BOIS, e.g. "noir" gives NOIR and null gives BOIS.
         */
        fun depuis(c: String?): ModeleTele = entries.firstOrNull { it.code == c } ?: BOIS
    }
}
