/*
 * Checks a remote JSON manifest for a newer build and, only after the user agrees, downloads and
 * installs it beside the running jar. verifier runs on a daemon thread, reads the manifest through
 * lire and champ, and compares its numeric code with CODE. It then hands the confirmation dialog,
 * with notes wrapped by coupe, to the Swing event thread. On yes, installer starts a second daemon
 * thread that downloads the jar, checks its size and SHA-256, and writes it as echecs-new.jar. It
 * then either starts Echecs.exe and exits, or asks the user to restart.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * Mise à jour : on consulte le manifeste, et seulement s'il annonce une version
 * plus récente, on propose de télécharger le nouveau jeu (echecs-new.jar), puis on
 * lance Echecs.exe s'il existe. Aucun téléchargement n'a lieu tant que l'on ne dit
 * pas oui.
 */
object MiseAJour {

    /**
     * The base comes from the ECHECS_MISE_A_JOUR environment variable when it is set and not
     * blank, otherwise from the built-in host. Trailing slashes are trimmed so the appended path
     * never gives a double slash.
     */
    private val ADRESSE = (System.getenv("ECHECS_MISE_A_JOUR")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://maj.editeur.example") + "/echecs/derniere.json"

    private fun lire(url: String): ByteArray {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 8_000
        c.readTimeout = 60_000
        c.setRequestProperty("Cache-Control", "no-cache")
        c.setRequestProperty("User-Agent", "EditeurEchecs/$VERSION")
        // Any status other than 200 throws, and that message becomes the text shown to the user.
        // The whole body is read into memory, which installer relies on to size and hash the jar.
        if (c.responseCode != 200) error("réponse ${c.responseCode}")
        return c.inputStream.use { it.readBytes() }
    }

    /** Extrait un champ (chaîne ou nombre) du JSON, sans dépendance externe. */
    internal fun champ(json: String, nom: String): String? {
        // Takes the first occurrence of the key anywhere in the text, whatever its nesting. The
        // value must be a quoted string with backslash escapes or a run of digits, so negative or
        // decimal numbers do not match. For "code": 42 group 1 is 42; for "version": "1.2" it is
        // "1.2" with quotes, stripped below.
        val m = Regex("\"$nom\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[0-9]+)").find(json) ?: return null
        // An empty string reads as absent, so "notes_en": "" falls back to "notes".
        return m.groupValues[1].removeSurrounding("\"").ifEmpty { return null }
            .replace("\\n", "\n")
            .replace("\\\u0022", "\u0022")
    }

    /** Dossier du jar de l'application (null hors d'un jar). */
    private fun dossierApp(): File? = try {
        val src = java.io.File(MiseAJour::class.java.protectionDomain.codeSource.location.toURI())
        // Returns the folder only when the code was loaded from a .jar file. Class directories
        // give null, and any exception while resolving the location also gives null.
        if (src.isFile && src.name.endsWith(".jar")) src.parentFile else null
    } catch (e: Exception) {
        null
    }

    /**
     * Vérifie en arrière-plan ; propose la mise à jour si nécessaire. [surDemande]
     * affiche aussi « déjà à jour » / les erreurs (clic menu), muet au lancement.
     */
    fun verifier(parent: java.awt.Component, surDemande: Boolean = false) {
        // When Edition.store is true no check is made at all.
        if (Edition.store) return
        // A daemon thread keeps the network call off the Swing event thread and never keeps the
        // JVM alive.
        thread(isDaemon = true, name = "mise-a-jour") {
            try {
                val json = String(lire(ADRESSE), Charsets.UTF_8)
                // A manifest without a numeric code ends the check silently, even on demand.
                val code = champ(json, "code")?.toIntOrNull() ?: return@thread
                // An equal or lower code means nothing newer. The already-up-to-date message
                // appears only for a menu-triggered check.
                if (code <= CODE) {
                    if (surDemande) javax.swing.SwingUtilities.invokeLater {
                        javax.swing.JOptionPane.showMessageDialog(
                            parent,
                            tr(
                                "Vous avez déjà la dernière version ($VERSION).",
                                "You already have the latest version ($VERSION).",
                            ),
                        )
                    }
                    return@thread
                }
                val version = champ(json, "version") ?: "?"
                // In English notes_en is preferred, falling back to the French notes, then to
                // empty text.
                val notes = if (com.zalsavex.echecs.Langue.actuelle == com.zalsavex.echecs.Langue.EN)
                    champ(json, "notes_en") ?: champ(json, "notes") ?: ""
                else
                    champ(json, "notes") ?: ""
                // Without a jar address there is nothing to offer, so the check ends quietly.
                val url = champ(json, "jar") ?: return@thread
                // A missing or unparsable size becomes 0, which disables the size check in
                // installer. The hash has no such fallback.
                val taille = champ(json, "taille")?.toLongOrNull() ?: 0L
                val empreinte = champ(json, "sha256")
                javax.swing.SwingUtilities.invokeLater {
                    val ok = javax.swing.JOptionPane.showConfirmDialog(
                        parent,
                        "<html><b>" + tr(
                            "Nouvelle version $version disponible</b> (vous avez la $VERSION).",
                            "New version $version available</b> (you have $VERSION).",
                        ) +
                            "<br><br>" + coupe(notes, 80).replace("\n", "<br>") +
                            "<br><br>" + tr("Mettre à jour maintenant ?", "Update now?") + "</html>",
                        tr("Mise à jour", "Update"),
                        javax.swing.JOptionPane.YES_NO_OPTION,
                    )
                    // installer is called here on the event thread, so its folder-not-found dialog
                    // is shown directly.
                    if (ok == javax.swing.JOptionPane.YES_OPTION) installer(parent, url, taille, empreinte)
                }
            } catch (e: Exception) {
                // Network, HTTP-status and parsing failures are reported only for a menu-triggered
                // check; at launch they are swallowed.
                if (surDemande) javax.swing.SwingUtilities.invokeLater {
                    javax.swing.JOptionPane.showMessageDialog(
                        parent,
                        tr(
                            "Impossible de vérifier les mises à jour : ",
                            "Could not check for updates: ",
                        ) + e.message,
                    )
                }
            }
        }
    }

    /** Repasse les phrases des notes à la ligne pour la boîte de dialogue. */
    internal fun coupe(texte: String, max: Int): String =
        texte.lines().joinToString("\n") { ligne ->
            val sortie = StringBuilder()
            var courante = StringBuilder()
            for (mot in ligne.split(' ')) {
                // Greedy wrap per input line: a word joins the current line unless that would pass
                // max characters, counting the joining space. With max 10, "aaa bbb cccc" gives
                // "aaa bbb" (7), then 7+1+4=12 > 10, so cccc starts a new line. A word longer than
                // max is never split and sits alone.
                if (courante.isNotEmpty() && courante.length + 1 + mot.length > max) {
                    sortie.append(courante).append('\n')
                    courante = StringBuilder()
                }
                if (courante.isNotEmpty()) courante.append(' ')
                courante.append(mot)
            }
            sortie.append(courante).toString()
        }.replace("<", "&lt;")

    private fun installer(parent: java.awt.Component, url: String, taille: Long, empreinte: String?) {
        val dossier = dossierApp()
        if (dossier == null) {
            javax.swing.JOptionPane.showMessageDialog(
                parent,
                tr(
                    "Mise à jour impossible : dossier du jeu introuvable.",
                    "Update impossible: game folder not found.",
                ),
            )
            return
        }
        thread(isDaemon = true, name = "telechargement") {
            try {
                val octets = lire(url)
                // A positive announced size must match the byte count exactly; 0 skips this check.
                if (taille > 0 && octets.size.toLong() != taille) {
                    error("fichier incomplet (${octets.size} octets au lieu de $taille)")
                }
                // Le jar n'est installé que si son SHA-256 est celui qu'annonce le manifeste.
                val sha = MessageDigest.getInstance("SHA-256").digest(octets).joinToString("") { "%02x".format(it) }
                // A null empreinte never equals the computed hex string, so a manifest without
                // sha256 always leads to refusal. Case is ignored because the digest is formatted
                // in lowercase.
                if (!sha.equals(empreinte, ignoreCase = true)) error("empreinte SHA-256 absente ou différente : fichier refusé")
                // Écriture atomique : fichier temporaire puis renommage.
                val tmp = File(dossier, "echecs-new.jar.part")
                tmp.writeBytes(octets)
                val neuf = File(dossier, "echecs-new.jar")
                // Any older echecs-new.jar is removed first, since renameTo may fail when the
                // target exists.
                neuf.delete()
                if (!tmp.renameTo(neuf)) error("écriture impossible dans ${dossier.path}")
                // Counters are updated and Usage closed only once the jar is in place, before any
                // exit.
                Compteur.telechargementMaj()
                Usage.compte("maj:telechargee")
                Usage.fermer()
                // Echecs.exe is looked up in the parent of the jar folder and started with that
                // folder as working directory.
                val exe = File(dossier.parentFile, "Echecs.exe")
                javax.swing.SwingUtilities.invokeLater {
                    if (exe.exists()) {
                        try {
                            ProcessBuilder(exe.absolutePath).directory(dossier.parentFile).start()
                            // Exits only after the process has started. If starting throws, the
                            // game keeps running and reports the error.
                            System.exit(0)
                        } catch (e: Exception) {
                            javax.swing.JOptionPane.showMessageDialog(
                                parent,
                                tr("La mise à jour a échoué : ", "The update failed: ") + e.message,
                            )
                        }
                    } else {
                        javax.swing.JOptionPane.showMessageDialog(
                            parent,
                            tr(
                                "Mise à jour téléchargée : relancez le jeu pour l'utiliser.",
                                "Update downloaded: restart the game to use it.",
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                // Download, size, hash and write errors always reach the user here, unlike the
                // silent launch-time check.
                javax.swing.SwingUtilities.invokeLater {
                    javax.swing.JOptionPane.showMessageDialog(
                        parent,
                        tr("La mise à jour a échoué : ", "The update failed: ") + e.message,
                    )
                }
            }
        }
    }
}
