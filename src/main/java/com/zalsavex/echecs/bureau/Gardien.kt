package com.zalsavex.echecs.bureau

import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Gardien des processus enfants de l'application (le serveur de l'IA et le serveur de voix).
 *
 * Deux mécanismes complémentaires :
 *  - sous Windows, un processus PowerShell silencieux attend la fin de l'application
 *    puis arrête de force le serveur suivi ;
 *  - un nettoyage d'orphelins : tue les serveurs du jeu encore vivants dont le processus
 *    parent a disparu.
 *
 * Seuls les serveurs reconnus par [estServeurDuJeu] (nom et dossier) sont concernés.
 */
internal object Gardien {

    /** Noms des exécutables des serveurs enfants. */
    val NOMS: List<String> = listOf("llama-server", "tts-server")

    private val suivis = CopyOnWriteArrayList<Process>()
    private val windows = System.getProperty("os.name").lowercase().contains("win")

    /**
     * Runs arreterTout on a normal JVM exit. Hooks do not run when the process is killed outright,
     * which is why the Windows watcher also exists.
     */
    init {
        Runtime.getRuntime().addShutdownHook(Thread({ arreterTout() }, "gardien-arret"))
    }

    /** Suit [p] ; sous Windows, programme aussi son arrêt à la fin de l'application. */
    fun suivre(p: Process) {
        suivis.add(p)
        if (!windows) return
        try {
            val parent = ProcessHandle.current().pid()
            val script = buildString {
                // Attendre la fin de l'application...
                append("try { Wait-Process -Id $parent -ErrorAction SilentlyContinue } catch {}; ")
                // ...puis arrêter le serveur.
                append("Stop-Process -Id ${p.pid()} -Force -ErrorAction SilentlyContinue")
            }
            ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                "-Command", script
            ).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (e: Exception) {
            // Pas de surveillance possible : le crochet d'arrêt reste en place.
        }
    }

    /** Arrêt d'un serveur et de tous ses descendants. */
    fun arreter(p: Process?) {
        if (p == null) return
        suivis.remove(p)
        // Descendants are killed first, while the parent still links them. Once the parent is gone
        // they can no longer be reached through it.
        try { p.descendants().forEach { it.destroyForcibly() } } catch (_: Exception) {}
        // Tries a normal stop first, then forces it if the server is still alive after 2 seconds.
        try { p.destroy(); if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly() } catch (_: Exception) {}
    }

    /** Arrêt de tous les serveurs suivis. */
    fun arreterTout() { for (p in suivis.toList()) arreter(p) }

    /**
     * Cette ligne de commande désigne-t-elle un des serveurs, rangé dans un des dossiers
     * donnés (sous-dossiers compris) ? Le nom seul ne suffit pas.
     */
    internal fun estServeurDuJeu(commande: String, dossiers: List<File>): Boolean {
        val c = commande.replace('\\', '/').lowercase()
        // For example, "C:\Jeu\bin\llama-server.exe" becomes "c:/jeu/bin/llama-server.exe" and
        // gives the name "llama-server". Matching ignores case.
        val nom = c.substringAfterLast('/').removeSuffix(".exe")
        if (nom !in NOMS) return false
        return dossiers.any { d ->
            val base = d.path.replace('\\', '/').lowercase().trimEnd('/')
            c.startsWith("$base/")
        }
    }

    /**
     * Tue les serveurs orphelins du jeu. Un serveur dont le parent est vivant n'est jamais touché.
     * @return le nombre de serveurs orphelins tués
     */
    fun nettoyerOrphelins(dossiers: List<File>): Int {
        var n = 0
        try {
            ProcessHandle.allProcesses().forEach { h ->
                val cmd = h.info().command().orElse(null) ?: return@forEach
                if (!estServeurDuJeu(cmd, dossiers)) return@forEach
                // A process with no known parent counts as an orphan.
                val parentVivant = h.parent().map { it.isAlive }.orElse(false)
                // Only processes for which the forced stop was accepted are counted.
                if (!parentVivant && h.destroyForcibly()) n++
            }
        } catch (_: Exception) { /* nettoyage facultatif : erreurs ignorées */ }
        return n
    }
}
