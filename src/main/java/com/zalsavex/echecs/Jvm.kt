/*
 * JVM helpers: the current clock in milliseconds, a classpath resource read as UTF-8 or null, and
 * accent-stripping via NFD.
 */
package com.zalsavex.echecs

import java.text.Normalizer

fun maintenantMs(): Long = System.currentTimeMillis()

fun lireRessource(nom: String): String? =
    Personnage::class.java.getResourceAsStream("/$nom")?.use { it.readBytes().toString(Charsets.UTF_8) }

fun sansAccents(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
