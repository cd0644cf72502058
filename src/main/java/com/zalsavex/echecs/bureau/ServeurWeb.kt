/*
 * Serves a browser game page and its JSON data to devices on the local network through the JDK
 * HTTP server, and passes moves and actions back through the four constructor callbacks. An access
 * token is read from a file under APPDATA (or the home folder) at construction, or created and
 * saved there. Every request except the favicon must carry that token as k. demarrer binds a free
 * port and sets port, so adresse gives a reachable URL only after it succeeds; adresses ranks
 * candidate IPs and qr draws a chosen URL.
 */
package com.zalsavex.echecs.bureau

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zalsavex.echecs.Langue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Petit serveur web local : permet de jouer depuis un téléphone,
 * l'adresse étant transmise par un QR code.
 *
 * Sécurité : un jeton aléatoire de 18 caractères hexadécimaux doit figurer
 * dans chaque requête (paramètre k), sinon la réponse est refusée.
 */
class ServeurWeb(
    private val etat: () -> String,
    private val stats: () -> String,
    private val coup: (String) -> Unit,
    private val action: (String) -> Unit,
) {
    /** Jeton d'accès — persistant. Reste stable tant que le fichier n'est pas effacé. */
    val jeton: String
    private var serveur: HttpServer? = null
    var port: Int = 0
        private set

    init {
        val base = System.getenv("APPDATA")?.let { File(it) } ?: File(System.getProperty("user.home"))
        val dossier = File(base, "Zalsavex/Echecs")
        dossier.mkdirs()
        val f = File(dossier, "jeton.txt")
        val lu = try { f.readText().trim() } catch (e: Exception) { "" }
        // Anything other than exactly 18 lowercase hex digits makes a new token, including a
        // missing file read as "".
        jeton = if (lu.matches(Regex("^[0-9a-f]{18}$"))) lu else {
            // Nine random bytes give 18 characters, since "%02x" writes each byte, negative ones
            // included, as two digits.
            val bs = ByteArray(9)
            SecureRandom().nextBytes(bs)
            val s = bs.joinToString("") { "%02x".format(it) }
            // If the write fails, the new token still serves this run, and the next start
            // generates another.
            try { f.writeText(s) } catch (e: Exception) {}
            s
        }
    }

    /**
     * Built once on first access, so the language and substitutions chosen then stay for the
     * server's life.
     */
    private val page: ByteArray by lazy {
        val res = ServeurWeb::class.java.getResource("/web/jeu.html")!!
        var html = res.readBytes().toString(Charsets.UTF_8)
        // Traduction : {{français|anglais}} → l'un des deux selon la langue actuelle
        val anglais = Langue.actuelle == Langue.EN
        // The non-greedy groups handle several markers in one text: "{{Jouer|Play}}" becomes
        // "Play" in English and "Jouer" otherwise.
        html = Regex("""\{\{(.*?)\|(.*?)\}\}""", RegexOption.DOT_MATCHES_ALL)
            .replace(html) { if (anglais) it.groupValues[2] else it.groupValues[1] }
        html = html.replace("/*PIECES*/{}", Pieces.json())
        html = html.replace("__VERSION__", VERSION)
        html.toByteArray(Charsets.UTF_8)
    }

    /** Démarre sur un port libre (8765 et suivants). Retourne false si échec. */
    fun demarrer(): Boolean {
        if (serveur != null) return true
        // Tries 21 ports in turn; binding a port already in use makes create throw, and the loop
        // moves on.
        for (p in 8765..8785) {
            try {
                val s = HttpServer.create(InetSocketAddress(p), 0)
                // Daemon threads keep the four pool threads from holding the JVM open.
                s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "web").apply { isDaemon = true } }
                s.createContext("/") { traiter(it) }
                s.start()
                serveur = s; port = p
                return true
            } catch (e: Exception) { /* échec : port suivant */ }
        }
        return false
    }

    /**
     * Does nothing when not started; port keeps its last value.
     */
    fun arreter() { serveur?.stop(0); (serveur?.executor as? ExecutorService)?.shutdown(); serveur = null }

    private fun parametre(ex: HttpExchange, nom: String): String? {
        val q = ex.requestURI.rawQuery ?: return null
        // For "k=ab&c=e2e4", asking for c gives "e2e4". With duplicates the first wins, a name
        // without "=" yields null, and only the value is URL-decoded, so "+" becomes a space.
        val paires = q.split("&").map { it.split("=", limit = 2) }
        return paires.firstOrNull { it[0] == nom }?.getOrNull(1)
            ?.let { URLDecoder.decode(it, "UTF-8") }
    }

    private fun repondre(ex: HttpExchange, code: Int, type: String, corps: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Cache-Control", "no-store")
        // A body length of 0 makes the server use chunked encoding instead of a fixed length.
        ex.sendResponseHeaders(code, corps.size.toLong())
        ex.responseBody.use { it.write(corps) }
    }

    private fun traiter(ex: HttpExchange) {
        try {
            val chemin = ex.requestURI.path
            if (chemin == "/favicon.ico") { repondre(ex, 404, "text/plain", ByteArray(0)); return }
            // The token is checked before routing, so a missing or wrong k gets 403 on every path.
            if (parametre(ex, "k") != jeton) {
                val html = "<h2>Code invalide</h2><p>Scannez à nouveau le QR code affiché sur le PC.</p>"
                repondre(ex, 403, "text/html; charset=utf-8", html.toByteArray())
                return
            }
            when (chemin) {
                "/" -> repondre(ex, 200, "text/html; charset=utf-8", page)
                "/etat" -> repondre(ex, 200, "application/json; charset=utf-8", etat().toByteArray())
                "/stats" -> repondre(ex, 200, "application/json; charset=utf-8", stats().toByteArray())
                "/coup" -> { parametre(ex, "c")?.let { coup(it) }; repondre(ex, 200, "text/plain", "ok".toByteArray()) }
                "/action" -> { parametre(ex, "a")?.let { action(it) }; repondre(ex, 200, "text/plain", "ok".toByteArray()) }
                else -> repondre(ex, 404, "text/plain", "introuvable".toByteArray())
            }
        } catch (e: Exception) {
            // If the headers were already sent, this second reply throws and is ignored.
            try { repondre(ex, 500, "text/plain", (e.message ?: "erreur").toByteArray()) } catch (e2: Exception) {}
        } finally {
            ex.close()
        }
    }

    // ── Adresses ─────────────────────────────────────────────────────────────

    /** Adresses IPv4 locales, réseaux domestiques (192.168, 10.) en tête. */
    fun adresses(): List<String> {
        val res = ArrayList<Pair<Int, String>>()
        for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            try {
                if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
                val nom = (iface.displayName ?: iface.name).lowercase()
                // Adapters with these names are kept but pushed behind the others by a +10
                // penalty.
                val virtuel = listOf("virtual", "vmware", "hyper-v", "vethernet", "docker",
                    "wsl", "tailscale", "zerotier", "vpn", "loopback").any { nom.contains(it) }
                for (a in Collections.list(iface.inetAddresses)) {
                    if (a is Inet4Address && a.isSiteLocalAddress) {
                        val ip = a.hostAddress
                        val score = when {
                            ip.startsWith("192.168.") -> 0
                            ip.startsWith("10.") -> 1
                            else -> 2
                        } + if (virtuel) 10 else 0
                        res += score to ip
                    }
                }
            } catch (e: Exception) {}
        }
        // Sorting before distinct keeps each IP at its best-scored place.
        return res.sortedBy { it.first }.map { it.second }.distinct()
    }

    /**
     * port is 0 until demarrer succeeds.
     */
    fun adresse(ip: String) = "http://$ip:$port/?k=$jeton"

    // ── QR code ──────────────────────────────────────────────────────────────

    fun qr(texte: String, taille: Int): BufferedImage {
        // The matrix can come out larger than taille when the text needs more modules, so the
        // image takes the matrix size; MARGIN is the quiet zone in modules.
        val m = QRCodeWriter().encode(texte, BarcodeFormat.QR_CODE, taille, taille,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                  EncodeHintType.MARGIN to 2))
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) {
            img.setRGB(x, y, if (m[x, y]) 0x000000 else 0xFFFFFF)
        }
        return img
    }
}
