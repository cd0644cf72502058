package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** La conversation, gardée d'une session à l'autre. Une ligne par souvenir, six champs
 *  séparés par une tabulation. */
object MemoireConversation {
    private val fichier: java.io.File = run {
        val base = System.getenv("APPDATA")?.let(::File)
            ?: File(System.getProperty("user.home"))
        base.resolve("Brumevent/Echecs/conversation.txt")
    }

    /** Retire tabulations et sauts de ligne, qui casseraient le format du fichier. */
    private fun propre(s: String) = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    /**
     * Each read goes back to the file.
     */
    var tous: List<Souvenir>
        @Synchronized get() = try {
            fichier.readLines(Charsets.UTF_8).mapNotNull { l ->
                val c = l.split('\t')
                // Lines with fewer than six fields are skipped. A bad number on any line fails the
                // whole read, giving an empty list.
                if (c.size < 6) null
                else Souvenir(c[0].toLong(), c[1], c[2], c[3].toInt(), c[4].toLong(), c[5] == "1")
            }
        } catch (e: Exception) {
            emptyList()
        }
        /**
         * Write failures are ignored silently.
         */
        @Synchronized set(v) {
            try {
                fichier.parentFile?.mkdirs()
                // Les plus récents seulement : sans cette coupe, le fichier grossirait sans fin.
                fichier.writeText(v.takeLast(40).joinToString("") { s ->
                    "${s.date}\t${propre(s.texte)}\t${propre(s.reponse)}\t${s.relances}" +
                        "\t${s.derniereRelance}\t${if (s.sansSuite) 1 else 0}\n"
                }, Charsets.UTF_8)
            } catch (e: Exception) {
            }
        }

    fun effacer() {
        try {
            fichier.delete()
        } catch (e: Exception) {
        }
    }

    private fun jour(ms: Long) =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    fun aujourdhui(ms: Long) = jour(ms) == LocalDate.now()

    /** Un souvenir, dit comme on le dirait soi-même. */
    fun quand(ms: Long): String {
        val d = jour(ms)
        // Counts calendar days in the system time zone, so 23:50 yesterday is 1 even ten minutes
        // later.
        val n = ChronoUnit.DAYS.between(d, LocalDate.now())
        return when {
            // Three hours is 10,800,000 ms.
            n == 0L ->
                if (System.currentTimeMillis() - ms < 3 * 60 * 60 * 1000L) tr("tout à l'heure", "a little while ago")
                else tr("plus tôt aujourd'hui", "earlier today")
            n == 1L -> tr("hier", "yesterday")
            // Covers 2 to 13 days.
            n < 14L -> tr("il y a $n jours", "$n days ago")
            else -> tr("il y a quelque temps", "some time ago")
        }
    }
}
