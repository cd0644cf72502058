package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.io.File
import java.lang.management.ManagementFactory
import javax.swing.SwingUtilities

/**
 * Détecte le matériel de la machine et en déduit un profil (Léger,
 * Moyen, Fort) ainsi que les modules qu'il est permis d'installer.
 */
object ProfilMateriel {

    private val windows: Boolean =
        System.getProperty("os.name").lowercase().contains("win")

    /** Marge de disque (Mo) qui doit rester libre en plus de chaque
     *  module pour que son installation soit permise. */
    const val MARGE_MO = 1024L

    @Volatile
    var materiel: Materiel? = null
        private set
    @Volatile
    var frais: Boolean = false
        private set
    private val attente = mutableListOf<() -> Unit>()

    /** Matériel → profil, par seuils prudents. */
    fun calculer(m: Materiel): Profil = when {
        // Any one weak point forces Léger, and this test runs before the Fort one, so 16 Go of RAM
        // on 2 cores is still Léger.
        m.ramMo < 7500 || m.coeurs < 4 || !(m.aCarteDediee || m.vulkan) ->
            Profil.LEGER
        m.ramMo >= 15000 && m.vramDedieeMo >= 6000 -> Profil.FORT
        else -> Profil.MOYEN
    }

    /**
     * Matériel → permissions. Chaque module n'est permis que si le
     * profil le supporte et que le disque garde MARGE_MO libres en plus
     * (ou si la place libre est inconnue).
     */
    fun permissions(
        p: Profil, m: Materiel,
        tailleVoixMo: Long = InstallationQwen.TAILLE_TOTALE / (1024 * 1024),
        tailleIaMo: Long = InstallationLlm.TAILLE_TOTALE / (1024 * 1024),
        tailleWhisperMo: Long = InstallationWhisper.TAILLE_TOTALE / (1024 * 1024)
    ): Permissions {
        // A negative value means the free space is unknown, which permits the module; a 5000 Mo
        // module otherwise needs 6024 Mo free.
        fun place(mo: Long) = m.disqueLibreMo < 0 ||
            m.disqueLibreMo >= mo + MARGE_MO
        return Permissions(
            // Voix : dès Moyen, avec une carte dédiée ou Vulkan.
            voixRealistes = p != Profil.LEGER && (m.vulkan || m.aCarteDediee) && place(tailleVoixMo),
            // Modèle de langage : Fort seulement.
            iaLocale = p == Profil.FORT && place(tailleIaMo),
            // Whisper : selon les cœurs et la mémoire, quel que soit le profil.
            whisper = m.coeurs >= 4 && m.ramMo >= 3500 && place(tailleWhisperMo),
            // Fort seulement.
            whisperCarte = p == Profil.FORT && place(1020 + 40)
        )
    }

    // ——— Réglage forcé :
    //     0 = automatique · 1 = Léger · 2 = Moyen · 3 = Fort.

    var force: Int
        get() = Prefs.int_("profil.force", 0).coerceIn(0, 3)
        set(v) { Prefs.mettre("profil.force", v.coerceIn(0, 3)) }

    /** Profil réellement appliqué. Tant que la détection n'a pas fini,
     *  on joue prudemment (Moyen). */
    val profil: Profil
        get() {
            // A forced setting wins over detection; 1 to 3 map to Profil.entries in declaration
            // order.
            if (force > 0) return Profil.entries[force - 1]
            val m = materiel ?: return Profil.MOYEN
            return calculer(m)
        }

    val permis: Permissions
        get() {
            // Until a result is posted, every module is permitted.
            val m = materiel ?: return Permissions(
                voixRealistes = true, iaLocale = true, whisper = true, whisperCarte = true)
            return permissions(profil, m)
        }

    fun texte(): String {
        val m = materiel
            ?: return tr("Votre ordinateur : examen en cours…",
                "Your computer: checking…")
        return tr("Votre ordinateur : ", "Your computer: ") + m.texte() +
            " → " + tr("réglage choisi : ", "chosen setting: ") +
            profil.nom + " (" + profil.explication + ")" +
            (if (force > 0) tr(" — forcé", " — forced") else "") +
            (if (m.disqueLibreMo in 0..2999)
                tr(" · peu de place sur le disque (" +
                    "${m.disqueLibreMo / 1024} Go libres)",
                    " · little disk space (${m.disqueLibreMo / 1024} GB free)")
            else "")
    }

    /**
     * Lancement : le dernier résultat en cache sert tout de suite, puis
     * la vraie détection tourne en fond, est mise en cache et remplace
     * le résultat posé.
     */
    fun demarrer() {
        // The cached hardware is paired with the current free space, since disk space changes
        // between launches.
        val cache = Materiel.deTexte(Prefs.texte("materiel.cache"), disqueLibreMo())
        if (cache != null) materiel = cache
        Thread({
            // Any failure falls back to repli(), so fini always runs and waiting actions are never
            // left queued.
            val m = try { detecter() } catch (e: Exception) { repli() }
            Prefs.mettreTout(mapOf(
                "materiel.cache" to m.enTexte(),
                "materiel.signature" to signature()))
            // fini runs on the Swing thread, so the queued actions run there too.
            SwingUtilities.invokeLater { fini(m) }
        }, "materiel").apply { isDaemon = true }.start()
    }

    /** Pose le résultat frais et exécute les actions en attente. */
    private fun fini(m: Materiel) {
        materiel = m
        // frais is set before the actions run, so an ensuite call made inside one of them runs at
        // once.
        frais = true
        // Running from a copy keeps the loop independent of anything added to attente meanwhile.
        val l = ArrayList(attente)
        attente.clear()
        l.forEach { it() }
    }

    /** Exécute f tout de suite si la détection est finie, sinon à sa fin. */
    fun ensuite(f: () -> Unit) { if (frais) f() else attente.add(f) }

    /** Applique un matériel donné (essai). */
    fun appliquerPourEssai(m: Materiel?) { materiel = m; frais = m != null }

    /** Mémoire vive totale en Mo (0 si inconnue). */
    private fun ramMo(): Long =
        ((ManagementFactory.getOperatingSystemMXBean()
            as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize ?: 0L) / (1024 * 1024)

    /** Signature grossière du matériel : mémoire, processeurs, architecture. */
    private fun signature(): String =
        "${ramMo() / 512}|${Runtime.getRuntime().availableProcessors()}|${System.getProperty("os.arch")}"

    /** Place libre (Mo) sur le disque du dossier de données de l'appli,
     *  sous %APPDATA% ou à défaut le dossier personnel ; -1 si inconnue. */
    fun disqueLibreMo(): Long = try {
        val dossier = (System.getenv("APPDATA")?.let { File(it) }
            ?: File(System.getProperty("user.home"))).resolve("Atelierix/Echecs")
        // The folder is created first because usableSpace gives 0 for a path that does not exist.
        dossier.mkdirs()
        dossier.usableSpace / (1024 * 1024)
    } catch (e: Exception) { -1L }

    // ——— La détection elle-même

    fun detecter(): Materiel = if (windows) detecterWindows() else repli()

    private fun detecterWindows(): Materiel {
        // Un seul appel PowerShell : CPU, GPU, mémoire vidéo du registre.
        val ps = """${'$'}c=Get-CimInstance Win32_Processor | Select-Object -First 1; "CPU|${'$'}(${'$'}c.Name)|${'$'}(${'$'}c.NumberOfCores)"; Get-CimInstance Win32_VideoController | ForEach-Object { "GPU|${'$'}(${'$'}_.Name)|${'$'}(${'$'}_.AdapterRAM)" }; Get-ItemProperty 'HKLM:\SYSTEM\ControlSet001\Control\Class\{4d36e968-e325-11ce-bfc1-08002be10318}\0*' -ErrorAction SilentlyContinue | ForEach-Object { "VRAM|${'$'}(${'$'}_.DriverDesc)|${'$'}(${'$'}_.'HardwareInformation.qwMemorySize')" }"""
        val s = Systeme.lancer(arrayOf(
            "powershell", "-NoProfile", "-NonInteractive", "-Command", ps), 15) ?: ""
        var cpuNom = System.getenv("PROCESSOR_IDENTIFIER") ?: ""
        var coeurs = Runtime.getRuntime().availableProcessors()
        val cartes = linkedMapOf<String, Long>()
        for (l in s.lines()) {
            val p = l.trim().split("|")
            // Blank or malformed lines, PowerShell errors included, are skipped.
            if (p.size < 3) continue
            when (p[0]) {
                "CPU" -> {
                    if (p[1].isNotBlank()) cpuNom = p[1].trim().replace(Regex("\\s+"), " ")
                    // A missing or non-positive core count keeps the logical processor count.
                    p[2].toIntOrNull()?.let { if (it > 0) coeurs = it }
                }
                "GPU" -> { val ram = p[2].toLongOrNull() ?: 0L
                    val mo = ram / (1024 * 1024)
                    // A card can show up as both a GPU and a VRAM line under the same name;
                    // keeping the larger value per name means 4095 Mo and 8192 Mo give 8192.
                    cartes.merge(p[1].trim(), mo) { a, b -> maxOf(a, b) } }
                "VRAM" -> if (p[1].isNotBlank()) {
                    val q = p[2].toLongOrNull() ?: 0L
                    val mo = q / (1024 * 1024)
                    cartes.merge(p[1].trim(), mo) { a, b -> maxOf(a, b) }
                }
            }
        }
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        // Vulkan counts as present when its loader DLL exists in System32.
        val vulkan = File(systemRoot, "System32/vulkan-1.dll").isFile
        return Materiel(ramMo(), coeurs, cpuNom,
            cartes.filter { it.key.isNotBlank() }
                .map { CarteGraphique(it.key, it.value) },
            vulkan, disqueLibreMo(), true)
    }

    private fun repli(): Materiel {
        val os = System.getProperty("os.name").lowercase()
        val cpuNom = when {
            os.contains("mac") ->
                Systeme.lancer(arrayOf("sysctl", "-n", "machdep.cpu.brand_string"), 4)?.trim()
            else -> try {
                File("/proc/cpuinfo").readLines().firstOrNull { it.startsWith("model name") }
                    ?.substringAfter(":")?.trim()
            } catch (e: Exception) { null }
        } ?: System.getProperty("os.arch")
        val cartes = when {
            // A Mac gets a single card with unknown memory (0 Mo).
            os.contains("mac") -> listOf(CarteGraphique(
                if (cpuNom.contains("Apple")) "Apple GPU" else "Mac GPU", 0L))
            else -> emptyList()
        }
        return Materiel(
            ramMo(), Runtime.getRuntime().availableProcessors(), cpuNom,
            cartes, false, disqueLibreMo(), windows = windows)
    }
}
