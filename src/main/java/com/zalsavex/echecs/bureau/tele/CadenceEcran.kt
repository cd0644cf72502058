package com.zalsavex.echecs.bureau.tele

import java.awt.GraphicsEnvironment
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import javax.swing.SwingUtilities

/**
 * Métronome de rafraîchissement des écrans : un fil démon appelle [action] sur l'EDT à la cadence de
 * l'affichage. Au plus UN `invokeLater` en attente : les ticks qui arrivent pendant qu'un rendu n'est
 * pas passé sont écartés.
 */
class CadenceEcran(private val action: () -> Unit) {
    @Volatile private var actif = false
    private var fil: Thread? = null

    val isRunning: Boolean get() = actif

    /** Période en nanosecondes, calée sur l'affichage (≤ 120 Hz ; 60 Hz hors de 50..240 Hz). */
    private fun periodeNs(): Long {
        val hz = try {
            if (GraphicsEnvironment.isHeadless()) 60
            else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                .displayMode.refreshRate
        } catch (e: Exception) { 60 }
        // Rates outside 50..240 Hz, including an unknown rate of 0, fall back to 60 Hz; 144 Hz is
        // capped to 120, giving a period of 8_333_333 ns.
        val f = if (hz in 50..240) hz.coerceAtMost(120) else 60
        return 1_000_000_000L / f
    }

    @Synchronized
    fun start() {
        // Calling start while already running does nothing, so only one thread ever ticks.
        if (actif) return
        actif = true
        val p = periodeNs()
        fil = Thread {
            // Deadlines advance from a fixed origin, not from each wake-up, so park jitter does
            // not make the cadence drift.
            var prochain = System.nanoTime()
            while (actif && !Thread.currentThread().isInterrupted) {
                prochain += p
                val reste = prochain - System.nanoTime()
                if (reste > 0) LockSupport.parkNanos(reste)
                // Retard de plus de trois périodes : on recale pour ne pas enchaîner des rafales.
                else if (reste < -p * 3) prochain = System.nanoTime()
                // Checked again after parking so that a stop during the wait posts nothing.
                if (!actif || Thread.currentThread().isInterrupted) break
                // The flag is cleared in finally, so an exception thrown by action does not block
                // all later ticks.
                if (enAttente.compareAndSet(false, true)) {
                    SwingUtilities.invokeLater {
                        try { if (actif) action() } finally { enAttente.set(false) }
                    }
                }
            }
        }.apply {
            isDaemon = true
            name = "tele-cadence"
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
    }

    private val enAttente = AtomicBoolean(false)

    @Synchronized
    fun stop() { actif = false; fil?.interrupt(); fil = null }
}
