package com.zalsavex.echecs.bureau

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom

import kotlin.concurrent.thread

/**
 * Compteur d'usage : signale au serveur les lancements et, depuis un poste de
 * développeur, les téléchargements de mise à jour.
 * Un identifiant anonyme, tiré au hasard et gardé localement, accompagne les lancements.
 * Envoi sans attente : les erreurs réseau sont ignorées.
 */
object Compteur {

    /** Code du développeur : enregistré sur ce poste, il marque les appels comme venant du développeur. */
    const val CODE_DEV = "4953"

    internal val SERVEUR = System.getenv("ECHECS_COMPTEUR")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://compteur.example"

    /**
     * APPDATA when defined, otherwise the home directory. mkdirs runs once, at object
     * initialisation.
     */
    private val dossier = File(System.getenv("APPDATA") ?: System.getProperty("user.home"))
        .resolve("Zalsavex/Echecs").also { it.mkdirs() }
    private val fichierId = File(dossier, "compteur-id.txt")
    private val fichierDev = File(dossier, "code-developpeur.txt")

    val APP: String get() = Edition.appCompteur

    fun identifiant(): String {
        val existant = try {
            // A missing, unreadable or malformed file yields null, and a new identifier is drawn.
            fichierId.readText().trim().takeIf { it.matches(Regex("[0-9a-f]{16,64}")) }
        } catch (e: Exception) {
            null
        }
        if (existant != null) return existant
        val octets = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 16 random bytes become 32 hex characters, for example 0x0a → "0a" and -1 → "ff". This
        // matches the format accepted on reading.
        val neuf = octets.joinToString("") { "%02x".format(it) }
        // If writing fails, a new identifier is drawn on every launch.
        try { fichierId.writeText(neuf) } catch (e: Exception) {}
        return neuf
    }

    fun codeDev(): String = try { fichierDev.readText().trim() } catch (e: Exception) { "" }

    fun enregistrerCodeDev(code: String) {
        // A blank code removes the developer mark.
        try { if (code.isBlank()) fichierDev.delete() else fichierDev.writeText(code.trim()) } catch (e: Exception) {}
    }

    fun estDev(): Boolean = codeDev() == CODE_DEV

    private fun suffixeDev(): String = if (estDev()) "&dev=$CODE_DEV" else ""

    /** Signale un lancement, sauf si la variable ZALSAVEX_SANS_COMPTEUR est définie. */
    fun lancement() {
        if (System.getenv("ZALSAVEX_SANS_COMPTEUR") != null) return
        envoyer("$SERVEUR/l?app=$APP&id=${identifiant()}&v=${URLEncoder.encode(VERSION, "UTF-8")}${suffixeDev()}")
    }

    /** Signale un téléchargement de mise à jour, seulement depuis un poste de développeur. */
    fun telechargementMaj() {
        // Runs on the caller's thread and blocks for up to 4 s per timeout, unlike lancement.
        if (estDev()) appeler("$SERVEUR/dl?app=$APP&dev=$CODE_DEV", delaiMs = 4000)
    }

    // Appel en tâche de fond ; hors-ligne, il est simplement perdu.
    private fun envoyer(url: String) { thread(isDaemon = true, name = "compteur") { appeler(url, delaiMs = 8000) } }
    private fun appeler(url: String, delaiMs: Int) {
        try {
            (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = delaiMs; readTimeout = delaiMs; setRequestProperty("User-Agent", "PionsoftEchecs/$VERSION")
                // Reading responseCode is what actually sends the request and waits for the reply.
                responseCode; disconnect()
            }
        } catch (e: Exception) {}
    }
}
