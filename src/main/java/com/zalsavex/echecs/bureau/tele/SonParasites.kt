/*
 * Synthesizes a constant crackling noise on a daemon thread and streams it as 16-bit mono PCM at
 * 22050 Hz to a Java Sound line. Other threads steer it only through volatile fields: actif and
 * niveau set the target loudness, and piou starts a short chirp. No sound plays until demarrer is
 * called. arreter raises the stop flag and interrupts the thread, which then closes the line.
 */
package com.zalsavex.echecs.bureau.tele

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import kotlin.random.Random

/** Grésillements télévisuels synthétisés sur un fil dédié — texture pure, sans ton. */
internal class SonParasites {
    /** intensité du signal */
    @Volatile var niveau: Double = 0.0
    @Volatile var actif: Boolean = false
    /**
     * Samples left in the current chirp; piou sets 6000, about 0.27 s.
     */
    @Volatile private var cri = 0
    private var fil: Thread? = null
    @Volatile private var fin = false

    fun demarrer() {
        // A repeated call while a thread exists does nothing.
        if (fil != null) return
        fin = false
        fil = Thread({ boucle() }, "son-parasites").apply { isDaemon = true; start() }
    }

    fun arreter() { fin = true; fil?.interrupt(); fil = null }

    /** « piou » : bref cri modulé. */
    fun piou() { cri = 6000 }

    private fun boucle() {
        val fmt = AudioFormat(SR.toFloat(), 16, 1, true, false)
        val ligne = try {
            AudioSystem.getSourceDataLine(fmt).apply {
                // The line buffer is SR*2/5 = 8820 bytes, about 0.2 s of audio.
                open(fmt, SR * 2 / 5); start()
            }
        } catch (e: Throwable) { return }
        // The fixed seed replays the same noise sequence on every start.
        val hasard = Random(11)
        // 441 samples make a 20 ms block, at two bytes each.
        val bloc = SR / 50
        val buf = ByteArray(bloc * 2)
        var phase = 0.0; var lp = 0.0; var t = 0.0; var gain = 0.0
        var hum = 0.0; var bruitFiltre = 0.0; var phCri = 0.0; var crachat = 0.0
        try {
            while (!fin && !Thread.currentThread().isInterrupted) {
                val cible = if (actif) niveau.coerceIn(0.0, 1.0) else 0.0
                for (i in 0 until bloc) {
                    t += 1.0 / SR
                    // A one-pole smoother eases gain toward the target, so level changes ramp
                    // instead of clicking.
                    gain += (cible - gain) * 0.002
                    val bzz = if (sin(2 * Math.PI * (3.4 + gain * 2.5) * t) > 0.15) 1.0 else 0.0
                    val f = 95 + 30 * sin(t * 1000 / 230) + gain * 40 * hasard.nextDouble()
                    phase += f / SR; if (phase > 1) phase -= 1
                    lp += (phase * 2 - 1 - lp) * 0.18
                    hum += 50.0 / SR; if (hum > 1) hum -= 1
                    val carre = if (hum < 0.5) 1.0 else -1.0
                    // Every 220 samples there is an 18% chance of a louder noise burst.
                    if (i % 220 == 0) crachat = if (hasard.nextDouble() < 0.18) 1.0 else 0.0
                    val b = hasard.nextDouble() * 2 - 1
                    bruitFiltre += (b - bruitFiltre) * 0.55
                    var v = gain * (0.30 * bzz * lp + 0.07 * carre * 0.6 +
                            (0.16 + 0.20 * crachat) * (b - bruitFiltre * 0.5) * 0.60)
                    if (cri > 0) {
                        cri--
                        phCri += (2300.0 + (1300.0 * ((6000 - cri) % 3500) / 3500)) / SR
                        // The chirp switches on and off every 1800 samples.
                        v += 0.12 * sin(2 * Math.PI * phCri) * (if ((cri / 1800) % 2 == 0) 1.0 else 0.0)
                    }
                    val s = (v.coerceIn(-1.0, 1.0) * 32000).toInt()
                    // Each sample is written as little-endian signed 16-bit, matching the format.
                    buf[2 * i] = (s and 0xff).toByte(); buf[2 * i + 1] = (s shr 8).toByte()
                }
                // Once the smoothed gain has faded with no target and no chirp, the block is
                // discarded.
                if (gain < 0.0005 && cible == 0.0 && cri == 0) {
                    Thread.sleep(40) // silence : on n'alimente pas la ligne
                    continue
                }
                // A full line buffer blocks here, which paces the loop to real time.
                ligne.write(buf, 0, buf.size)
            }
        } catch (e: Throwable) {
        } finally {
            try { ligne.stop(); ligne.close() } catch (e: Throwable) {}
        }
    }

    private companion object { const val SR = 22050 }
}
