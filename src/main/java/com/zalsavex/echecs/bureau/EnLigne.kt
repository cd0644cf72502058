package com.zalsavex.echecs.bureau

/**
 * PARTIE EN LIGNE : L'APPLICATION PARLE AU SERVEUR.
 */

/** L'adresse officielle du serveur. Surclassable (ECHECS_SERVEUR) pour tester une autre instance. */
const val SERVEUR_EN_LIGNE = "https://echecs-en-ligne.example"

fun adresseServeur(): String =
    System.getenv("ECHECS_SERVEUR")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: SERVEUR_EN_LIGNE

/** Sérialiseur JSON minimal : ce protocole tient en quelques types, pas besoin d'une bibliothèque. */
fun versJson(v: Any?): String = when (v) {
    null -> "null"
    is String -> buildString {
        append('"')
        // Quotes, backslashes and newlines are escaped, carriage returns are dropped and other
        // control characters become a space, so no raw control character is written.
        for (c in v) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> {}
            else -> if (c.code < 0x20) append(' ') else append(c)
        }
        append('"')
    }
    is Number, is Boolean -> v.toString()
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { "${versJson("${it.key}")}:${versJson(it.value)}" }
    is List<*> -> v.joinToString(",", "[", "]") { versJson(it) }
    else -> versJson(v.toString())
}
