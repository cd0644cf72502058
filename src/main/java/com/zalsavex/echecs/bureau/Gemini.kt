/*
 * Talks to the Gemini REST API to get text replies for non-player characters and spoken versions
 * of them. texte and voix each build a JSON body, send it through poster with the stored key, and
 * read the first candidate through parties. voix then wraps the decoded PCM in a WAV with wav,
 * which jouer plays and duree measures. Shared state is the last error and model, which tester
 * reads to classify failures, the model remembered in Prefs, and a pause deadline that mutes voice
 * after quota or key refusals.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineEvent

/** IA + voix des PNJ, via la clé Gemini (aistudio.google.com). */
object Gemini {
    private val magasin = Magasin("gemini.properties")
    /**
     * The base URL can be overridden by the ECHECS_GEMINI environment variable; trailing slashes
     * are trimmed so that "/v1beta/models/" is appended cleanly.
     */
    private val ADRESSE = (System.getenv("ECHECS_GEMINI")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://generativelanguage.googleapis.com") + "/v1beta/models/"
    /**
     * Fallback models, tried in this order by texte after any model remembered in Prefs.
     */
    private val modeles = listOf("gemini-3.5-flash-lite", "gemini-flash-lite-latest", "gemini-3.1-flash-lite")

    /** Dernière erreur renvoyée par l'API (diagnostic, jamais de clé !). */
    @Volatile var derniereErreur = ""
        /**
         * Only this object writes it; tester searches its lowercased text for HTTP codes and API
         * phrases.
         */
        private set
    /**
     * Set only on a successful texte call, so it names the model that actually answered.
     */
    @Volatile var dernierModele = ""
        private set

    /** Voix préconstruites Gemini TTS + une consigne de TON par personnage. */
    val VOIX = mapOf(
        "professeur" to ("Charon" to "Voix de professeur français sérieux, posé et précis, qui parle calmement comme un bon pédagogue."),
        "camille" to ("Sulafat" to "Voix de coach sportive française, chaleureuse, souriante et très encourageante."),
        "mamie" to ("Aoede" to "Voix de grand-mère française très douce et affectueuse, qui parle lentement en souriant."),
        "gaston" to ("Puck" to "Voix de farceur français malicieux, rieur, un peu moqueur."),
        "general" to ("Alnilam" to "Voix de général français autoritaire et théâtral, qui donne des ordres avec emphase."),
        "champion" to ("Fenrir" to "Voix de champion français vantard qui fanfaronne pour rire, plein d'assurance et de bonne humeur."),
        "commentateur" to ("Sadachbia" to "Voix de commentateur sportif de la télévision française, enthousiaste et vivant."),
        "historien" to ("Sadaltager" to "Voix d'historien français cultivé qui raconte une anecdote avec passion, comme un conteur."),
        "sphinx" to ("Enceladus" to "Voix mystérieuse et énigmatique, lente et feutrée, presque chuchotée."))

    /** Clé Gemini ; sans elle, pas d'IA. */
    var cle: String
        get() = magasin.texte("cle")
        set(v) = magasin.mettre("cle", v.trim())
    /**
     * Every network call is gated on this, so a blank key means no request is sent.
     */
    val cleConnue get() = cle.isNotBlank()
    fun effacerCle() = magasin.enlever("")

    /** La voix Gemini peut être coupée. Activée par défaut. */
    var voixActive: Boolean
        get() = Prefs.bool("voixGemini", true)
        set(v) = Prefs.mettre("voixGemini", v)
    /**
     * Epoch milliseconds before which voice requests are skipped; voix sets it after 429, 401 or
     * 403 replies.
     */
    @Volatile private var voixPauseJusqua = 0L
    val voixDirectePossible: Boolean get() = cleConnue && voixActive &&
        System.currentTimeMillis() > voixPauseJusqua

    /**
     * Returns the HTTP code with the error or success body; any exception (bad URL, timeout, no
     * network) becomes -1 with no body, which tester reports as "http -1". The connect timeout is
     * capped at 5 s even when delaiMs is larger.
     */
    private fun poster(url: String, corps: String, delaiMs: Int): Pair<Int, String?> = try {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = minOf(delaiMs, 5000)
        c.readTimeout = delaiMs
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("x-goog-api-key", cle)
        c.outputStream.use { it.write(corps.toByteArray()) }
        val code = c.responseCode
        code to (if (code >= 400) c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
                 else c.inputStream?.use { it.readBytes().toString(Charsets.UTF_8) })
    } catch (e: Exception) { -1 to null }

    /** Corps de la requête texte ; avec reflexion, la réflexion est réduite au minimum. */
    private fun corpsTexte(systeme: String, message: String, temp: Double, m: String, reflexion: Boolean): String {
        // Output is limited to 1024 tokens whatever the caller asks.
        val gen = mutableMapOf<String, Any>("temperature" to temp, "maxOutputTokens" to 1024)
        // Models whose name starts with "gemini-2.5" take a numeric thinkingBudget, and the others
        // take a thinkingLevel; texte retries without this block when a model answers 400.
        if (reflexion) gen["thinkingConfig"] =
            if (m.startsWith("gemini-2.5")) mapOf("thinkingBudget" to 0) else mapOf("thinkingLevel" to "minimal")
        return versJson(mapOf(
            "systemInstruction" to mapOf("parts" to listOf(mapOf("text" to systeme))),
            "contents" to listOf(mapOf("role" to "user", "parts" to listOf(mapOf("text" to message)))),
            "generationConfig" to gen))
    }

    @Suppress("UNCHECKED_CAST")
    private fun parties(rep: String): List<Map<String, Any?>>? {
        // Returns null, not an error, for non-JSON or candidate-less replies, so callers treat
        // them like a rejected answer.
        val racine = Json(rep).lire() as? Map<*, *> ?: return null
        val c = (racine["candidates"] as? List<Map<String, Any?>>)?.firstOrNull() ?: return null
        val raison = c["finishReason"] as? String
        // Any finish reason other than STOP (for example a length cut-off) discards the whole
        // reply.
        if (!raison.isNullOrEmpty() && raison != "STOP") return null
        return (c["content"] as? Map<*, *>)?.get("parts") as? List<Map<String, Any?>>
    }

    /**
     * Pulls error.message from an API error body, giving an empty string on null or unparseable
     * input.
     */
    private fun messageErreur(rep: String?): String = try {
        val r = Json(rep ?: "").lire() as? Map<*, *>
        ((r?.get("error") as? Map<*, *>)?.get("message") as? String) ?: ""
    } catch (e: Exception) { "" }

    /** Réplique de PNJ. null = pas de clé, erreur réseau au court délai, ou réponse rejetée. */
    fun texte(systeme: String, message: String, temperature: Double = 0.8, delaiMs: Int = 8000): String? {
        if (!cleConnue) return null
        // A remembered model is reused only if its name contains "lite" and does not start with
        // "gemini-2.5"; otherwise the fixed list alone is tried.
        val retenu = Prefs.texte("gemini.modele").takeIf { it.contains("lite") && !it.startsWith("gemini-2.5") }
        // distinct keeps a remembered model that is also in the list from being tried twice.
        for (m in (listOfNotNull(retenu) + modeles).distinct()) {
            val (code0, rep0) = poster(ADRESSE + "$m:generateContent", corpsTexte(systeme, message, temperature, m, true), delaiMs)
            // 400 = "thinkingLevel" non supporté par CE modèle → on retente une fois sans la réflexion.
            val (code, rep) = if (code0 == 400) poster(ADRESSE + "$m:generateContent", corpsTexte(systeme, message, temperature, m, false), delaiMs)
                              else code0 to rep0
            if (code == 200 && rep != null) {
                // Parts flagged as thoughts are dropped, so only the visible answer text is
                // joined.
                val t = parties(rep)
                    ?.filter { it["thought"] != true }?.mapNotNull { it["text"] as? String }
                    ?.joinToString("")?.trim()
                if (!t.isNullOrEmpty()) {
                    // The model is written to Prefs only when it changes, so the next call starts
                    // with it.
                    if (m != retenu) Prefs.mettre("gemini.modele", m)
                    dernierModele = m; derniereErreur = ""; return t
                }
            }
            derniereErreur = "HTTP $code ${messageErreur(rep)}"
            // 400, 404 and 410 are treated as model-specific and move on to the next model; a 200
            // with empty text, a 429 or a network failure ends the search at once.
            if (code != 404 && code != 400 && code != 410) return null   // autre erreur : inutile d'essayer les autres modèles
        }
        return null
    }

    /** Voix de PNJ en WAV. null = quota/erreur. */
    fun voix(texte: String, perso: String, delaiMs: Int = 6000): ByteArray? {
        if (!voixDirectePossible) return null
        // Unknown character names fall back to the professeur voice and tone.
        val (voix, ton) = VOIX[perso] ?: VOIX.getValue("professeur")
        val corps = versJson(mapOf(
            "contents" to listOf(mapOf("parts" to listOf(mapOf("text" to "$ton Lis exactement ce texte, en français : $texte")))),
            "generationConfig" to mapOf("responseModalities" to listOf("AUDIO"),
                "speechConfig" to mapOf("voiceConfig" to mapOf("prebuiltVoiceConfig" to mapOf("voiceName" to voix))))))
        val (code, rep) = poster(ADRESSE + "gemini-2.5-flash-preview-tts:generateContent", corps, delaiMs)
        // A 429 mutes voice for 2 minutes; the 401/403 case below mutes it for an hour, both
        // through voixDirectePossible.
        if (code == 429) voixPauseJusqua = System.currentTimeMillis() + 120_000   // quota : pause 2 min
        if (code == 401 || code == 403) voixPauseJusqua = System.currentTimeMillis() + 3_600_000   // clé refusée
        if (code != 200 || rep == null) { derniereErreur = "voix : HTTP $code"; return null }
        // The audio arrives Base64-encoded in the first part that carries inlineData.
        val data = parties(rep)
            ?.firstNotNullOfOrNull { (it["inlineData"] as? Map<*, *>)?.get("data") as? String } ?: return null
        return wav(Base64.getDecoder().decode(data))   // mono PCM 16-bit 24 kHz
    }

    /** Conteneur WAV du PCM (24 kHz, 16 bit, mono), qui détecte tout seul l'en-tête et la fin. */
    fun wav(donnees: ByteArray): ByteArray {
        // Input that already starts with "RIFF" has its own header stripped; anything else is
        // treated as raw PCM.
        val pcm = if (donnees.size > 12 && String(donnees, 0, 4, Charsets.US_ASCII) == "RIFF") {
            // Petite recherche de l'en-tête "data" (data size 0xFFFFFFFF d'un flux encore ouvert gérée).
            val s = String(donnees, Charsets.ISO_8859_1)
            val i = s.indexOf("data", 12)
            if (i >= 0 && i + 8 <= donnees.size) {
                // Reads the little-endian 32-bit size after "data". An open-stream size of
                // 0xFFFFFFFF becomes -1 as an Int, so taille > 0 fails and the PCM runs to the end
                // of the array; a positive size is still clamped to the array length.
                val taille = (donnees[i + 4].toInt() and 0xFF) or ((donnees[i + 5].toInt() and 0xFF) shl 8) or
                    ((donnees[i + 6].toInt() and 0xFF) shl 16) or ((donnees[i + 7].toInt() and 0xFF) shl 24)
                donnees.copyOfRange(i + 8, minOf(donnees.size, if (taille > 0) i + 8 + taille else donnees.size))
            } else donnees
        } else donnees
        val o = ByteArrayOutputStream()
        fun u32(v: Int) { o.write(v and 0xFF); o.write((v shr 8) and 0xFF); o.write((v shr 16) and 0xFF); o.write((v shr 24) and 0xFF) }
        fun u16(v: Int) { o.write(v and 0xFF); o.write((v shr 8) and 0xFF) }
        // Writes a 44-byte canonical header: the RIFF size is 36 plus the PCM length, and the
        // format chunk is 16 bytes long with PCM format 1 and one channel.
        o.write("RIFF".toByteArray()); u32(36 + pcm.size); o.write("WAVEfmt ".toByteArray()); u32(16); u16(1); u16(1)
        // Byte rate 48,000 = 24,000 samples × 2 bytes, block align 2, 16 bits per sample.
        u32(24_000); u32(24_000 * 2); u16(2); u16(16); o.write("data".toByteArray()); u32(pcm.size); o.write(pcm)
        return o.toByteArray()
    }

    /**
     * Set only while jouer is waiting, so arreter can reach the clip from another thread.
     */
    @Volatile private var clipEnCours: Clip? = null
    /** Coupe la réplique en cours de lecture. */
    fun arreter() { try { clipEnCours?.stop() } catch (_: Exception) {} }
    /** Durée d'un wav (ms), sans rien jouer. */
    fun duree(wav: ByteArray): Long = maxOf(0, wav.size - 44) * 1000L / 48_000
    /** Joue un wav, bloque jusqu'à la fin, renvoie la durée en ms. */
    fun jouer(wav: ByteArray, volume: Double = 1.0): Long {
        val flux = AudioSystem.getAudioInputStream(ByteArrayInputStream(wav))
        val clip = AudioSystem.getClip()
        clip.open(flux)
        (clip.getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl)?.let {
            // Turns a linear volume into decibels, clamped to the control's minimum: 0.5 gives
            // about −6 dB, and 0 is floored at 0.0001, giving −80 dB.
            if (volume < 1.0) it.value = maxOf(it.minimum, (20 * Math.log10(maxOf(volume, 0.0001))).toFloat())
        }
        val duree = clip.microsecondLength / 1000
        clipEnCours = clip
        val fini = java.util.concurrent.CountDownLatch(1)
        // Both natural completion and arreter fire a STOP event, which releases the latch.
        clip.addLineListener { if (it.type == LineEvent.Type.STOP) fini.countDown() }
        // The wait is bounded at the clip length plus 2 s, so a missed STOP event cannot block
        // forever.
        clip.start(); fini.await(duree + 2_000, TimeUnit.MILLISECONDS)
        clip.close(); clipEnCours = null
        return duree
    }

    /**
     * Teste la clé pour de vrai (courte requête "dis bonjour") : un échec montre l'erreur
     * (clé invalide, quota…). Retourne (ok, message).
     */
    fun tester(): Pair<Boolean, String> {
        // Goes through texte, so it tries the same models and sets derniereErreur, which is
        // classified below.
        val r = texte("Réponds en français.", "Dis seulement : bonjour.", temperature = 0.2, delaiMs = 15_000)
        val e = derniereErreur.lowercase()
        return when {
            // Checks run in order, so a refused key is reported before a quota or network message.
            r != null -> true to tr("✅ La clé fonctionne ($dernierModele).", "✅ The key works ($dernierModele).")
            "api key not valid" in e || "api_key_invalid" in e || "http 401" in e ||
                ("http 403" in e && "permission" in e) ->
                false to tr("❌ Google refuse la clé. Recopiez-la en entier depuis aistudio.google.com (API keys).",
                    "❌ Google refuses the key. Copy it again in full from aistudio.google.com (API keys).")
            "http 429" in e || "quota" in e ->
                false to tr("⚠️ La clé est bonne, mais le quota de Google est dépassé pour le moment.",
                    "⚠️ The key is right, but Google's quota is exceeded for now.")
            "http -1" in e ->
                false to tr("❌ Pas de réponse de Google : vérifiez que l'ordinateur a Internet.",
                    "❌ No answer from Google: check that the computer is online.")
            else ->
                false to (tr("❌ La clé ne fonctionne pas. Message de Google : ", "❌ The key does not work. Google's message: ") + derniereErreur.take(160))
        }
    }
}
