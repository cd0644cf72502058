package com.zalsavex.echecs.bureau

import java.util.Properties

// ============================================================================
// APPARENCE D'UN CADRE.
//
// Une apparence par identifiant de cadre, écrite et relue dans des Properties.
// ============================================================================
class Apparence {
    var alpha = 100                   // opacité du fond, en % (5..100)
    var fond = 0xF2F2F2                // teinte du fond
    /**
     * lire bounds this to 0..10 and arrondi to 0..40; direct assignment is never bounded.
     */
    var bordure = 1                   // filet, en pixels (0 = aucun)
    var couleurBordure = 0x8C8C8C       // teinte du filet
    var arrondi = 10                  // rayon des coins arrondis
    var texte = 100                   // taille du texte, en % (60..250)
    var titre = true                  // titre affiché sur le cadre ?
    var verrou = false                // cadre verrouillé
    var devant = false                // toujours au-dessus
    /**
     * -1 is 0xFFFFFFFF, every bit set.
     */
    var couleurTexte = -1          // couleur du texte (blanc par défaut)
    var trame = 0                     // trame du fond : index dans Trames.NOMS

    /**
     * Keys are the id plus a suffix; cbordure and ctexte differ from the field names and must stay
     * identical in lire.
     */
    fun ecrire(p: Properties, id: String) {
        p["$id.alpha"] = alpha.toString(); p["$id.fond"] = fond.toString()
        p["$id.bordure"] = bordure.toString(); p["$id.cbordure"] = couleurBordure.toString()
        p["$id.arrondi"] = arrondi.toString()
        p["$id.texte"] = texte.toString(); p["$id.titre"] = titre.toString()
        p["$id.verrou"] = verrou.toString(); p["$id.devant"] = devant.toString()
        p["$id.trame"] = trame.toString()
        p["$id.ctexte"] = couleurTexte.toString()
    }
    /**
     * A missing or non-numeric key keeps the current value. A boolean becomes true only for the
     * exact lowercase "true". Colours are read without bounds. Trames.NOMS must be non-empty,
     * since coerceIn throws on an empty range.
     */
    fun lire(p: Properties, id: String) {
        p.getProperty("$id.alpha")?.toIntOrNull()?.let { alpha = it.coerceIn(5, 100) }
        p.getProperty("$id.fond")?.toIntOrNull()?.let { fond = it }
        p.getProperty("$id.bordure")?.toIntOrNull()?.let { bordure = it.coerceIn(0, 10) }
        p.getProperty("$id.cbordure")?.toIntOrNull()?.let { couleurBordure = it }
        p.getProperty("$id.arrondi")?.toIntOrNull()?.let { arrondi = it.coerceIn(0, 40) }
        p.getProperty("$id.texte")?.toIntOrNull()?.let { texte = it.coerceIn(60, 250) }
        p.getProperty("$id.titre")?.let { titre = it == "true" }
        p.getProperty("$id.verrou")?.let { verrou = it == "true" }
        p.getProperty("$id.devant")?.let { devant = it == "true" }
        p.getProperty("$id.ctexte")?.toIntOrNull()?.let { couleurTexte = it }
        // Bornée aux trames connues.
        p.getProperty("$id.trame")?.toIntOrNull()?.let { trame = it.coerceIn(0, Trames.NOMS.size - 1) }
    }
}
