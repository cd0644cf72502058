/*
 * Holds a fixed list of six colour themes and remembers which one is chosen. Each theme is built
 * from red, green and blue parts between 0 and 1, which c turns into 0–255 Color values. The
 * choice is read and written through Prefs under the key "theme". Both ways clamp the value to the
 * list bounds, so an out-of-range stored number still selects a real theme. actuel looks the theme
 * up from that index on every read, so a change to indice shows at once.
 */
package com.zalsavex.echecs.bureau

import java.awt.Color

/**
 * A Kotlin object, so the list is built once, on first use, and shared by every caller.
 */
object Themes {
    /**
     * A saved index points at a position in this list, so reordering or inserting themes changes
     * which theme an existing preference selects. Every entry gives seven button colours. The
     * light themes (sombre false) use plain white for bulle and carte. c truncates rather than
     * rounds: 0.98 gives 249.9, which becomes 249.
     */
    val tous = listOf(
        ThemeCouleurs(
            "Bois et crème", "Wood and cream", false,
            c(0.98, 0.96, 0.92), c(0.95, 0.91, 0.84),
            c(0.18, 0.13, 0.09), c(0.47, 0.38, 0.31),
            c(1.0, 0.985, 0.96), c(0.98, 0.95, 0.90), c(0.85, 0.78, 0.68),
            Color.WHITE, Color.WHITE, c(0.86, 0.64, 0.2), c(0.45, 0.58, 0.78),
            listOf(
                c(0.18, 0.52, 0.34), c(0.84, 0.45, 0.18), c(0.86, 0.62, 0.12),
                c(0.55, 0.32, 0.58), c(0.24, 0.45, 0.72), c(0.13, 0.56, 0.58),
                c(0.76, 0.26, 0.40),
            ),
        ),
        ThemeCouleurs(
            "Nuit étoilée", "Starry night", true,
            c(0.07, 0.09, 0.17), c(0.12, 0.13, 0.26),
            c(0.94, 0.93, 0.90), c(0.66, 0.69, 0.80),
            c(0.14, 0.16, 0.28), c(0.10, 0.12, 0.22), c(0.30, 0.34, 0.50),
            c(0.20, 0.23, 0.38), c(0.15, 0.17, 0.30), c(1.0, 0.79, 0.36),
            c(0.56, 0.72, 1.0),
            listOf(
                c(0.16, 0.50, 0.42), c(0.75, 0.38, 0.20), c(0.82, 0.62, 0.20),
                c(0.47, 0.32, 0.75), c(0.22, 0.42, 0.82), c(0.12, 0.55, 0.65),
                c(0.70, 0.25, 0.48),
            ),
        ),
        ThemeCouleurs(
            "Néon", "Neon", true,
            c(0.07, 0.02, 0.15), c(0.17, 0.03, 0.27),
            c(0.98, 0.95, 1.0), c(0.80, 0.71, 0.95),
            c(0.16, 0.07, 0.29), c(0.10, 0.04, 0.20), c(0.55, 0.25, 0.85),
            c(0.24, 0.10, 0.40), c(0.15, 0.06, 0.27), c(1.0, 0.36, 0.78),
            c(0.30, 0.95, 1.0),
            listOf(
                c(0.15, 0.78, 0.55), c(1.0, 0.42, 0.30), c(0.98, 0.78, 0.15),
                c(0.75, 0.30, 1.0), c(0.20, 0.60, 1.0), c(0.10, 0.85, 0.90),
                c(1.0, 0.25, 0.65),
            ),
        ),
        ThemeCouleurs(
            "Menthe", "Mint", false,
            c(0.94, 0.99, 0.96), c(0.85, 0.95, 0.90),
            c(0.08, 0.24, 0.19), c(0.30, 0.46, 0.40),
            c(1.0, 1.0, 0.99), c(0.93, 0.98, 0.95), c(0.70, 0.86, 0.79),
            Color.WHITE, Color.WHITE, c(0.85, 0.60, 0.15), c(0.25, 0.60, 0.65),
            listOf(
                c(0.12, 0.60, 0.45), c(0.95, 0.50, 0.35), c(0.90, 0.70, 0.20),
                c(0.45, 0.45, 0.80), c(0.20, 0.55, 0.75), c(0.10, 0.65, 0.60),
                c(0.85, 0.35, 0.50),
            ),
        ),
        ThemeCouleurs(
            "Lavande", "Lavender", false,
            c(0.97, 0.95, 1.0), c(0.90, 0.87, 0.98),
            c(0.20, 0.14, 0.34), c(0.45, 0.40, 0.58),
            c(1.0, 0.99, 1.0), c(0.96, 0.94, 1.0), c(0.82, 0.76, 0.93),
            Color.WHITE, Color.WHITE, c(0.88, 0.55, 0.30), c(0.50, 0.50, 0.85),
            listOf(
                c(0.30, 0.60, 0.50), c(0.90, 0.48, 0.45), c(0.88, 0.66, 0.25),
                c(0.60, 0.40, 0.85), c(0.38, 0.48, 0.88), c(0.30, 0.62, 0.75),
                c(0.86, 0.38, 0.62),
            ),
        ),
        ThemeCouleurs(
            "Océan", "Ocean", false,
            c(0.92, 0.97, 1.0), c(0.80, 0.90, 0.98),
            c(0.05, 0.20, 0.36), c(0.30, 0.43, 0.56),
            Color.WHITE, c(0.94, 0.97, 1.0), c(0.68, 0.80, 0.92),
            Color.WHITE, Color.WHITE, c(0.95, 0.60, 0.20), c(0.20, 0.55, 0.85),
            listOf(
                c(0.10, 0.55, 0.50), c(0.95, 0.45, 0.30), c(0.95, 0.72, 0.20),
                c(0.40, 0.38, 0.75), c(0.12, 0.42, 0.78), c(0.05, 0.60, 0.70),
                c(0.85, 0.30, 0.45),
            ),
        ),
    )

    /** Thème choisi (0 par défaut), mémorisé dans les préférences. */
    var indice: Int
        get() = Prefs.int_("theme", 0).coerceIn(0, tous.size - 1)
        set(value) = Prefs.mettre("theme", value.coerceIn(0, tous.size - 1))

    /**
     * Calls Prefs on each access rather than caching the theme. Clamping keeps the index valid, so
     * a stored 9 becomes 5, the last of the six themes.
     */
    val actuel: ThemeCouleurs get() = tous[indice]

    /** Composantes 0–1 vers 0–255, comme dans Verdicts. */
    private fun c(r: Double, g: Double, b: Double) =
        Color((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
}
