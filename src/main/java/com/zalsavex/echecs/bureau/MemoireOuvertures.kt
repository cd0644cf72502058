package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Entrainement

/** Les notes d'entraînement aux ouvertures, gardées dans les réglages. */
object MemoireOuvertures {
    var texte: String
        get() = Prefs.texte("ouvertures.memoire")
        set(v) = Prefs.mettre("ouvertures.memoire", v)

    /** Fusionne la note de l'entraînement avec celles déjà gardées. */
    fun garder(e: Entrainement) {
        // Reads the stored text, merges this opening's note under its id, then stores the result
        // in one assignment.
        texte = Entrainement.fusionner(texte, e.ouverture.id, e.memoireTexte())
    }
}
