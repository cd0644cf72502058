package com.zalsavex.echecs.bureau

import java.io.File
import java.util.Properties

/** Fichier de disposition des widgets : emplacement + 'visible' de chaque module. */
object Disposition {
    /**
     * Falls back to the user's home folder when APPDATA is not set.
     */
    private val fichier: File =
        File(System.getenv("APPDATA") ?: System.getProperty("user.home"))
            .resolve("Exempla/Echecs/disposition.properties")

    /** Liste ordonnée : (code, libellé FR, libellé EN). */
    val LISTE: List<Triple<String, String, String>> = listOf(
        Triple("classique", "Classique (plateau à gauche)", "Classic (board on the left)"),
        Triple("large", "Écran large (plateau au centre)", "Wide screen (board in the centre)"),
        Triple("ultra", "Ultra-large (analyse des deux côtés)", "Ultra-wide (analysis on both sides)"),
        Triple("minimal", "Minimal (plateau et télé)", "Minimal (board and TV)"),
        Triple("epure", "Épuré (plateau, télé, saisie)", "Clean (board, TV, input)"),
        Triple("cinema", "Cinéma (grande télé)", "Cinema (big TV)"),
        Triple("analyse", "Analyse (courbe et commentaires)", "Analysis (curve and comments)"),
        Triple("tournoi", "Tournoi (grande horloge, sans télé)", "Tournament (big clock, no TV)"),
        Triple("duel", "Duel (télé à gauche, pendule à droite)", "Duel (TV on the left, clock on the right)"),
        Triple("malvoyant", "Grands caractères (peu de widgets)", "Large print (few widgets)")
    )

    fun charger(): java.util.Properties {
        val p = java.util.Properties()
        try {
            // A missing or unreadable file yields an empty Properties, and the error is swallowed.
            fichier.inputStream().use(p::load)
        } catch (_: Exception) {
        }
        return p
    }

    fun existe() = fichier.isFile

    fun enregistrer(p: java.util.Properties) {
        try {
            fichier.parentFile.mkdirs()
            // The parent folders are created first so the first save can succeed. Write failures
            // are ignored silently.
            fichier.outputStream().use { p.store(it, "Exempla Échecs — disposition des widgets") }
        } catch (_: Exception) {
        }
    }

    /** Rectangle normalisé (fraction de la fenêtre). */
    class Place(val x: Double, val y: Double, val w: Double, val h: Double, val visible: Boolean)

    /**
     * Génère la disposition (modèle), adaptée à l'écran (ratio = largeur / hauteur).
     * Le plateau est TOUJOURS carré (bord à bord). Sur grand écran, la colonne
     * annexe prend la largeur restante et les petits blocs sont EMPILÉS verticalement, leurs
     * hauteurs ramenées à la hauteur totale de la colonne.
     */
    fun modele(nom: String, ratio: Double, ids: List<String>): Map<String, Place> {
        val res = HashMap<String, Place>()
        /**
         * The board is square: its width fraction equals its height fraction (1.0) divided by the
         * aspect ratio. For example, ratio 16/9 gives pb 0.5625 and col 0.4375.
         */
        val pb = 1.0 / ratio            // plateau carré : sa largeur (fraction) = 1/ratio
        /**
         * The side column never drops below 0.10, even when the board alone would fill the width.
         */
        val col = (1.0 - pb).coerceAtLeast(0.10)

        /** Empile des blocs (id, hauteur fraction) en colonne, largeur = toute la colonne annexe. */
        fun empiler(x: Double, larg: Double, vararg e: Pair<String, Double>) {
            // Heights are normalised so the stack always fills exactly 1.0. In "epure" at 16/9,
            // 0.45 + 0.11 + 0.09 = 0.65, so the TV gets 0.45/0.65 ≈ 0.69.
            val total = e.sumOf { it.second }
            var y = 0.0
            for ((id, hh) in e) { place(res, id, x, y, larg, hh / total); y += hh / total }
        }

        // Hauteur de la télé dans la colonne annexe de largeur `col`.
        val tTele = minOf(0.45, col * ratio * 1.1)

        /**
         * Any unknown name falls through to the "classique" layout.
         */
        when (nom) {
            "large" -> {
                // Plateau carré au centre ; petits blocs répartis à gauche et à droite (largeur
                // réelle), empilés verticalement.
                val x0 = (1.0 - pb) / 2; val gauche = x0; val droite = 1.0 - x0 - pb
                place(res, "plateau", x0, 0.0, pb, 1.0)
                place(res, "ouverture", 0.0, 0.0, gauche, 0.07)
                place(res, "commentaires", 0.0, 0.07, gauche, 0.51)
                place(res, "message", 0.0, 0.58, gauche, 0.08)
                place(res, "pieces", 0.0, 0.67, gauche, 0.15)
                place(res, "jauge", 0.0, 0.83, gauche, 0.17)
                // At ratio 2.0, droite is 0.25 and 0.25 × 2 × 1.18 = 0.59, capped to 0.50. The
                // clock takes 0.16 and the curve takes the remaining 0.34.
                val th = minOf(0.50, droite * ratio * 1.18)
                place(res, "tele", x0 + pb, 0.0, droite, th)
                place(res, "horloge", x0 + pb, th, droite, 0.16)
                place(res, "courbe", x0 + pb, th + 0.16, droite, 1.0 - th - 0.16)
                // Widgets this layout does not use are hidden and parked top-left at 0.2 × 0.2.
                for (id in ids) if (id !in res) place(res, id, 0.0, 0.0, 0.2, 0.2, false)
            }
            "ultra" -> {
                // Plateau carré au centre ; analyse à gauche, télé + outils à droite (colonne empilée).
                val x0 = (1.0 - pb) / 2; val g = x0; val dr = 1.0 - x0 - pb
                place(res, "plateau", x0, 0.0, pb, 1.0)
                empiler(0.0, g, "ouverture" to 0.05, "commentaires" to 0.30, "stats" to 0.30, "courbe" to 0.30)
                empiler(x0 + pb, dr, "tele" to minOf(0.45, dr * ratio * 1.1), "horloge" to 0.14,
                    "pieces" to 0.09, "jauge" to 0.08, "message" to 0.09)
                completer(ids, res, 0.0, g)
            }
            "minimal" -> {
                // Plateau carré au centre ; télé en haut-droite, message en bas-droite.
                val x0 = (1.0 - pb) / 2
                place(res, "plateau", x0, 0.0, pb, 1.0)
                place(res, "tele", (1.0 - 0.2 / ratio * ratio).coerceAtMost(0.8), 0.0, 0.2, 0.3)
                // The message is at least 0.20 wide, even when the right margin is narrower.
                val lg = (1.0 - x0 - pb); place(res, "message", x0 + pb, 0.92, maxOf(lg, 0.20), 0.08)
                for (id in ids) if (id !in res) place(res, id, 0.0, 0.0, 0.2, 0.2, false)
            }
            "epure" -> {
                // Plateau carré à gauche ; télé + saisie en haut-droite, message en bas-droite.
                place(res, "plateau", 0.0, 0.0, pb, 1.0)
                empiler(pb, col, "tele" to tTele, "saisie" to 0.11, "message" to 0.09)
                completer(ids, res, pb, col)
            }
            "cinema" -> {
                // Plateau carré à gauche ; grande télé en haut-droite, réglages dessous.
                place(res, "plateau", 0.0, 0.0, pb, 1.0)
                // The TV cap is 0.62 here, above the usual 0.45, before the stack is normalised.
                empiler(pb, col, "tele" to minOf(0.62, col * ratio * 1.1), "horloge" to 0.12,
                    "message" to 0.09, "commentaires" to 0.16, "jauge" to 0.08)
                completer(ids, res, pb, col)
            }
            "analyse" -> {
                // Plateau carré à gauche ; courbe + évaluation + commentaires dominants à droite.
                place(res, "plateau", 0.0, 0.0, pb, 1.0)
                empiler(pb, col, "ouverture" to 0.05, "tele" to minOf(0.22, col * ratio * 0.9),
                    "courbe" to 0.24, "commentaires" to 0.20, "jauge" to 0.08,
                    "message" to 0.09, "horloge" to 0.10)
                completer(ids, res, pb, col)
            }
            "tournoi" -> {
                // Plateau carré à gauche ; GRANDE horloge + pièces hors échiquier à droite, sans télé.
                place(res, "plateau", 0.0, 0.0, pb, 1.0)
                empiler(pb, col, "horloge" to 0.26, "pieces" to 0.12, "jauge" to 0.09,
                    "courbe" to 0.18, "commentaires" to 0.14, "message" to 0.09, "ouverture" to 0.05)
                completer(ids, res, pb, col)
            }
            "duel" -> {
                // Plateau carré au centre ; télé + commentaires à gauche, grande pendule + réglages
                // à droite, longue courbe.
                val x0 = (1.0 - pb) / 2; val g = x0; val dr = 1.0 - x0 - pb
                place(res, "plateau", x0, 0.0, pb, 1.0)
                // The TV is sized from the left column width g, since it sits on the left.
                empiler(0.0, g, "tele" to minOf(0.50, g * ratio * 1.1), "commentaires" to 0.25, "message" to 0.09)
                empiler(x0 + pb, dr, "horloge" to 0.25, "pieces" to 0.15, "jauge" to 0.10, "courbe" to 0.30, "ouverture" to 0.06)
                completer(ids, res, 0.0, g)
            }
            "malvoyant" -> {
                // Plateau carré à gauche ; peu de widgets, gros, empilés à droite.
                place(res, "plateau", 0.0, 0.0, pb, 1.0)
                empiler(pb, col, "message" to 0.20, "saisie" to 0.14, "commentaires" to 0.40, "horloge" to 0.20)
                completer(ids, res, pb, col)
            }
            else -> { // "classique" : plateau carré à gauche, petits blocs empilés à DROITE (au-dessus)
                place(res, "plateau", 0.0, 0.0, pb, 1.0)
                val x = pb; val larg = 1.0 - pb
                val th = minOf(0.30, larg * ratio * 1.1)
                place(res, "ouverture", x, 0.0, larg, 0.05)
                place(res, "tele", x, 0.05, larg, th)
                place(res, "horloge", x, 0.05 + th, larg, 0.12)
                // haut is the bottom of ouverture (0.05), the TV (th) and the clock (0.12). With
                // th = 0.30 it is 0.47, and the comments fill down to 0.73, i.e. 0.26 high.
                val haut = 0.17 + th
                place(res, "commentaires", x, haut, larg, 1.0 - haut - 0.27)
                place(res, "message", x, 0.73, larg, 0.09)
                place(res, "pieces", x, 0.73 + 0.09, larg, 0.09)
                place(res, "jauge", x, 0.91, larg, 0.09)
                // Unused widgets are hidden inside the right column so they reappear there if
                // shown.
                for (id in ids) if (id !in res) place(res, id, x, 0.2, larg, 0.3, false)
            }
        }
        return res
    }

    /**
     * Storing an id again replaces its earlier place.
     */
    private fun place(m: HashMap<String, Place>, id: String, x: Double, y: Double, w: Double, h: Double, v: Boolean = true) { m[id] = Place(x, y, w, h, v) }

    /** Place les widgets non encore posés sur la colonne annexe, masqués. */
    private fun completer(ids: List<String>, m: HashMap<String, Place>, x: Double, larg: Double) {
        // Only ids not already placed are added. Placed ids absent from ids stay in the map.
        for (id in ids) if (id !in m) place(m, id, x, 0.2, larg, 0.3, false)
    }
}
