/*
 * Base class for the UI tests. With one instance per class, it opens the main Fenetre once on the
 * Swing thread before all tests and disposes of it after them. Two preference flags are set to
 * true before the window is built. The helpers walk the component tree, run code on the Swing
 * thread and wait for a condition.
 */
package com.zalsavex.echecs.bureau

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities

/** La fenêtre principale telle que l'application la construit (sous Xvfb), pour les tests qui la pilotent. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class AvecFenetre {
    protected lateinit var f: Fenetre

    @BeforeAll
    fun ouvrirFenetre() {
        Prefs.mettre("pseudoDemande", true)
        Prefs.mettre("chesscom.demande", true)
        SwingUtilities.invokeAndWait { f = Fenetre().apply { isVisible = true } }
    }

    @AfterAll
    fun fermerFenetre() = SwingUtilities.invokeAndWait { f.dispose() }

    /** Les composants du type, en profondeur d'abord, la racine comprise. */
    protected fun <T> tous(r: Component, type: Class<T>): List<T> = (if (type.isInstance(r)) listOf(type.cast(r)) else emptyList()) +
        ((r as? Container)?.components?.flatMap { tous(it, type) } ?: emptyList())

    /**
     * Runs the block on the Swing thread and waits for its result; the unchecked cast lets a
     * nullable T come back as it is.
     */
    protected fun <T> edt(bloc: () -> T): T { var r: T? = null; SwingUtilities.invokeAndWait { r = bloc() }; @Suppress("UNCHECKED_CAST") return r as T }

    protected fun attendre(ms: Long = 10_000, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        // Polls the condition on the Swing thread every 50 ms and fails with "délai dépassé" once
        // the limit has passed, 10 seconds by default.
        while (!edt(condition)) { check(System.currentTimeMillis() < fin) { "délai dépassé" }; Thread.sleep(50) }
    }
}
