package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.AnalysePartie
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/** L'analyse d'une partie qui tourne en fond : première passe, puis les moments clés approfondis.
 *  Gardée par la fenêtre pour que « Revenir à l'analyse » la retrouve. */
class TravailAnalyse(val analyse: AnalysePartie) {
    @Volatile var enCours: Boolean = true
        private set
    @Volatile var approfondissement: Boolean = false

    init {
        thread(isDaemon = true, name = "analyse") {
            try {
                while (analyse.analyserSuivant()) { }
                while (analyse.approfondirSuivant()) { }
            } finally { enCours = false }
        }
    }

    /** Analyse plus profonde d'un coup choisi, puis `fini` sur l'EDT. */
    fun approfondir(i: Int, fini: () -> Unit) {
        approfondissement = true
        thread(isDaemon = true, name = "approfondir") {
            try { analyse.approfondir(i) } finally {
                approfondissement = false
                SwingUtilities.invokeLater(fini)
            }
        }
    }
}
