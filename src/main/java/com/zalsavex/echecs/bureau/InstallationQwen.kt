package com.zalsavex.echecs.bureau

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipInputStream

/**
 * Téléchargement de la voix Qwen3-TTS : le paquet voix-win.zip (serveur
 * TTS local), le tokenizer et le modèle talker.
 *
 * Le téléchargement est reprenable (.part), vérifié en taille puis
 * empreinte SHA-256, et le zip est dépaqueté dans le dossier d'installation.
 */
object InstallationQwen {
    // Notre miroir en tête, puis la source d'origine sur Hugging Face.
    private const val NOTRE = "https://maj.editeur.example/echecs/voix/"
    private const val HF = "https://huggingface.co/Serveurperso/Qwen3-TTS-GGUF/resolve/main/"

    class Fichier(
        val nom: String, val taille: Long, val sha256: String,
        val urls: List<String>,
        // Archive à dépaqueter dans le dossier d'installation.
        val archive: Boolean = false,
        // Chemin (relatif au dossier d'install) du témoin « déjà en place »
        // d'une archive.
        val temoin: String = "voix-win/tts-server.exe",
        // Dossier d'extraction de l'archive (sous le dossier d'install) ;
        // "" = directement dans le dossier d'install.
        val vers: String = ""
    )

    val FICHIERS = listOf(
        Fichier(
            "voix-win.zip", 13_859_861L,
            "da93aadad6229891017b521f6cbab4c48d01513f297624dff16f2880abe96b1c",
            listOf(NOTRE + "voix-win.zip"),
            archive = true
        ),
        Fichier(
            "qwen-tokenizer-12hz-Q8_0.gguf", 291_150_624L,
            "1883beeed99348fc35e23dd225e9082f93f6f8c109330a33d935baa8acdbfd94",
            listOf(
                NOTRE + "qwen-tokenizer-12hz-Q8_0.gguf",
                HF + "qwen-tokenizer-12hz-Q8_0.gguf"
            )
        ),
        Fichier(
            "qwen-talker-1.7b-base-Q8_0.gguf", 2_079_448_256L,
            "4b9a33a236908dd9435a42f7a396e38038329d053b704342a6413c08544c4fda",
            listOf(
                NOTRE + "qwen-talker-1.7b-base-Q8_0.gguf",
                HF + "qwen-talker-1.7b-base-Q8_0.gguf"
            )
        )
    )

    val TAILLE_TOTALE: Long
        get() = FICHIERS.sumOf { it.taille }
    private const val MORCEAU = 16L * 1024 * 1024 // taille d'une requête Range
    private const val TROP_LENT = 1_000_000.0     // sous 1 Mo/s : source jugée lente

    fun dossier(): File {
        val appdata = System.getenv("APPDATA")
        val base = if (appdata != null) File(appdata) else File(System.getProperty("user.home"))
        return File(base, "Editeur/Echecs/voix-qwen")
    }

    private fun marque(f: Fichier) = File(dossier(), f.nom + ".ok")

    /** Vrai si le serveur et tous les modèles sont en place. */
    fun installee(): Boolean {
        val d = dossier()
        if (!File(Edition.programmes(d), "voix-win/tts-server.exe").isFile) return false
        return FICHIERS.filter { !it.archive }.all {
            val f = File(d, it.nom); f.isFile && f.length() == it.taille
        }
    }

    /** Octets déjà en place pour ce fichier (fichier fini ou .part). */
    private fun dejaLa(f: Fichier): Long {
        val d = dossier()
        return if (f.archive) {
            if (File(Edition.programmes(d), "voix-win/tts-server.exe").isFile) f.taille
            else File(d, f.nom + ".part").takeIf { it.isFile }?.length() ?: 0L
        } else File(d, f.nom).takeIf { it.isFile }?.length()
            ?: File(d, f.nom + ".part").takeIf { it.isFile }?.length() ?: 0L
    }

    /**
     * Télécharge ce qu'il manque (reprend les .part existants). Rappelle
     * [progres] avec l'octet global (tous fichiers) et le nom du fichier
     * courant. Retourne null en cas de succès, ou un message d'erreur.
     * [fichiers]/[d] permettent de réutiliser le même moteur pour une
     * autre famille de fichiers.
     */
    fun installer(progres: (Long, String) -> Unit, annule: () -> Boolean,
                  fichiers: List<Fichier> = FICHIERS, d: File = dossier()): String? {
        d.mkdirs()
        val http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(Duration.ofSeconds(15))
            .build()
        var fait = 0L
        for (f in fichiers) {
            val cible = File(d, f.nom)
            // When Edition.store is set, archives are never fetched; the witness is looked for
            // under Edition.programmes(d) instead, and its absence fails the whole install.
            if (f.archive && Edition.store) {
                // Édition Microsoft Store : l'archive n'est pas téléchargée,
                // son contenu doit déjà se trouver parmi les programmes.
                if (File(Edition.programmes(d), f.temoin).isFile) { fait += f.taille; progres(fait, f.nom); continue }
                return "${f.nom} : absent de l'édition Microsoft Store"
            }
            // Archive : son témoin suffit ; modèle : taille exacte attendue.
            val fini = if (f.archive) File(d, f.temoin).isFile
                       else cible.isFile && cible.length() == f.taille
            if (fini) {
                fait += f.taille
                progres(fait, f.nom)
                continue
            }
            val part = File(d, f.nom + ".part")
            // The callback adds the bytes of files already done, so progress is global over all
            // files.
            val r = telecharger(http, f.urls, part, f.taille,
                { progres(fait + it, f.nom) }, annule)
            if (r == "annulé") return r
            if (r != null) return "${f.nom} : $r"
            if (part.length() != f.taille) { part.delete(); return "${f.nom} : taille inattendue" }
            // Size is checked first, then SHA-256; a rejected .part is deleted so the next run
            // downloads it from the start.
            if (sha(part) != f.sha256) { part.delete(); return "${f.nom} : fichier corrompu (nouvel essai au prochain lancement)" }
            if (f.archive) {
                try { depaqueter(part, if (f.vers.isEmpty()) d else File(d, f.vers)) }
                catch (e: Exception) { return "${f.nom} : ${e.message}" }
                // The .part is removed only after a successful extraction; if unpacking throws it
                // stays, and its size and hash are rechecked on the next run.
                part.delete()
            } else if (!part.renameTo(cible)) return "${f.nom} : impossible de l'enregistrer"
            fait += f.taille
            progres(fait, f.nom)
        }
        return null
    }

    /** Récupère un fichier par morceaux Range avec basculement de source. */
    private fun telecharger(http: HttpClient, urls: List<String>, part: File, taille: Long,
                            recu: (Long) -> Unit, annule: () -> Boolean): String? {
        // A .part longer than expected cannot be resumed, so it is restarted from zero.
        if (part.isFile && part.length() > taille) part.delete()
        var src = 0; var lents = 0; var echecs = 0; var tours = 0
        var derniere = "téléchargement impossible"
        // The .part length is the resume point: each turn asks for the next range from its end, so
        // restarts and partial chunks continue where they stopped.
        while ((if (part.isFile) part.length() else 0L) < taille) {
            if (annule()) return "annulé"
            // Failed turns count too, so a source that keeps failing ends here with the last error
            // message.
            if (++tours > 4000) return derniere       // garde-fou anti-boucle folle
            val debut = if (part.isFile) part.length() else 0L
            // Example: taille 37_844_756 and debut 33_554_432 (two full 16 MiB chunks) give fin
            // 37_844_755, a last chunk of 4_290_324 bytes.
            val fin = minOf(taille - 1, debut + MORCEAU - 1)
            val t0 = System.nanoTime()
            val r = morceau(http, urls[src], part, debut, fin,
                { recu(debut + it) }, annule)
            when (r) {
                "annulé" -> return r
                null -> {
                    echecs = 0
                    // Bytes per second, with at least 1 ms of elapsed time to avoid dividing by
                    // zero. Example: 16_777_216 bytes in 20 s give about 838_861 B/s, under
                    // TROP_LENT.
                    val debit = (fin - debut + 1) / ((System.nanoTime() - t0) / 1e9).coerceAtLeast(0.001)
                    // Source trop lente deux fois de suite → la suivante.
                    if (debit < TROP_LENT && urls.size > 1) {
                        if (++lents >= 2) { src = (src + 1) % urls.size; lents = 0 }
                    } else lents = 0
                }
                else -> {
                    derniere = r
                    echecs++
                    // Trois échecs → source suivante ; source unique : abandon
                    // après huit. Pause courte avant chaque nouvel essai.
                    if (urls.size == 1) { if (echecs >= 8) return derniere }
                    else if (echecs >= 3) { src = (src + 1) % urls.size; echecs = 0; lents = 0 }
                    try { Thread.sleep(1500) } catch (_: InterruptedException) {}
                }
            }
        }
        return null
    }

    /** Un morceau Range ; null si le morceau est écrit, sinon le message
     *  d'erreur (ce qui a été reçu reste dans le .part). */
    private fun morceau(http: HttpClient, url: String, part: File, debut: Long, fin: Long,
                        recu: (Long) -> Unit, annule: () -> Boolean): String? {
        try {
            val rep = http.send(
                HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(60))
                    .header("Range", "bytes=$debut-$fin").GET().build(),
                HttpResponse.BodyHandlers.ofInputStream())
            val code = rep.statusCode()
            // 206 is the expected partial answer. A plain 200 sends the whole file from byte 0, so
            // it is only usable when the range itself starts at 0; the read loop then stops at
            // fin.
            if (code != 206 && !(code == 200 && debut == 0L)) {
                rep.body().close()
                return "serveur : code $code"
            }
            // Mode rw neither truncates nor discards earlier bytes; writing starts at debut, the
            // current end of the .part.
            RandomAccessFile(part, "rw").use { out ->
                out.seek(debut)
                rep.body().use { ins ->
                    val buf = ByteArray(256 * 1024)
                    var total = 0L
                    val voulu = fin - debut + 1
                    while (total < voulu) {
                        if (annule()) return "annulé"
                        val n = ins.read(buf, 0, minOf(buf.size.toLong(), voulu - total).toInt())
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                        recu(total)
                    }
                    // Bytes already written stay in the .part; the next loop turn resumes from its
                    // new length.
                    if (total < voulu) return "téléchargement interrompu"
                }
            }
            return null
        } catch (e: Exception) {
            // Any exception becomes an error message for the caller's retry logic; one without a
            // message becomes a generic text.
            return e.message ?: "erreur réseau"
        }
    }

    private fun sha(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val b = ByteArray(1 shl 20)
            while (true) { val n = ins.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Zip → dossier, avec garde anti-traversée (zip slip). */
    private fun depaqueter(zip: File, vers: File) {
        ZipInputStream(zip.inputStream().buffered()).use { z ->
            while (true) {
                val entry = z.nextEntry ?: break
                val sortie = File(vers, entry.name).canonicalFile
                // Entries whose canonical path falls outside the target folder are skipped without
                // error.
                if (!sortie.toPath().startsWith(vers.canonicalFile.toPath())) continue
                if (entry.isDirectory) sortie.mkdirs()
                else {
                    sortie.parentFile.mkdirs()
                    FileOutputStream(sortie).use { z.copyTo(it) }
                }
            }
        }
    }
}
