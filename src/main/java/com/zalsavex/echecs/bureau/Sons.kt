package com.zalsavex.echecs.bureau

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Sons des coups : fabriqués en numérique au premier appel et mis en cache.
 * Le joueur choisit le sien.
 */
object Sons {
    private val cache = HashMap<SonCoup, ByteArray>()

    /**
     * Settings hold the ordinal, so reordering SonCoup changes saved choices. An out-of-range
     * value falls back to BOIS.
     */
    fun getChoix(): SonCoup =
        SonCoup.entries.getOrElse(Prefs.int_("sonCoup", SonCoup.BOIS.ordinal)) { SonCoup.BOIS }

    fun setChoix(v: SonCoup) = Prefs.mettre("sonCoup", v.ordinal)

    /** Joue le son choisi pour un coup de l'ordinateur, après le délai donné. */
    fun coupOrdinateur(apres: Double = 0.0) = jouer(getChoix(), apres)

    fun jouer(s: SonCoup, apres: Double = 0.0) {
        if (s == SonCoup.AUCUN) return
        // Each sound is built once, on first play. The lock keeps concurrent callers from building
        // it twice.
        val son = synchronized(cache) { cache.getOrPut(s) { Audio.pcm(fabriquer(s), 0.9) } }
        Audio.jouer(son, apres)
    }

    /** Bruit pseudo-aléatoire reproductible (coup de bois). */
    private fun bruit(i: Int): Double {
        // Int overflow wraps, so the same i always gives the same value. The result lies in [-1,
        // 0.999].
        var x = i * 1103515245 + 12345
        x = x xor (x ushr 13)
        x *= 1540483477
        x = x xor (x ushr 15)
        return ((x.toUInt() % 2000u).toInt() / 1000.0) - 1
    }

    private fun fabriquer(s: SonCoup): DoubleArray = when (s) {
        // Coup de bois : frappe sèche + résonance.
        SonCoup.BOIS -> Audio.echantillons(0.09) { t, i ->
            val env = exp(-t * 70)
            env * (0.6 * sin(2 * PI * 190 * t) + 0.35 * sin(2 * PI * 420 * t)) +
                env * 0.25 * bruit(i)
        }
        // Petite clochette.
        SonCoup.CLOCHETTE -> Audio.echantillons(0.7) { t, _ ->
            val env = exp(-t * 6)
            env * (0.55 * sin(2 * PI * 1320 * t) + 0.25 * sin(2 * PI * 2640 * t) +
                0.12 * sin(2 * PI * 3960 * t))
        }
        // Bip électronique de montre.
        SonCoup.BIP -> {
            // Linear fade-in and fade-out, each 1/400 s = 2.5 ms, avoid clicks at the edges.
            val un = Audio.echantillons(0.08) { t, _ ->
                0.45 * sin(2 * PI * 880 * t) * min(1.0, t * 400) * min(1.0, (0.08 - t) * 400)
            }
            // Two identical beeps separated by 2646 silent samples.
            un + DoubleArray(2646) + un
        }
        // Carillon (deux notes agréables).
        SonCoup.CARILLON -> Audio.melanger(note(784.0), note(523.0), 0.16)
        // Petite goutte (bulle montante).
        SonCoup.GOUTTE -> Audio.echantillons(0.18) { t, _ ->
            val f = 600 + 1400 * t / 0.18
            // f climbs linearly from 600 to 2000 over the 0.18 s.
            exp(-t * 22) * 0.6 * sin(2 * PI * f * t)
        }
        // jouer returns before reaching this; the branch only keeps the when exhaustive.
        SonCoup.AUCUN -> DoubleArray(0)
    }

    private fun note(f: Double) = Audio.echantillons(0.45) { t, _ ->
        exp(-t * 7) * (0.5 * sin(2 * PI * f * t) + 0.2 * sin(2 * PI * f * 2 * t))
    }
}
