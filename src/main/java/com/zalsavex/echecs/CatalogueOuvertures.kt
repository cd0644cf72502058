package com.zalsavex.echecs

/**
 * Charge le fichier `ouvertures-entrainement.txt` (plusieurs variantes par
 * ouverture) : explications simples et variantes approuvées.
 *
 * Format (lignes `clé : valeur`, répétables) :
 *   #OUVERTURE <id>
 *   nom : FR | EN
 *   eco : CODE
 *   camp : blancs|noirs      (camp du joueur)
 *   resume : FR | EN
 *   histoire : FR | EN       (répétable, quelques lignes)
 *   ligne : FR | EN          (début d'une variante ; ses coups suivent)
 *   coups : e2e4 e7e5 …      (coups UCI séparés par des espaces)
 *   idee : N | FR | EN       (explication au coup N de la ligne en cours)
 */
object CatalogueOuvertures {

    /** Toutes les ouvertures du fichier, lues au premier accès. */
    val toutes: List<OuvertureEntrainement> by lazy {
        // If the resource cannot be read, parsing gets empty text and the catalogue is an empty
        // list.
        lire(lireRessource("ouvertures-entrainement.txt") ?: "")
    }

    /**
     * With duplicate ids, the first opening in the file wins.
     */
    fun parId(id: String): OuvertureEntrainement? = toutes.firstOrNull { it.id == id }

    fun lire(texte: String): List<OuvertureEntrainement> {
        val res = mutableListOf<OuvertureEntrainement>()
        var id = ""
        var nom = "" to ""
        var eco = ""
        var blancs = true
        var resume = "" to ""
        val hFr = mutableListOf<String>()
        val hEn = mutableListOf<String>()
        val lignes = mutableListOf<LigneOuverture>()
        // ligne en cours
        var lNom = "" to ""
        var lCoups: List<String> = listOf()
        val iFr = HashMap<Int, String>()
        val iEn = HashMap<Int, String>()

        fun finirLigne() {
            // The idea maps are copied because they are cleared and reused for the next line. A
            // line with no moves is dropped along with its ideas. The line name is not reset here.
            if (lCoups.isNotEmpty()) lignes.add(LigneOuverture(lNom.first, lNom.second, lCoups, HashMap(iFr), HashMap(iEn)))
            lCoups = listOf(); iFr.clear(); iEn.clear()
        }

        fun finir() {
            finirLigne()
            // An opening is kept only if it has an id and at least one line with moves. nom, eco,
            // blancs and resume are not reset, so they carry over to the next opening unless it
            // sets them again.
            if (id.isNotEmpty() && lignes.isNotEmpty()) {
                res.add(OuvertureEntrainement(id, nom.first, nom.second, eco, blancs,
                    resume.first, resume.second, ArrayList(hFr), ArrayList(hEn), ArrayList(lignes)))
            }
            hFr.clear(); hEn.clear(); lignes.clear()
        }

        for (brut in texte.lineSequence()) {
            val l = brut.trim()
            if (l.isEmpty()) continue
            if (l.startsWith("#OUVERTURE")) {
                // The previous opening is closed before the new id replaces the old one.
                finir(); id = l.removePrefix("#OUVERTURE").trim(); continue
            }
            if (l.startsWith("#")) continue
            // The split is at the first ':', so a value may contain colons. A line without ':'
            // becomes its own key, matches nothing and is ignored.
            val k = l.substringBefore(":").trim()
            val v = l.substringAfter(":").trim()
            when (k) {
                "nom" -> nom = deux(v)
                "eco" -> eco = v
                "camp" -> blancs = v.startsWith("blanc")
                "resume" -> resume = deux(v)
                "histoire" -> { val d = deux(v); hFr.add(d.first); hEn.add(d.second) }
                "ligne" -> { finirLigne(); lNom = deux(v) }
                "coups" -> lCoups = v.split(" ").filter { it.isNotBlank() }
                "idee" -> {
                    // The number must parse or the idea is ignored. A missing English text reuses
                    // the French one, and a repeated N overwrites. Example: "3 | Prend le centre |
                    // Takes the centre" stores both texts at 3.
                    val p = v.split(" | ")
                    p.getOrNull(0)?.trim()?.toIntOrNull()?.let { n ->
                        iFr[n] = p.getOrNull(1)?.trim().orEmpty()
                        iEn[n] = p.getOrNull(2)?.trim() ?: iFr[n]!!
                    }
                }
            }
        }
        // This closes the last opening, which no following header would close.
        finir()
        return res
    }

    private fun deux(v: String): Pair<String, String> {
        // With limit 2, only the first " | " splits, so the English half may contain " | ".
        // Without a separator the French text is used for both, e.g. "Italienne" gives
        // ("Italienne", "Italienne").
        val p = v.split(" | ", limit = 2).map { it.trim() }
        return if (p.size == 2) p[0] to p[1] else p[0] to p[0]
    }
}
