package com.zalsavex.echecs.bureau

import java.io.File
import java.net.HttpURLConnection
import java.net.URI

/**
 * Répliques des personnages, écrites par un modèle de langue servi en local (llama-server),
 * avec repli sur Gemini quand le serveur local n'est pas prêt.
 *
 * Les réponses sont filtrées : une réplique trop courte ou trop longue, qui cite une case,
 * ou qui parle d'« assistant » ou de « modèle de langage » est jetée.
 */
class CommentaireIA(private val dossier: File) {

    private val port = 18770
    @Volatile private var serveur: Process? = null
    @Volatile private var generation = 0

    /**
     * Written by the startup thread and read by the callers' threads.
     */
    @Volatile var pret = false
        private set
    @Volatile var message = "" ; private set

    /** Nom du fichier modèle en service : sous Gemma, pas de jeton « /no_think ». */
    @Volatile var modeleActif = ""
        private set
    private val gemma get() = modeleActif.startsWith("gemma")

    /**
     * True when either the local server is ready or a Gemini key is known. Otherwise demander
     * returns null.
     */
    val disponible get() = pret || Gemini.cleConnue

    /**
     * The program folder is searched first, then the data folder, each to a depth of 3. distinct
     * avoids searching the same folder twice.
     */
    private fun trouver(nom: String): File? =
        Edition.programmes(dossier).let { listOf(it, dossier) }.distinct()
            .firstNotNullOfOrNull { d -> d.walkTopDown().maxDepth(3).firstOrNull { it.isFile && it.name == nom } }

    /** Gemma si présent en entier, sinon Qwen (repli). */
    private fun modele(): File? =
        File(dossier, InstallationLlm.GEMMA.nom)
            .takeIf { it.isFile && it.length() == InstallationLlm.GEMMA.taille }
            ?: trouver("Qwen3-4B-Q4_K_M.gguf")

    /**
     * Uses the same lookups as demarrer, so a true result means demarrer will find both files.
     */
    fun installe(): Boolean = (trouver("llama-server.exe") ?: trouver("llama-server")) != null && modele() != null

    fun demarrer() {
        // A ready server or a live process means there is nothing to start.
        if (pret || serveur?.isAlive == true) return
        val exe = (trouver("llama-server.exe") ?: trouver("llama-server")) ?: run {
            message = "serveur absent"; return
        }
        val model = modele() ?: run { message = "modèle absent"; return }
        modeleActif = model.name
        val gen = generation
        Thread {
            try {
                get("/health")?.let { if (it.contains("ok")) { pret = true; message = "prêt"; return@Thread } }
                val log = File(dossier, "llm.log")
                // --reasoning off : le modèle ne réfléchit pas en secret (inutile pour un commentaire).
                serveur = ProcessBuilder(
                    exe.absolutePath, "-m", model.absolutePath,
                    "--host", "127.0.0.1", "--port", "$port",
                    "-c", "4096", "-ngl", "99", "--no-webui", "--reasoning", "off"
                ).directory(exe.parentFile).redirectErrorStream(true).redirectOutput(log).start().also {
                    Gardien.suivre(it)
                }
                if (gen != generation) { Gardien.arreter(serveur); return@Thread }
                // Attente du chargement du modèle, jusqu'à 300 secondes.
                repeat(300) {
                    // A process that has died ends the wait at once instead of polling for the
                    // full 300 seconds.
                    if (serveur?.isAlive != true) { message = "le serveur s'est arrêté"; return@Thread }
                    if (get("/health")?.contains("ok") == true) { if (gen == generation) { pret = true; message = "prêt" }; return@Thread }
                    Thread.sleep(1000)
                }
                message = "démarrage trop long"
            } catch (e: Exception) {
                message = e.message ?: "erreur"
            }
        }.apply { isDaemon = true; name = "llm-demarrage" }.start()
    }

    fun arreter() {
        // The startup thread is told first, then pret is cleared, so new requests fall back to
        // Gemini before the process is stopped.
        generation++
        pret = false
        Gardien.arreter(serveur)
        serveur = null
    }

    private fun get(chemin: String): String? {
        var c: HttpURLConnection? = null
        return try {
            c = URI("http://127.0.0.1:$port$chemin").toURL().openConnection() as HttpURLConnection
            // Short timeouts keep each health check in the loop close to one second.
            c.connectTimeout = 500; c.readTimeout = 1000
            c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        } catch (e: Exception) { null } finally { c?.disconnect() }
    }

    /** Une réplique du personnage, ou null si l'IA ne répond pas bien.
     *  [joueurDit] : la réplique du joueur déjà entendue — alors on y RÉPOND, au lieu
     *  d'enchaîner sur les seuls faits du plateau. */
    fun demander(
        personnage: String, faits: String, recentes: List<String>, anglais: Boolean,
        delaiMs: Int = 4000, joueurDit: String? = null
    ): String? {
        // Returns null when neither the local server nor Gemini can be used.
        if (!disponible) return null
        val langue = if (anglais) "English" else "français"
        // Le jeton /no_think ne s'ajoute que hors Gemma.
        val systeme = (if (anglais)
            "Tu joues un personnage qui dispute une partie d'échecs contre le joueur. Personnage : $personnage. " +
                "Réponds en $langue, en UNE à DEUX phrases courtes (30 mots maximum), dans le ton du personnage, à la première personne. " +
                "Ne cite jamais de coups ni de cases (pas de « e4 », pas de coordonnées). " +
                "N'invente aucun fait : appuie-toi seulement sur les faits donnés. " +
                (if (recentes.isNotEmpty())
                    "Ne répète pas ces phrases récentes : " + recentes.takeLast(4).joinToString(" | ") + ". "
                else "")
        else consigne(personnage, recentes)) +
            (if (gemma) "" else "/no_think")
        // With joueurDit set, the model is asked to answer the player rather than comment on the
        // facts alone.
        val utilisateur = if (joueurDit != null)
            "Faits : $faits\nLe joueur te dit : « $joueurDit »\nRéponds-lui."
        else "Faits : $faits\nCommente."
        // Pas de serveur local : repli sur l'IA distante.
        if (!pret) {
            // Gemini receives the prompt without the local /no_think token. Under Gemma there is
            // no suffix, so removeSuffix changes nothing.
            return nettoyer(Gemini.texte(systeme.removeSuffix("/no_think").trim(), utilisateur, 0.8, delaiMs))
        }
        val corps = """{"messages":[{"role":"system","content":${json(systeme)}},{"role":"user","content":${json(utilisateur)}}],"max_tokens":120,"temperature":0.8,"chat_template_kwargs":{"enable_thinking":false}}"""
        return nettoyer(extraire(completer(corps, delaiMs) ?: return null))
    }

    /** Envoie [corps] au point de chat du serveur local ; rend le texte de la réponse, ou null. */
    private fun completer(corps: String, delaiMs: Int): String? {
        var c: HttpURLConnection? = null
        return try {
            c = URI("http://127.0.0.1:$port/v1/chat/completions").toURL().openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 500
            c.readTimeout = delaiMs
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }
            c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        } catch (e: Exception) { null } finally { c?.disconnect() }
    }

    /**
     * Demande au modèle local lequel des choix [options] se prononce le plus comme le texte
     * [entendu] par la reconnaissance vocale. Rend l'index du choix, ou -1 si aucun choix ne
     * convient, si le serveur local n'est pas prêt ou si la réponse est illisible.
     */
    fun choisir(entendu: String, options: List<String>, anglais: Boolean, delaiMs: Int = 8000): Int {
        if (!pret || options.isEmpty()) return -1
        // Options are numbered from 1, so the model can keep 0 to mean "no choice".
        val liste = options.mapIndexed { i, o -> "${i + 1}. $o" }.joinToString("\n")
        val systeme = if (anglais)
            "A chess player speaks to the computer. The speech recognition often replaces words with others that SOUND almost the same. Say the heard text out loud and pick the number of the choice that sounds most like it. Answer ONLY with the number, or 0 if no choice sounds like the heard text."
        else "Un joueur d'échecs parle à l'ordinateur. La reconnaissance vocale remplace souvent des mots par d'autres qui SE PRONONCENT presque pareil. Lis le texte entendu à voix haute et choisis le numéro du choix qui se prononce le plus pareil. Réponds UNIQUEMENT par le numéro, ou 0 si aucun choix ne se prononce comme le texte entendu."
        val utilisateur = (if (anglais) "Heard: “$entendu”\nChoices:\n" else "Entendu : « $entendu »\nChoix :\n") +
            liste + (if (anglais) "\nNumber:" else "\nNuméro :")
        // With max_tokens 6 and temperature 0, only a short number comes back, and the same input
        // always gets the same choice.
        val corps = """{"messages":[{"role":"system","content":${json("$systeme${if (gemma) "" else " /no_think"}")}},{"role":"user","content":${json(utilisateur)}}],"max_tokens":6,"temperature":0,"chat_template_kwargs":{"enable_thinking":false}}"""
        val rep = extraire(completer(corps, delaiMs) ?: return -1) ?: return -1
        // Retire un éventuel bloc de réflexion avant de lire le numéro.
        val nu = rep.replace(Regex("<think>.*?</think>", RegexOption.DOT_MATCHES_ALL), "")
        // The first number in the reply is used. For example, "2" with three options gives
        // index 1, while 0 or 4 gives -1.
        return Regex("\\d+").find(nu)?.value?.toIntOrNull()?.let { n -> if (n in 1..options.size) n - 1 else -1 } ?: -1
    }

    fun consigne(personnage: String, recentes: List<String>): String {
        val tu = !personnage.contains("vouvoie")
        val pseudo = Pseudo.valeur
        // Le vouvoiement se déduit du mot « vouvoie » dans la description du personnage.
        val regle = if (tu) "Tu le tutoies." else "Tu le vouvoies."
        return "Tu es un personnage d'un jeu d'échecs pour le grand public : $personnage\n" +
            "Tu parles au joueur, à voix haute, pendant la partie. $regle\n" +
            (if (pseudo.isNotBlank())
                "Le joueur s'appelle $pseudo. Appelle-le par ce nom de temps en temps, pas à chaque phrase.\n"
            else "") +
            "Règles :\n" +
            "- Une seule phrase courte, 15 mots au plus.\n" +
            "- Un français simple, correct et naturel, comme on le parle vraiment.\n" +
            "- Chaque phrase doit avoir un sens clair. Pas d'images bizarres, pas de mots collés au hasard.\n" +
            "- Ne décris pas ton caractère et ne parle pas de toi à la troisième personne.\n" +
            "- Ne cite aucune case ni aucun coup. N'invente rien : ne dis pas que tu te défends ou que tu prépares un plan si on ne te le dit pas.\n" +
            "- Pas d'émoticônes, pas de guillemets. N'emploie pas « et hop », « hop », « à ton tour ».\n" +
            (if (recentes.isNotEmpty())
                "Tu viens déjà de dire ceci, ne le répète pas :\n" + recentes.takeLast(5).joinToString("\n") { "- $it" }
            else "")
    }

    /** Texte libre sous la consigne [systeme] ; repli sur Gemini sans serveur local.
     *  Null si l'IA ne répond pas. */
    fun ecrire(systeme: String, message: String, temperature: Double = 0.8, delaiMs: Int = 12000, maxJetons: Int = 160): String? {
        if (!pret) return Gemini.texte(systeme, message, temperature, delaiMs)
        val corps = """{"messages":[{"role":"system","content":${json("$systeme${if (gemma) "" else " /no_think"}")}},{"role":"user","content":${json(message)}}],"max_tokens":$maxJetons,"temperature":$temperature,"chat_template_kwargs":{"enable_thinking":false}}"""
        // Unlike demander, this text goes through none of the nettoyer filters: only think blocks
        // and outer spaces are removed.
        return extraire(completer(corps, delaiMs) ?: return null)?.replace(Regex("<think>.*?</think>", RegexOption.DOT_MATCHES_ALL), "")?.trim()
    }

    /**
     * Carriage returns are dropped, and tabs and other control characters become spaces. Non-ASCII
     * characters pass unchanged and are sent as UTF-8.
     */
    private fun json(s: String): String = buildString {
        append('"')
        for (ch in s) when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> {}
            '\t' -> append(' ')
            else -> if (ch.code < 32) append(' ') else append(ch)
        }
        append('"')
    }

    private fun extraire(rep: String): String? {
        val i = rep.indexOf("\"content\":\"").takeIf { it >= 0 } ?: return null
        val sb = StringBuilder()
        // Only the first "content":" in the reply is read. Reading stops at the first unescaped
        // quote. \n and \t become spaces, and any other escaped character is copied without its
        // backslash.
        var k = i + "\"content\":\"".length
        while (k < rep.length) {
            val ch = rep[k]
            // A backslash in the last position has no following character, so it is copied as is.
            if (ch == '\\' && k + 1 < rep.length) {
                when (rep[k + 1]) {
                    'n' -> sb.append(' ')
                    't' -> sb.append(' ')
                    'u' -> {
                        // Séquence \uXXXX : le caractère d'après son code hexadécimal.
                        val code = rep.substring(k + 2, minOf(k + 6, rep.length)).toIntOrNull(16)
                        sb.append(code?.toChar() ?: '?'); k += 4
                    }
                    else -> sb.append(rep[k + 1])
                }
                k += 2; continue
            }
            if (ch == '"') break
            sb.append(ch); k++
        }
        return sb.toString()
    }

    private fun nettoyer(t: String?): String? {
        val s = t?.replace(Regex("<think>.*?</think>", RegexOption.DOT_MATCHES_ALL), "")?.trim()
            ?.trim('"', '«', '»', ' ') ?: return null
        // The length is checked after the quotes and spaces are trimmed. Replies under 8 or over
        // 280 characters are rejected.
        if (s.length !in 8..280) return null
        // Une réplique qui cite une case (« e4 ») est jetée.
        if (Regex("\\b[a-h][1-8]\\b").containsMatchIn(s)) return null
        if (s.contains("assistant", true) || s.contains("modèle de langage", true)) return null
        return s
    }
}
