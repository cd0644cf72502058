package com.zalsavex.echecs.bureau

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent

/** Synthèse sonore à la volée : PCM mono 16 bits. */
object Audio {
    const val F = 44100.0
    private val format = AudioFormat(F.toFloat(), 16, 1, true, false)
    /**
     * One thread runs clips in submission order. Being a daemon thread, it does not keep the JVM
     * alive.
     */
    private val minuterie = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "sons").apply { isDaemon = true }
    }

    /** Échantillons (flottants entre -1 et 1) en PCM 16 bits little-endian, volume borné. */
    fun pcm(e: DoubleArray, volume: Double = 1.0): ByteArray {
        val b = ByteArray(e.size * 2)
        for (i in e.indices) {
            val v = (e[i] * volume).coerceIn(-1.0, 1.0)
            // Scaled to 32000 rather than 32767. For example, 1.0 gives 32000 = 0x7D00, stored low
            // byte first as 0x00, 0x7D.
            val s = (v * 32000).toInt()
            b[2 * i] = (s and 0xff).toByte()
            b[2 * i + 1] = ((s shr 8) and 0xff).toByte()
        }
        return b
    }

    /** Joue un clip PCM, [apres] secondes plus tard. Un échec audio est ignoré. */
    fun jouer(octets: ByteArray, apres: Double = 0.0) {
        // An empty clip never touches the audio system.
        if (octets.isEmpty()) return
        val lancer = Runnable {
            try {
                val c = AudioSystem.getClip()
                // Each clip closes itself on STOP, so its line is released after playback.
                c.addLineListener { ev -> if (ev.type == LineEvent.Type.STOP) c.close() }
                c.open(format, octets, 0, octets.size)
                c.start()
            } catch (_: Exception) { /* pas de périphérique audio : on reste muet */ }
        }
        // The delay is converted to milliseconds. For example, 0.25 s gives 250 ms.
        if (apres <= 0.0) minuterie.execute(lancer)
        else minuterie.schedule(lancer, (apres * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    /** Échantillonne une fonction (temps, indice) -> amplitude sur [duree] secondes. */
    fun echantillons(duree: Double, f: (t: Double, i: Int) -> Double): DoubleArray {
        // The sample count is truncated. For example, 0.5 s gives 22050 samples.
        val n = (duree * F).toInt()
        val e = DoubleArray(n)
        for (i in 0 until n) e[i] = f(i / F, i)
        return e
    }

    /** Superpose deux tampons ; [decal] = décalage en secondes du second. */
    fun melanger(a: DoubleArray, b: DoubleArray, decal: Double): DoubleArray {
        val d = (decal * F).toInt()
        // The buffer is long enough for both. For example, a = 100 samples, b = 50 and d = 80 give
        // 130 samples, and the overlap is summed.
        val r = DoubleArray(maxOf(a.size, d + b.size))
        for (i in a.indices) r[i] += a[i]
        for (i in b.indices) r[d + i] += b[i]
        return r
    }
}
