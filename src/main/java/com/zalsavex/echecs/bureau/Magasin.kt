/*
 * Keeps key/value settings in one in-memory Properties object, loaded once at construction from a
 * file named after `nom` under APPDATA or the home directory. The bool, int_, texte and cles
 * methods read only from memory. The mettre, enlever and mettreTout methods change memory and then
 * rewrite the whole file. Every public method is synchronized on the instance, so no call can run
 * while another call is saving.
 */
package com.zalsavex.echecs.bureau

import java.io.File
import java.util.Properties

/** Réglages persistés dans le dossier utilisateur, format proche d'un fichier properties. */
open class Magasin(nom: String) {
    private val fichier: java.io.File = run {
        // When APPDATA is unset, the base is the user.home directory instead.
        val base = System.getenv("APPDATA")?.let(::File)
            ?: File(System.getProperty("user.home"))
        base.resolve("Brumevent/Echecs/$nom")
    }
    private val properties = Properties()

    init {
        // If the file is missing or unreadable, the properties stay empty, so every getter returns
        // its default.
        try {
            fichier.inputStream().use(properties::load)
        } catch (e: Exception) {
        }
    }

    /**
     * Only the exact text "true" reads as true; any other stored text gives false, not the
     * default.
     */
    @Synchronized fun bool(cle: String, defaut: Boolean) =
        properties.getProperty(cle)?.let { it == "true" } ?: defaut

    @Synchronized fun int_(cle: String, defaut: Int) =
        properties.getProperty(cle)?.toIntOrNull() ?: defaut

    @Synchronized fun texte(cle: String, defaut: String = "") =
        properties.getProperty(cle) ?: defaut

    @Synchronized fun mettre(cle: String, v: Any) {
        properties.setProperty(cle, v.toString())
        enregistrer()
    }

    @Synchronized fun enlever(prefixe: String) {
        // The keys are first collected into a new list, so removing them does not change the key
        // set while it is being traversed.
        properties.keys.map { it.toString() }.filter { it.startsWith(prefixe) }
            .forEach(properties::remove)
        enregistrer()
    }

    @Synchronized fun cles(prefixe: String) =
        properties.keys.map { it.toString() }.filter { it.startsWith(prefixe) }

    /** Écrit plusieurs réglages d'un coup — une seule réécriture disque.
     *  Une valeur nulle retire la clé. */
    @Synchronized fun mettreTout(m: Map<String, String?>) {
        m.forEach { (k, v) ->
            if (v == null) properties.remove(k) else properties.setProperty(k, v)
        }
        enregistrer()
    }

    private fun enregistrer() {
        try {
            // Errors are swallowed, so the value in memory can be newer than the value on disk.
            fichier.parentFile.mkdirs()
            fichier.outputStream().use {
                properties.store(it, "Brumevent Échecs — réglages")
            }
        } catch (e: Exception) {
        }
    }
}
