/*
 * Small unit checks: English ordinal suffixes, unescaping in VoixQwen, reading one JSON field with
 * MiseAJour, and parsing clock dials with Pendule.
 */
package com.zalsavex.echecs.bureau

import java.io.File
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FautesTest {
    @Test fun ordinaux() {
        // 11 to 13 and 111 take "th" even though their last digit is 1 to 3, unlike 21 to 23.
        assertEquals("1st 2nd 3rd 4th 11th 12th 13th 21st 22nd 23rd 111th",
            listOf(1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 111).joinToString(" ") { ordinalEn(it) })
    }

    @Test fun unescape(@TempDir donnees: File) {
        val v = VoixQwen(donnees)
        assertEquals("a\\nb\n\"é\\", v.unescape("a\\\\nb\\n\\\"\\u00e9\\\\"))
    }

    // Une note anglaise vide compte comme absente, pour que « notes » prenne le relais.
    @Test fun notesMiseAJour() {
        val json = """{"code": 72, "notes_en": "", "notes": "Corrections\nde \"bugs\""}"""
        assertNull(MiseAJour.champ(json, "notes_en"))
        assertEquals("Corrections\nde \"bugs\"", MiseAJour.champ(json, "notes"))
        assertEquals("72", MiseAJour.champ(json, "code"))
    }

    // Les trois formes de HorlogeLogique.texte : « m:ss », « h:mm:ss », « ss.d ».
    @Test fun cadranPendule() {
        // Each dial becomes minutes to seconds: "1:02:03" gives 62 min 3 s, and "12.3" gives 0 min
        // 12 s, with the tenth dropped.
        assertEquals(listOf(5 to 7, 62 to 3, 0 to 12),
            listOf("5:07", "1:02:03", "12.3").map { Pendule.lireCadran(it) })
    }
}
