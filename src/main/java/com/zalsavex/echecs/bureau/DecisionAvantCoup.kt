package com.zalsavex.echecs.bureau

import javax.swing.Timer

/**
 * Fenêtre de décision avant un coup : après [ouvrir], la suite part d'elle-même au bout
 * de [delaiMs] ms, sauf pendant une explication ou si la fenêtre a été continuée,
 * reprise ou oubliée entre-temps.
 */
internal class DecisionAvantCoup(
    private val delaiMs: Int = 20_000,
    private val minuteur: (Int, () -> Unit) -> Unit = { ms, f ->
        Timer(ms) { f() }.apply { isRepeats = false }.start()
    },
) {
    var active = false
        private set
    private var suite: (() -> Unit)? = null
    private var jeton = 0

    /** Vrai pendant une explication affichée : le minuteur ne lance alors pas la suite. */
    var enExplication: () -> Boolean = { false }

    /** Ouvre la fenêtre de décision et arme le minuteur de repli. */
    fun ouvrir(suite: () -> Unit) {
        active = true
        this.suite = suite
        armer()
    }

    /** Re-arme le minuteur ; tout minuteur précédent devient sans effet. */
    fun armer() {
        if (!active) return
        // Each arming takes a new token, so an earlier timer finds a mismatch and does nothing.
        val j = ++jeton
        minuteur(delaiMs) {
            // During an explanation the timer just lapses without re-arming. The suite then waits
            // for continuer() or another armer().
            if (active && j == jeton && !enExplication()) continuer()
        }
    }

    /** Lance immédiatement la suite prévue ; sans effet si la fenêtre est fermée. */
    fun continuer(): Boolean {
        if (!active) return false
        // State is reset before invoking, so the suite may call ouvrir() again without having its
        // new suite cleared.
        active = false
        jeton++
        val s = suite
        suite = null
        s?.invoke()
        return true
    }

    /** Ferme la fenêtre sans lancer la suite, puis appelle [annuler]. */
    fun reprendre(annuler: () -> Unit) {
        if (!active) return
        active = false
        jeton++
        suite = null
        annuler()
    }

    /** Ferme la fenêtre sans action. */
    fun oublier() {
        active = false
        jeton++
        suite = null
    }
}
