package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit

/** Mesure de l'empreinte mémoire (RAM + VRAM GPU) du jeu et de chaque modèle IA.
 *  Via nvidia-smi (NVIDIA) ou PowerShell (GPU dédié Windows). */
object Systeme {

    private val windows = System.getProperty("os.name").lowercase().contains("win")

    /** Lance une commande avec TIMEOUT dur (une commande bloquée ne doit
     *  jamais figer le démarrage). Retourne la sortie texte, ou null. */
    internal fun lancer(cmd: Array<String>, delaiS: Long = 8): String? = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is read on another thread while waitFor applies the timeout to the process, so
        // the child never stalls on a full output pipe and a stuck read cannot outlast the timeout.
        val sortie = java.util.concurrent.CompletableFuture.supplyAsync { p.inputStream.readBytes().toString(Charsets.UTF_8) }
        if (!p.waitFor(delaiS, TimeUnit.SECONDS)) { p.destroyForcibly(); null } else sortie.get(delaiS, TimeUnit.SECONDS)
    } catch (_: Exception) { null }

    /** Mémoire RSS (Mo) d'une image de processus (ex. "llama-server"), -1 si absent. */
    fun memoireProcessus(image: String): Long = if (windows) {
        // The last CSV field is memory in KB, for example "123 456 K". Keeping only the digits
        // gives 123456, and dividing by 1024 gives 120 Mo.
        lancer(arrayOf("tasklist", "/FI", "IMAGENAME eq $image.exe", "/FO", "CSV", "/NH"))
            ?.lineSequence()?.firstOrNull { it.startsWith("\"$image.exe\"", true) }
            ?.split("\",\"")?.last()?.filter { it.isDigit() }?.toLongOrNull()?.div(1024) ?: -1L
    } else {
        // ps reports RSS in KB. When several processes share the name, the largest one is kept.
        lancer(arrayOf("ps", "-C", image, "-o", "rss="))
            ?.lineSequence()?.mapNotNull { it.trim().toLongOrNull() }?.maxOrNull()?.div(1024) ?: -1L
    }

    /** (total, utilisé, nom) de la VRAM GPU en Mo ; tout à -1 si indisponible. */
    private fun vram(): Triple<Long, Long, String> {
        // NVIDIA : nvidia-smi
        val nv = lancer(arrayOf("nvidia-smi", "--query-gpu=name,memory.total,memory.used",
            "--format=csv,noheader,nounits"), 4)?.lineSequence()?.firstOrNull()
            ?.split(",")?.map { it.trim() }
        // Only the first GPU line is used, and only when its total is numeric.
        if (nv != null && nv.size >= 3 && nv[1].toLongOrNull() != null)
            return Triple(nv[1].toLong(), nv[2].toLongOrNull() ?: -1, nv[0])
        // Fallback Windows : mémoire GPU dédiée utilisée (compteurs de perf) + nom du GPU.
        if (windows) {
            // Adds up dedicated usage across all adapters in bytes and converts it to MB. Prints
            // "used|name".
            val ps = "\$u=(Get-Counter '\\GPU Adapter Memory(*)\\Dedicated Usage' -ErrorAction SilentlyContinue).CounterSamples | Measure-Object CookedValue -Sum; " +
                "\$n=(Get-CimInstance Win32_VideoController | Select-Object -First 1).Name; " +
                "\"\$([long](\$u.Sum/1MB))|\$n\""
            val s = lancer(arrayOf("powershell", "-NoProfile", "-Command", ps), 10)?.trim()
                ?.lineSequence()?.lastOrNull()?.split("|")
            // The fallback has no total, so the total stays -1.
            if (s != null && s.size >= 2) return Triple(-1L, s[0].toLongOrNull() ?: -1, s[1])
        }
        return Triple(-1L, -1L, "")
    }

    /** Mesure complète. [llmActif] = un serveur IA de commentaire tourne. */
    fun mesurer(reseauMo: Long, llmActif: Boolean): MesureSysteme {
        // Null on JVMs without the com.sun extension. Every CPU and RAM field then falls back to
        // its default.
        val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        val (vramTotale, vramUtilisee, gpu) = vram()
        val modeles = listOf(
            tr("Réseau de neurones (coups)", "Neural network (moves)") to reseauMo,
            tr("Voix des personnages", "Character voices") to memoireProcessus("tts-server"),
            tr("IA de commentaire", "Commentary AI") to
                (if (llmActif) memoireProcessus("llama-server") else -1L),
        )
        return MesureSysteme(
            cpuSysteme = os?.cpuLoad?.takeIf { it >= 0 } ?: -1.0,
            cpuJeu = os?.processCpuLoad?.takeIf { it >= 0 } ?: -1.0,
            ramTotaleMo = (os?.totalMemorySize ?: -1L) / 1048576,
            ramLibreMo = (os?.freeMemorySize ?: -1L) / 1048576,
            vramTotaleMo = vramTotale,
            vramUtiliseeMo = vramUtilisee,
            modeles = modeles,
            gpu = gpu,
        )
    }
}
