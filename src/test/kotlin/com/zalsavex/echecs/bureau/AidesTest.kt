/*
 * Tests two helpers of the board window without real timers or clicks. DecisionAvantCoup receives
 * a scheduler that only records callbacks, so the test fires each timer by hand and checks when
 * the follow-up runs. CoupEnAvance is fed square touches on given positions and asked what to
 * play.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.Position
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Les règles de la pause avant la réponse et du coup préparé d'avance. */
class AidesTest {
    @Test
    fun `la pause avant la reponse part seule, se reprend, et attend pendant une explication`() {
        val minuteurs = ArrayList<() -> Unit>()
        // 1000 is passed as the delay, and the lambda stores each timer callback instead of
        // scheduling it.
        val d = DecisionAvantCoup(1000) { _, f -> minuteurs += f }
        var suites = 0
        d.ouvrir { suites++ }
        d.armer()                       // le premier minuteur devient sans effet
        minuteurs[0](); assertEquals(0, suites)
        // The second recorded timer, the one set by armer, runs the follow-up exactly once.
        minuteurs[1](); assertEquals(1, suites)
        assertFalse(d.continuer())      // déjà partie
        var explication = true
        d.enExplication = { explication }
        d.ouvrir { suites++ }
        // While enExplication returns true, the timer fires without running the follow-up. After
        // reprendre, the next timer runs the callback given to reprendre and not the follow-up.
        minuteurs.last()(); assertEquals(1, suites)
        explication = false
        var annule = false
        d.reprendre { annule = true }
        minuteurs.last()()
        assertEquals(1, suites); assertEquals(true, annule)
    }

    @Test
    fun `le coup d'avance se pose en deux clics et se verifie au moment de jouer`() {
        val p = Position.depart()
        val a = CoupEnAvance()
        a.toucher(p, true, 28)          // case vide : ignoré
        a.toucher(p, true, 12); a.toucher(p, true, 12)   // même case : annulé
        assertFalse(a.prevu)
        // e2 (12) to e4 (28) is kept and checked for legality when aJouer is called; e2 to e5 (36)
        // fails that check, so aJouer returns null.
        a.toucher(p, true, 12); a.toucher(p, true, 28)
        assertEquals(Coup(12, 28), a.aJouer(p))
        a.toucher(p, true, 12); a.toucher(p, true, 36)   // illégal : abandonné
        assertNull(a.aJouer(p))
        val promo = Position.depuisFen("8/4P3/8/8/8/8/k7/4K3 w - - 0 1")
        a.toucher(promo, true, 52); a.toucher(promo, true, 60)
        // A pawn going from e7 to e8 gets promotion piece 5 without being asked.
        assertEquals(Coup(52, 60, 5), a.aJouer(promo))
    }
}
