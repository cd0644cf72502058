package com.zalsavex.echecs.bureau.tele

import java.io.File

/** Reglages de la TELE du bureau, persistes. */
class OptionsTele(private val fichier: File? = defaut()) {

    /** La TELE se montre-t-elle sur le bureau. */
    var visible: Boolean = true
    /** Frequence des parasites analogiques. */
    var parasites: FreqParasites = FreqParasites.RARE
    /** Les salves de parasites emettent-elles aussi un effet sonore. */
    var sonParasites: Boolean = false
    /** Frequence du bandeau d'actualites. */
    var bandeau: FreqBandeau = FreqBandeau.NORMAL
    /** Frequence du reportage "terrain". */
    var reportages: FreqReportage = FreqReportage.RARE
    /** Horloge fictive. */
    var horloge: Boolean = true
    /** Vitesse de l'horloge fictive : index dans [Horloge.CADENCES]. */
    var cadence: Int = 6
    /** La presentatrice LIT les repliques a voix haute (voix de synthese). */
    var voixQwen: Boolean = true
    /** Utiliser l'IA LOCALE pour l'habillage. */
    var iaLocale: Boolean = false
    /** Dossier du serveur QwenTTS. */
    var dossierQwen: String = ""
    /** Effets du visage. */
    var effetsVisage: Boolean = true
    /** Modele de TELE. */
    var modele: ModeleTele = ModeleTele.BOIS

    /**
     * Runs after the property defaults above, so saved values replace them.
     */
    init { charger() }

    private fun charger() {
        // A missing or unreadable file keeps every default, and no error reaches the caller.
        val lignes = try { fichier?.readLines() ?: return } catch (_: Exception) { return }
        // Splits on the first '=' only, so values may contain '='. Lines without one are dropped,
        // and a repeated key keeps its last value.
        val m = lignes.mapNotNull { l -> l.split('=', limit = 2).let { if (it.size == 2) it[0].trim() to it[1].trim() else null } }.toMap()
        // A boolean is true only for exactly "oui". An absent key keeps the default.
        m["visible"]?.let { visible = it == "oui" }
        // Enum settings always go through depuis, even when the key is absent.
        parasites = FreqParasites.depuis(m["parasites"])
        m["son"]?.let { sonParasites = it == "oui" }
        bandeau = FreqBandeau.depuis(m["bandeau"])
        reportages = FreqReportage.depuis(m["reportages"])
        m["horloge"]?.let { horloge = it == "oui" }
        m["qwen"]?.let { voixQwen = it == "oui" }
        m["ia"]?.let { iaLocale = it == "oui" }
        m["dossierqwen"]?.let { dossierQwen = it }
        m["effets"]?.let { effetsVisage = it == "oui" }
        modele = ModeleTele.depuis(m["modele"])
        // A non-numeric cadence is ignored. Out-of-range values are clamped, e.g. -3 becomes 0.
        m["cadence"]?.toIntOrNull()?.let { cadence = it.coerceIn(0, Horloge.CADENCES.size - 1) }
    }

    fun enregistrer() {
        try {
            // Write failures are silently dropped.
            fichier?.writeText(
                "visible=" + (if (visible) "oui" else "non") +
                "\nparasites=" + parasites.code +
                "\nson=" + (if (sonParasites) "oui" else "non") +
                "\nbandeau=" + bandeau.code +
                "\nreportages=" + reportages.code +
                "\nhorloge=" + (if (horloge) "oui" else "non") +
                "\ncadence=" + cadence +
                "\nqwen=" + (if (voixQwen) "oui" else "non") +
                "\nia=" + (if (iaLocale) "oui" else "non") +
                "\ndossierqwen=" + dossierQwen +
                "\neffets=" + (if (effetsVisage) "oui" else "non") +
                "\nmodele=" + modele.code + "\n"
            )
        } catch (_: Exception) {
        }
    }

    companion object {
        fun defaut(): File {
            // Uses APPDATA when it is set, otherwise the user home.
            val base = System.getenv("APPDATA")?.let { File(it) } ?: File(System.getProperty("user.home"))
            val dir = File(base, "Zalsavex/Echecs").apply { mkdirs() }
            return dir.resolve("tele.txt")
        }
    }
}
