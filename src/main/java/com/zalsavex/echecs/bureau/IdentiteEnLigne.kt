package com.zalsavex.echecs.bureau

/**
 * Identité du compte joueur en ligne sur ce poste, gardée dans un `en-ligne.properties` local.
 */
object IdentiteEnLigne : Magasin("en-ligne.properties") {

    val id: String get() = texte("id")
    val cle: String get() = texte("cle")
    val pseudo: String get() = texte("pseudo")
    val recup: String get() = texte("recup")

    /** Une identité complète (identifiant et clé) a été enregistrée. */
    val connue: Boolean get() = id.isNotBlank() && cle.isNotBlank()

    fun oublier() {
        enlever("")
    }

    /** Enregistre l'identifiant, la clé, le pseudo et `recup` reçus. */
    fun garder(r: Map<String, Any?>) {
        // Each cast throws if a field is missing or not a String. The map is built first, so
        // mettreTout is then never reached and nothing is stored.
        mettreTout(
            mapOf(
                "id" to r["id"] as String,
                "cle" to r["cle"] as String,
                "pseudo" to r["pseudo"] as String,
                "recup" to r["recup"] as String,
            ),
        )
    }
}
