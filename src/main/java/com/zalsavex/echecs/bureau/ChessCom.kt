/*
 * Builds a one-sentence summary, in the current language, of the last Chess.com import from the
 * games and pseudo held by ImportChessCom. It adds the import time read from Prefs key
 * "chesscom.maj", formatted with an English or French locale.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr

/** Résumé lisible de l'importation Chess.com — et de quand elle a eu lieu. */
fun resumeChessCom(): String {
    val parties = ImportChessCom.parties
    if (parties.isEmpty()) return tr("Aucune partie importée.", "No game imported.")
    // The stored value is read as epoch milliseconds; if it is missing or not a number, this is
    // null and the sentence leaves out the date.
    val t = Prefs.texte("chesscom.maj").toLongOrNull()
    val quand = t?.let {
        java.text.SimpleDateFormat(
            tr("d MMMM yyyy 'à' HH:mm", "MMMM d, yyyy 'at' HH:mm"),
            if (Langue.actuelle == Langue.EN) java.util.Locale.ENGLISH
            else java.util.Locale.FRANCE
        ).format(java.util.Date(it))
    }
    return tr(
        "${parties.size} parties de « ${ImportChessCom.pseudo} » importées" +
            (quand?.let { " le $it" } ?: "") + ".",
        "${parties.size} games of \"${ImportChessCom.pseudo}\" imported" +
            (quand?.let { " on $it" } ?: "") + "."
    )
}
