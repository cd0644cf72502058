package com.zalsavex.echecs.bureau

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread

/**
 * Voix réalistes des personnages : un serveur local de synthèse vocale Qwen,
 * lancé au besoin, prononce les répliques.
 * Chaque personnage a une voix de référence par langue, livrée avec le logiciel
 * ou créée une fois sur cette machine, puis enregistrée au serveur.
 *
 * Tout échoue doucement : sans le programme de voix ou sans le modèle, l'état
 * passe en erreur et le bureau reste silencieux.
 */
class VoixQwen(
    private val donnees: File,
    private val journal: (String) -> Unit = {},
    private val port: Int = 18766,
) {
    enum class Etat { INACTIVE, DEMARRAGE, PRETE, ERREUR }

    @Volatile
    var etat: Etat = Etat.INACTIVE
        private set

    @Volatile
    var message: String = ""
        private set

    /** Dernier niveau rendu par [niveau]. */
    @Volatile
    private var dernierNiveau: Double = 0.0

    /** Une case par tranche jouée : (instant où elle sera entendue, en ms ; son niveau RMS). */
    private val niveaux = ConcurrentLinkedDeque<Pair<Long, Double>>()

    /** Niveau RMS (0..1) de ce qui sonne en ce moment, d'après les cases déjà échues. */
    val niveau: Double
        get() {
            // Every level whose time has come is removed, and the last one is kept. If none is
            // due, the previous level is returned, so the value holds between steps.
            val t = System.nanoTime() / 1_000_000
            var v = dernierNiveau
            while (true) {
                val e = niveaux.peekFirst() ?: break
                if (e.first > t) break
                niveaux.pollFirst()
                v = e.second
            }
            dernierNiveau = v
            return v
        }

    @Volatile
    var enCours: Boolean = false
        private set

    /** L'appareil retenu au lancement du serveur : « Vulkan0 » ou « auto ». */
    @Volatile
    var appareil: String = ""
        private set

    val prete get() = etat == Etat.PRETE

    private val base get() = "http://127.0.0.1:$port"

    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build()

    private var serveur: Process? = null
    private var outils: OutilsQwen? = null
    private var langue: String = "French"

    /** Codes de voix déjà poussés au serveur. */
    private val enregistrees = HashSet<String>()

    /** Compteur de fermetures : une voix poussée à un serveur fermé ne compte pas. */
    @Volatile
    private var session = 0

    /** Personnages dont la voix est en cours de préparation en tâche de fond. */
    private val enCreation = HashSet<String>()

    /** Prépare en tâche de fond la voix d'un personnage pas encore enregistrée. */
    fun preparer(id: String) {
        // This check runs before the lock. Ids already being prepared are skipped by
        // enCreation.add.
        if (!prete || nomVoix(id) in enregistrees) return
        synchronized(enCreation) {
            if (enCreation.add(id)) {
                thread(isDaemon = true, name = "voix-creation") {
                    try {
                        assurerVoix(id)
                    } finally {
                        synchronized(enCreation) { enCreation.remove(id) }
                    }
                }
            }
        }
    }

    /** Coupe la lecture en cours et fait taire les répliques en file. */
    fun arreter() {
        // Bumping jeton makes the loops in lire() and jouer() and any queued task see mon !=
        // jeton. Closing flux releases a read blocked on the server. stop() and flush() silence
        // what the line still holds.
        jeton++   // Les lectures en cours ou en file se taisent au prochain contrôle
        try { flux?.close() } catch (_: Exception) {}
        try {
            ligne?.let { it.stop(); it.flush() }
        } catch (_: Exception) {}
        enCours = false
        niveaux.clear()
        dernierNiveau = 0.0
    }

    /** Arrête la lecture et le serveur, et oublie les voix enregistrées. */
    fun fermer() {
        arreter()
        Gardien.arreter(serveur)
        serveur = null
        // Registrations belong to the stopped server process. A new server starts without them.
        synchronized(enregistrees) {
            session++
            enregistrees.clear()
        }
        etat = Etat.INACTIVE
    }

    /** Génération courante : tout ce qui la quitte se tait au prochain contrôle. */
    @Volatile
    private var jeton = 0

    /** Le flux vocal en cours, gardé pour le couper quand on passe la main. */
    @Volatile
    private var flux: InputStream? = null

    /** La sortie audio en cours, gardée pour l'arrêter. */
    @Volatile
    private var ligne: SourceDataLine? = null

    /**
     * Lance le serveur s'il ne répond pas déjà, puis prépare la voix du premier
     * personnage, le tout en tâche de fond.
     */
    fun demarrer(o: OutilsQwen?, langueEn: Boolean, persoInitial: String) {
        // Calls made while starting or ready do nothing. After ERREUR or fermer(), a new start is
        // allowed.
        if (etat == Etat.DEMARRAGE || etat == Etat.PRETE) return
        langue = if (langueEn) "English" else "French"
        outils = o
        etat = Etat.DEMARRAGE
        message = "démarrage"
        val s = session
        thread(isDaemon = true, name = "voix-qwen") {
            try {
                // A server already answering on the port is reused as is. appareil then stays
                // empty, which is why the log line below is conditional.
                if (!sante()) {
                    val ou = o ?: run {
                        etat = Etat.ERREUR; message = "programme de voix introuvable"
                        return@thread
                    }
                    if (!lancerServeur(ou)) {
                        if (s == session) { etat = Etat.ERREUR; message = "le serveur de voix ne démarre pas" }
                        return@thread
                    }
                }
                // Closed meanwhile: fermer has already stopped the server this thread launched.
                if (s != session) return@thread
                etat = Etat.PRETE
                message = "prête"
                journal("Voix réalistes prêtes" + if (appareil.isNotEmpty()) " ($appareil)" else "")
                assurerVoix(persoInitial)
            } catch (e: Exception) {
                etat = Etat.ERREUR
                message = e.message ?: "erreur"
                journal("Voix réalistes : $message")
            }
        }
    }

    private fun sante(): Boolean = try {
        http.send(
            HttpRequest.newBuilder(URI("$base/health")).timeout(Duration.ofSeconds(2)).GET().build(),
            HttpResponse.BodyHandlers.discarding()
        ).statusCode() == 200
    } catch (_: Exception) {
        false
    }

    /**
     * Sous Windows, essaie d'abord l'appareil Vulkan0, puis le choix automatique.
     * Chaque essai attend jusqu'à deux minutes que le serveur réponde.
     */
    private fun lancerServeur(o: OutilsQwen): Boolean {
        val windows = System.getProperty("os.name").lowercase().contains("win")
        // On Windows the first try forces Vulkan0 and the second omits --device. Elsewhere only
        // the automatic choice is tried. When e is not empty, e[1] is the device name.
        val essais: List<List<String>> =
            if (windows) listOf(listOf("--device", "Vulkan0"), emptyList()) else listOf(emptyList())

        val dossierSorties = File(donnees, "voix").apply { mkdirs() }
        val log = File(dossierSorties, "serveur.log")

        for (e in essais) {
            if (etat != Etat.DEMARRAGE) return false
            val commande = listOf(
                o.serveur.absolutePath,
                "--model", o.talker.absolutePath,
                "--codec", o.codec.absolutePath,
                "--host", "127.0.0.1",
                "--port", port.toString(),
                "--lang", langue
            ) + e
            // redirectOutput(File) truncates the file, so the log keeps only the last try.
            val p = try {
                ProcessBuilder(commande)
                    .directory(o.serveur.parentFile)
                    .redirectErrorStream(true)
                    .redirectOutput(log)
                    .start()
            } catch (_: Exception) {
                continue
            }
            serveur = p
            Gardien.suivre(p)
            journal("Voix réalistes : serveur lancé (pid ${p.pid()}, ${if (e.isEmpty()) "auto" else e[1]})")
            Thread {
                try {
                    val c = p.waitFor()
                    journal("Voix réalistes : serveur arrêté (code $c)")
                } catch (_: Exception) {}
            }.apply { isDaemon = true }.start()

            val fin = System.currentTimeMillis() + 120_000
            // The loop gives up early if the process dies. Otherwise it polls every 500 ms for up
            // to 120 s.
            while (System.currentTimeMillis() < fin && p.isAlive && etat == Etat.DEMARRAGE) {
                if (sante()) {
                    appareil = if (e.isEmpty()) "auto" else e[1]
                    return true
                }
                Thread.sleep(500)
            }
            // The failed process is killed before the next try, which reuses the same port.
            Gardien.arreter(p)
        }
        return false
    }

    /** Clé de voix dans le serveur, par langue. */
    private fun nomVoix(id: String) = "$id-${langue.take(2).lowercase()}"

    private fun refWav(id: String) = File(donnees, "voix/ref/${nomVoix(id)}.wav")
    private fun refTxt(id: String) = File(donnees, "voix/ref/${nomVoix(id)}.txt")

    // This serialises the preparation threads and the one in demarrer. The enregistrees check
    // below runs under the lock, so a voice is sent at most once while it is still registered.
    @Synchronized
    private fun assurerVoix(id: String): Boolean {
        // The key is the id plus the language code. "French" gives "<id>-fr" and "English" gives
        // "<id>-en".
        val nom = nomVoix(id)
        val s = session
        if (nom in enregistrees) return true

        // 1) La voix livrée avec le logiciel.
        // 2) Sinon une voix créée sur cette machine, puis gardée.
        val livree = references.firstOrNull { it["id"] == id && it["langue"] == langue }
        val corps = if (livree != null) {
            """{"name":${q(nom)},"ref_text":${q(livree.getValue("texte"))},""" +
                """"spk_b64":${q(livree.getValue("spk_b64"))},"rvq_b64":${q(livree.getValue("rvq_b64"))}}"""
        } else {
            val wav = refWav(id)
            val txt = refTxt(id)
            if (!wav.exists() || !txt.exists()) {
                // A created voice counts only when both the wav and the text exist. creerReference
                // writes the text last, so an interrupted creation is done again.
                if (!creerReference(id)) return false
            }
            val audio = Base64.getEncoder().encodeToString(wav.readBytes())
            """{"name":${q(nom)},"ref_text":${q(txt.readText())},"wav_b64":${q(audio)}}"""
        }

        val statut = try {
            http.send(
                HttpRequest.newBuilder(URI("$base/v1/audio/voices"))
                    .timeout(Duration.ofSeconds(120))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(corps))
                    .build(),
                HttpResponse.BodyHandlers.discarding()
            ).statusCode()
        } catch (_: Exception) {
            -1
        }
        if (statut == 200) {
            synchronized(enregistrees) { if (s == session) enregistrees += nom }
            return true
        }
        journal("Voix réalistes : la voix de $id n'a pas été enregistrée (code $statut)")
        return false
    }

    /**
     * Crée la voix d'un personnage avec le modèle « VoiceDesign » (dix minutes au plus).
     * Faite une fois : la référence reste sur disque et part au serveur ensuite.
     */
    private fun creerReference(id: String): Boolean {
        val o = outils ?: return false
        if (!o.peutCreerDesVoix) {
            journal("Voix réalistes : pas de modèle « voicedesign » : voix de $id impossible à créer")
            return false
        }
        val perso = descriptions.firstOrNull { it["id"] == id && it["langue"] == langue } ?: return false
        val wav = refWav(id)
        wav.parentFile.mkdirs()
        val texteTmp = File(wav.parentFile, "tmp-texte.txt")
        texteTmp.writeText(perso.getValue("texte"))

        val commande = mutableListOf(
            o.qwenTts!!.absolutePath,
            "--model", o.voiceDesign!!.absolutePath,
            "--codec", o.codec.absolutePath,
            "--lang", langue,
            "--instruct", perso.getValue("instruct"),
            "-o", wav.absolutePath
        )
        // Only a GPU device that the server actually used is passed on. With "auto", or with a
        // server found already running, the tool makes its own choice.
        if (appareil.startsWith("Vulkan") || appareil.startsWith("CUDA")) {
            commande += listOf("--device", appareil)
        }
        journal("Voix réalistes : création de la voix de $id (une seule fois)…")
        val p = try {
            // The text reaches the tool on standard input, from the temporary file.
            ProcessBuilder(commande)
                .directory(o.qwenTts.parentFile)
                .redirectInput(texteTmp)
                .redirectErrorStream(true)
                .redirectOutput(File(wav.parentFile, "creation.log"))
                .start()
        } catch (_: Exception) {
            return false
        }
        // After 10 minutes the process is killed and the creation fails.
        if (!p.waitFor(600, TimeUnit.SECONDS)) {
            p.destroy()
            return false
        }
        // An output under 1000 bytes is treated as a failure and deleted, so a later call tries
        // again.
        if (wav.exists() && wav.length() >= 1000) {
            refTxt(id).writeText(perso.getValue("texte"))
            return true
        }
        wav.delete()
        return false
    }

    /** Chaîne JSON entre guillemets ; les retours chariot sont omis. */
    private fun q(s: String): String {
        val b = StringBuilder("\"")
        for (c in s) when (c) {
            '\\' -> b.append("\\\\")
            '"' -> b.append("\\\"")
            '\n' -> b.append("\\n")
            '\r' -> {}
            '\t' -> b.append("\\t")
            else -> if (c < ' ') b.append("\\u%04x".format(c.code)) else b.append(c)
        }
        return b.append('"').toString()
    }

    /** Répliques en file ou en cours de lecture. */
    private val enFile = AtomicInteger(0)

    /** Vrai tant qu'une réplique se lit ou attend son tour. */
    val occupe: Boolean get() = enCours || enFile.get() > 0

    // Une file unique d'une voie : les répliques se lisent dans l'ordre.
    private val fileLecture: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "voix-lecture").apply { isDaemon = true }
    }

    /**
     * Prononce une réplique. Personnage sans voix encore enregistrée : la
     * préparation part en tâche de fond, pour une réplique suivante, et celle-ci
     * est abandonnée (retour faux).
     *
     * Sans `attendre`, la lecture en cours est coupée ; sinon la réplique prend
     * la file derrière elle.
     */
    fun dire(texte: String, id: String, attendre: Boolean = false): Boolean {
        if (!prete || texte.isBlank()) return false
        val nom = nomVoix(id)
        if (nom !in enregistrees) {
            // Voix inconnue : on la prépare pour les répliques suivantes.
            synchronized(enCreation) {
                // enCreation keeps at most one preparation thread per id, the same as in
                // preparer().
                if (enCreation.add(id)) {
                    thread(isDaemon = true, name = "voix-creation") {
                        try {
                            assurerVoix(id)
                        } finally {
                            synchronized(enCreation) { enCreation.remove(id) }
                        }
                    }
                }
            }
            return false
        }
        // arreter() runs first and jeton is read after it, so this reply gets the new generation
        // and everything queued before it is dropped. With attendre, it keeps the current jeton
        // and plays after what is already queued.
        if (!attendre) arreter()
        val mon = jeton
        // The counter is raised before queuing so occupe is true at once. The finally below lowers
        // it even for a skipped or failed reading.
        enFile.incrementAndGet()
        // Corrigée tout de suite, avant la file.
        val dit = Prononciation.corriger(texte, nom)
        fileLecture.execute {
            try {
                // A task whose generation was replaced while it waited is skipped without calling
                // the server.
                if (mon == jeton) lire(dit, nom, mon)
            } finally {
                enFile.decrementAndGet()
            }
        }
        return true
    }

    /**
     * Demande la synthèse au serveur et joue le son au fil de sa réception,
     * après une avance d'environ 700 ms.
     */
    private fun lire(texte: String, nom: String, mon: Int) {
        val corps = """{"input":${q(texte)},"voice":${q(nom)},"language":${q(langue)},"response_format":"pcm"}"""
        // Le format dit tout : 24 kHz, 16 bits signés, une voie, petit-boutiste.
        val fmt = AudioFormat(24000f, 16, 1, true, false)
        var sortie: SourceDataLine? = null
        var recus = 0L
        val debut = System.currentTimeMillis()
        try {
            val rep = http.send(
                HttpRequest.newBuilder(URI("$base/v1/audio/speech"))
                    .timeout(Duration.ofMinutes(3))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(corps))
                    .build(),
                HttpResponse.BodyHandlers.ofInputStream()
            )
            if (rep.statusCode() != 200) {
                journal("Voix réalistes : erreur ${rep.statusCode()}")
                try { rep.body().close() } catch (_: Exception) {}
                return
            }
            val ins = rep.body()
            // Stored before the check so arreter() can close it. If arreter() came in the
            // meantime, the method returns before opening any line.
            flux = ins
            if (mon != jeton) {
                try { ins.close() } catch (_: Exception) {}
                return
            }

            sortie = AudioSystem.getSourceDataLine(fmt).also {
                // 9600 bytes is 200 ms at 24 kHz, 16 bits, mono.
                it.open(fmt, 9600)   // 200 ms de mémoire tampon
            }
            ligne = sortie
            enCours = true

            val avance = ByteArrayOutputStream()
            // Each read takes up to 4800 bytes, which is 100 ms of sound.
            val buf = ByteArray(4800)
            var reste = -1
            var fin = false
            var demarre = false
            while (mon == jeton) {
                // Une lecture peut finir sur un octet impair : on le garde et on
                // le recolle en tête de la lecture suivante, pour ne pas décaler
                // les échantillons.
                val n = if (fin) -1 else ins.read(buf)
                if (n > 0) recus += n
                val src = if (n <= 0) ByteArray(0) else if (reste >= 0) {
                    val s = ByteArray(n + 1); s[0] = reste.toByte(); buf.copyInto(s, 1, 0, n); s
                } else buf.copyOf(n)
                // pair is the size rounded down to even. For example, 4801 bytes play 4800, and
                // byte 4800 is kept in reste for the next read.
                val pair = src.size and 1.inv()
                reste = if (src.size > pair) src[pair].toInt() and 0xff else -1
                val chunk = src.copyOf(pair)

                if (n < 0) fin = true
                else if (!demarre) avance.write(chunk, 0, chunk.size)
                else jouer(mon, 3360, sortie, chunk, chunk.size)
                // Environ 700 ms de son en avance avant de lancer la sortie ; la
                // fin du flux la lance aussi s'il est plus court que ça.
                if (!demarre && (avance.size() >= 33600 || fin)) {
                    // 33 600 bytes is 700 ms at 48 bytes/ms. The line starts only once this
                    // lead-in is gathered, so its 200 ms buffer does not run dry while the server
                    // is still producing. A stream that ends sooner starts it at its end.
                    demarre = true
                    sortie.start()
                    if (avance.size() > 0) jouer(mon, 3360, sortie, avance.toByteArray(), avance.size())
                }
                if (fin) break
            }
            // recus / 48 turns bytes into ms. For example, 96 000 bytes gives 2000 ms.
            journal("Voix réalistes : lecture de $nom terminée, $recus octets reçus (${recus / 48} ms de son) " +
                "en ${System.currentTimeMillis() - debut} ms" + if (mon != jeton) " — interrompue" else "")
            // drain() waits until the tail is heard. It is skipped when interrupted, because the
            // sound must then stop at once.
            if (mon == jeton) sortie.drain()
        } catch (e: Exception) {
            // On note le nombre d'octets reçus au moment de la rupture.
            journal("Voix réalistes : lecture de $nom interrompue après $recus octets : " +
                "${e.javaClass.simpleName} ${e.message}")
        } finally {
            // The line is closed in every case, even when another reading has taken over.
            try {
                sortie?.stop()
                sortie?.flush()
                sortie?.close()
            } catch (_: Exception) {}
            // Ne rabattre que si personne n'a déjà pris la main : la réplique
            // suivante peut déjà tourner pendant que celle-ci se replie.
            if (mon == jeton) {
                // This runs only while this reading still holds the current jeton. Otherwise the
                // next reading may already own ligne, flux and niveaux, and they must stay as they
                // are.
                enCours = false
                niveaux.clear()
                dernierNiveau = 0.0
                ligne = null
                flux = null
            }
        }
    }

    /** Écrit les octets à la ligne par tranches, en datant le niveau de chaque
     *  pas de 720 octets à l'instant où le haut-parleur le fera entendre. */
    private fun jouer(mon: Int, tranche: Int, ligneSon: SourceDataLine, octets: ByteArray, n: Int) {
        var i = 0
        // This is checked per slice, so arreter() stops the writing within about 70 ms of data
        // rather than after a whole lead-in block.
        while (i < n && mon == jeton) {
            val k = minOf(tranche, n - i)
            // L'octet touche le haut-parleur après bufferSize - available octets,
            // à 48 octets par milliseconde.
            val sonne = if (ligneSon.isRunning)
                ((ligneSon.bufferSize - ligneSon.available()).coerceAtLeast(0) * 1000L / 48000L)
            else 0L
            // sonne is the delay in ms before these bytes reach the speaker, at 24 000 samples × 2
            // bytes = 48 000 bytes/s. With a 9600-byte buffer and 4800 available, 4800 × 1000 / 48
            // 000 = 100 ms. Before start() it is 0.
            val t0 = System.nanoTime() / 1_000_000 + sonne
            var j = 0
            while (j < k) {
                // A 720-byte step is 15 ms of sound, and each step gets its own RMS and time. A
                // 3360-byte slice (70 ms) gives four steps of 720 and one of 480.
                val m = minOf(720, k - j)
                niveaux.addLast(t0 + j * 1000L / 48000L to rms(octets, i + j, m))
                j += m
            }
            ligneSon.write(octets, i, k)
            i += k
        }
    }

    /** PCM 16 bits petit-boutiste à une voie : niveau RMS normalisé 0..1. */
    private fun rms(b: ByteArray, de: Int, n: Int): Double {
        var s = 0.0
        var c = 0
        var i = de
        // Only whole pairs are read. A trailing odd byte in the range is ignored, and an empty
        // range returns 0.0.
        while (i + 1 < de + n) {
            // little-endian 16 bits signés
            val v = (b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)
            val x = v.toShort() / 32768.0
            s += x * x
            c++
            i += 2
        }
        return if (c == 0) 0.0 else kotlin.math.sqrt(s / c)
    }

    // One pass, so \\n in the JSON gives a backslash and n, not a newline.
    internal fun unescape(s: String) = s.replace(Regex("\\\\(u[0-9a-fA-F]{4}|[n\"\\\\])")) {
        val e = it.groupValues[1]
        if (e.length == 5) e.substring(1).toInt(16).toChar().toString() else if (e == "n") "\n" else e
    }

    /** Les personnages : texte de présentation et consigne « instruct » pour créer leur voix. */
    private val descriptions: List<Map<String, String>> by lazy {
        val txt = javaClass.getResourceAsStream("/voix/personnages.json")!!
            .readBytes().toString(Charsets.UTF_8)
        // Only flat objects are split. An entry without "id" is dropped.
        Regex("\\{[^{}]*\\}").findAll(txt).mapNotNull { m ->
            val d = mutableMapOf<String, String>()
            Regex("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(m.value).forEach {
                d[it.groupValues[1]] = unescape(it.groupValues[2])
            }
            d.takeIf { "id" in it }
        }.toList()
    }

    /**
     * Les empreintes de voix livrées avec le logiciel (spk_b64 + rvq_b64), par
     * personnage et par langue. Repli sur la voix créée si le fichier manque.
     */
    private val references: List<Map<String, String>> by lazy {
        // If the resource is missing, the list is empty and every voice comes from creerReference.
        // Entries lacking either print are filtered out.
        val flux = javaClass.getResourceAsStream("/voix/references.dat") ?: return@lazy emptyList()
        val txt = flux.readBytes().toString(Charsets.UTF_8)
        Regex("\\{[^{}]*\\}").findAll(txt).map { m ->
            val d = mutableMapOf<String, String>()
            // The possessive quantifiers keep matching from backtracking over the long base64
            // values.
            Regex("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"").findAll(m.value).forEach {
                d[it.groupValues[1]] = unescape(it.groupValues[2])
            }
            d
        }.filter { "spk_b64" in it && "rvq_b64" in it }.toList()
    }
}
