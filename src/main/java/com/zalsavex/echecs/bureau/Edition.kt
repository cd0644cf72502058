package com.zalsavex.echecs.bureau

import java.io.File

/**
 * L'EMPLACEMENT DU PAQUET.
 *
 * En exécution depuis le paquet, [racine] est le dossier racine du paquet (deux niveaux au-dessus
 * du fichier .jar). Hors paquet, absent.
 * `ECHECS_RACINE_PAQUET` permet de forcer l'emplacement.
 */
object Edition {

    /** Le dossier racine du paquet (celui qui contient `app/` et `moteurs/`), s'il y a un paquet. */
    val racine: File? by lazy {
        // The environment variable wins over the jar location and is taken as given, without
        // checking that the folder exists.
        System.getenv("ECHECS_RACINE_PAQUET")?.let { return@lazy File(it) }
        try {
            val source = File(Edition::class.java.protectionDomain.codeSource.location.toURI())
            // Run from a classes directory instead of a jar, there is no bundle and the root stays
            // null.
            val jar = source.takeIf { it.isFile } ?: return@lazy null
            jar.parentFile?.parentFile                    // app/<fichier>.jar -> app -> racine du paquet
        } catch (e: Exception) { null }
    }

    /**
     * L'identité de comptage : `ZALSAVEX_APP_ESSAI` si elle est bien formée, sinon celle de
     * l'édition.
     */
    val appCompteur: String
        get() {
            // A value outside the pattern, such as "ab" or one with capitals, is ignored and the
            // edition identity is used instead.
            val override = System.getenv("ZALSAVEX_APP_ESSAI")
                ?.takeIf { it.matches(Regex("[a-z0-9-]{3,30}")) }
            if (override != null) return override

            return if (store) "echecs-store" else "echecs-pc"
        }

    /**
     * L'édition Store se déclare par la propriété `zalsavex.edition`, par `ECHECS_EDITION`
     * ou par le fichier app/edition-store du paquet.
     */
    val store: Boolean by lazy {
        System.getProperty("zalsavex.edition") == "store" ||
            System.getenv("ECHECS_EDITION") == "store" ||
            racine?.let { File(it, "app/edition-store").isFile } == true
    }

    /**
     * Les binaires moteurs : en édition Store, dans `moteurs/` du paquet, désignés par leur nom
     * de fichier ; sinon le fichier donné.
     */
    fun programmes(d: File): File =
        if (store) File(racine ?: File("."), "moteurs/${d.name}") else d
}
