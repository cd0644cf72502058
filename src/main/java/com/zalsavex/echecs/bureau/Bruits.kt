package com.zalsavex.echecs.bureau

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Шумы фигур: WAV-сэмплы из ресурсов или короткие PCM-сэмплы,
 * сгенерированные на лету; и те и другие кэшируются.
 */
object Bruits {
    /**
     * Keyed by the full name, suffix included, so "glisse2" and "glisse3" are built and kept
     * separately. Entries are never evicted, and an empty result is cached too, so a failed WAV is
     * not retried.
     */
    private val cache = HashMap<String, DoubleArray>()

    var actifs: Boolean
        get() = Prefs.bool("bruitsPieces", true)
        set(v) { Prefs.mettre("bruitsPieces", v) }

    /** Громкость 0…1 (в настройках хранится как 0…100). */
    var volume: Double
        get() = Prefs.int_("volumeBruits", 80).coerceIn(0, 100) / 100.0
        set(v) { Prefs.mettre("volumeBruits", Math.round(v.coerceIn(0.0, 1.0) * 100).toInt()) }

    fun jouer(nom: String, apres: Double = 0.0, volume: Double = 1.0) {
        // Returns before the cache lookup, so nothing is synthesized or loaded while sounds are
        // off or the volume is near zero.
        if (!actifs || this.volume <= 0.001) return
        // Synthesis runs while the lock is held, so a concurrent caller waits for the first build
        // instead of building the same sound twice.
        val ds = synchronized(cache) {
            cache.getOrPut(nom) {
                // Префикс "fichier:" — WAV-сэмпл из ресурсов, иначе синтез.
                if (nom.startsWith("fichier:")) lireWav(nom.removePrefix("fichier:")) else fabriquer(nom)
            }
        }
        // The gain is the per-call volume times the setting, e.g. 1.0 × 0.8 = 0.8.
        Audio.jouer(Audio.pcm(ds, volume * this.volume), apres)
    }

    /**
     * Звук хода: WAV-файл заданного (или выбранного в настройках) звука перемещения;
     * ничего не играет, если у него нет файла.
     */
    fun deplacement(apres: Double = 0.0, choix: SonDeplacement? = null) {
        val f = (choix ?: SonDeplacement.choix).fichier ?: return
        jouer("fichier:$f", apres)
    }

    /** WAV из ресурсов → моно 16 бит 44100 Гц → DoubleArray; пусто при ошибке. */
    fun lireWav(nom: String): DoubleArray = try {
        // A missing resource throws at !!, and the catch below turns that into an empty array.
        val bytes = Bruits::class.java.getResourceAsStream("/sons/$nom.wav")!!
            .use { flux ->
                AudioSystem.getAudioInputStream(flux.buffered()).use { brut ->
                    val cible = AudioFormat(
                        Audio.F.toFloat(), 16, 1, true, false
                    )
                    // Converts only when the stream isn't already 44100 Hz mono signed 16-bit
                    // little-endian.
                    val pcm =
                        if (brut.format.matches(cible)) brut
                        else AudioSystem.getAudioInputStream(cible, brut)
                    pcm.readAllBytes()
                }
            }
        // The low byte is masked so its sign doesn't spread, and toShort restores the sign of the
        // high byte. Dividing by 32000 lets -32768 map to about -1.024. An odd trailing byte is
        // dropped.
        DoubleArray(bytes.size / 2) { i ->
            ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8))
                .toShort() / 32000.0
        }
    } catch (e: Exception) { doubleArrayOf() }

    // --- синтез ---

    /** Псевдо-шум, детерминированный по индексу (одинаковый между вызовами). */
    private fun bruit(i: Int, graine: Int = 0): Double {
        // Infix xor binds looser than + and *, so this is (i·a + 12345) xor graine. Int overflow
        // wraps.
        var x = i * 1103515245 + 12345 xor graine
        x = x xor (x ushr 13); x *= 0x5bd1e995; x = x xor (x ushr 15)
        // Reading x as unsigned keeps the remainder in 0..19999, so the result lies in [-1, 1).
        return ((x.toUInt() % 20000u).toInt() / 10000.0) - 1.0
    }

    /**
     * Фильтрованный шум: две ступени однополюсного фильтра с частотой среза coupure(u)
     * и огибающей env(u), где u — доля длительности от 0 до 1.
     */
    private fun souffle(duree: Double, graine: Int, coupure: (Double) -> Double,
                        env: (Double) -> Double): DoubleArray {
        // E.g. 0.30 s → 13230 samples.
        val n = (duree * Audio.F).toInt()
        var lp1 = 0.0; var lp2 = 0.0
        // lp1 and lp2 carry over from sample to sample, which relies on the array being filled in
        // index order.
        return DoubleArray(n) { i ->
            val t = i / Audio.F
            val u = t / duree
            val fc = coupure(u)
            // E.g. fc = 2500 Hz gives a ≈ 1 − e^−0.356 ≈ 0.30.
            val a = 1 - exp(-2 * PI * fc / Audio.F)      // коэффициент однополюсного фильтра
            lp1 += a * (bruit(i, graine) - lp1)          // первая ступень (отсекает выше fc)
            lp2 += a * (lp1 - lp2)                       // вторая ступень
            (lp1 - 0.6 * lp2) * env(u)
        }
    }

    /** Лёгкий стук: два тона с быстрым затуханием + шорох. */
    private fun toc(duree: Double, f1: Double, f2: Double, amp: Double, claquant: Double): DoubleArray =
        Audio.echantillons(duree) { t, i ->
            val e = exp(-t * 60.0)
            amp * e * (0.6 * sin(2 * PI * f1 * t) + 0.3 * sin(2 * PI * f2 * t)) +
                claquant * exp(-t * 180.0) * bruit(i, 7)
        }

    /**
     * Unknown names return an empty array, which jouer caches like any other.
     */
    private fun fabriquer(nom: String): DoubleArray = when {
        // Длина скольжения зависит от числа пройденных клеток: дальше — длиннее.
        nom.startsWith("glisse") -> {
            // "glisse3" → 0.120 + 0.135 = 0.255 s. A missing or non-numeric suffix counts as one
            // square.
            val cases = nom.drop(6).toDoubleOrNull() ?: 1.0
            souffle((0.120 + 0.045 * cases), 3,
                { u -> 1800 + 2600 * sin(PI * u) },
                { u -> 2.6 * minOf(1.0, u * 8) * (1 - u).pow(1.4) })
        }
        // «Бьющееся сердце»: пары мягких ударов (lub-DUB) на длительность в мс из имени,
        // всё чаще к концу.
        nom.startsWith("coeur") -> {
            // "coeur900" → 0.9 s, and 900 ms is also the default.
            val dureeTpl = (nom.drop(5).toDoubleOrNull() ?: 900.0) / 1000.0
            var out = doubleArrayOf()
            var tpl = 0.0
            var pas = 0.20
            // The step shrinks by 0.86 per beat down to 75 ms, giving starts at 0, 0.20, 0.372,
            // 0.520…; the second hit of each pair lands 0.38 step later.
            while (tpl < dureeTpl - 0.04) {
                val fort = 0.55 + 0.45 * tpl / dureeTpl     // ускоряется + наливается к концу
                out = Audio.melanger(out, battement(fort), tpl)
                out = Audio.melanger(out, battement(fort * 0.6), tpl + pas * 0.38)
                tpl += pas
                pas = maxOf(0.075, pas * 0.86)
            }
            out
        }
        nom == "pose" -> toc(0.090, 210.0, 470.0, 0.55, 0.18)

        nom == "echec" -> {
            // «Тревога шаха»: двухчастотная нота (~392/415 Гц) с быстрой атакой и затуханием.
            Audio.echantillons(0.45) { t, _ ->
                val env = minOf(1.0, t * 200.0) * exp(-t * 6.0)
                // The arguments are angular frequencies. The third is twice the first, an octave
                // above.
                0.28 * env * (sin(2463.0086404143976 * t) + sin(2609.406858071682 * t) +
                    0.3 * sin(4926.017280828795 * t))
            }
        }

        nom == "prise" -> Audio.melanger(
            toc(0.100, 520.0, 1250.0, 0.60, 0.45),
            toc(0.090, 330.0, 760.0, 0.50, 0.30), 0.022)
            .let { Audio.melanger(it, souffle(0.16, 21, { 2500.0 }, { u -> 0.9 * (1 - u) * (0.5 + 0.5 * sin(u * 60)) }), 0.05) }

        nom == "saut" -> souffle(0.30, 11,
            { u -> 500 + 4500 * sin(PI * u) },
            { u -> 3.2 * sin(PI * u) * sin(PI * u) })

        nom == "promotion" -> {
            // Быстрый восходящий арпеджио (G5 B5 D6 G6).
            var out = doubleArrayOf()
            val notes = listOf(784.0, 988.0, 1175.0, 1568.0)
            notes.forEachIndexed { k, f ->
                val t0 = 0.07 * k
                out = Audio.melanger(out, Audio.echantillons(0.30) { t, _ ->
                    0.30 * exp(-t * 9.0) * sin(2 * PI * f * t)
                }, t0)
            }
            out
        }

        nom == "explosion" -> {
            // Взрыв: низкий удар + рокот (фильтрованный шум) + короткий треск и мелкие «осколки».
            val choc = Audio.echantillons(0.45) { t, _ ->
                val env = exp(-t * 7.0)
                // The phase is 2π(70t − 30t²), so the pitch falls from 70 Hz to about 43 Hz at
                // 0.45 s.
                0.9 * env * sin(2 * PI * (70 - 30 * t) * t)         // низкая волна с падающей частотой
            }
            val grondement = souffle(0.45, 31, { u -> 1400 * (1 - u) + 120 },
                { u -> 4.5 * minOf(1.0, u * 60) * (1 - u).pow(2.0) })
            val craquement = souffle(0.06, 41, { 7000.0 },
                { u -> 4.0 * (1 - u).pow(3.0) })                    // короткий треск в начале
            var out = Audio.melanger(Audio.melanger(grondement, choc, 0.0), craquement, 0.0)
            // редкие высокие «колкие» осколки
            listOf(0.12, 0.17, 0.21, 0.26, 0.33).forEachIndexed { k, t0 ->
                out = Audio.melanger(out, toc(0.05, 900.0 + k * 180, 2100.0, 0.18, 0.12), t0)
            }
            out
        }

        else -> doubleArrayOf()
    }

    /** Один глубокий «удар сердца»: короткий низкий тон с быстрым затуханием (fort = громкость). */
    private fun battement(fort: Double): DoubleArray = Audio.echantillons(0.12) { t, _ ->
        fort * exp(-t * 38.0) * (sin(2 * PI * 52.0 * t) + 0.5 * sin(2 * PI * 95.0 * t))
    }

    /** Расстояние по Чебышёву между двумя клетками 0..63 (вертикаль/горизонталь). */
    fun distance(de: Int, vers: Int): Int =
        maxOf(abs(de % 8 - vers % 8), abs(de / 8 - vers / 8))
}
