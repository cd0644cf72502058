package com.zalsavex.echecs.bureau

import java.io.File
import kotlin.io.walkTopDown

/**
 * L'ensemble d'outils nécessaires pour cloner une voix avec Qwen3-TTS. Tout est
 * proposé en même temps, ou rien n'est proposé.
 */
class OutilsQwen(
    val serveur: File,
    val talker: File,
    val codec: File,
    /** Facultatif. */
    val qwenTts: File?,
    val voiceDesign: File?,
) {
    /** Vrai si cette édition permet de créer des voix depuis une description. */
    val peutCreerDesVoix: Boolean
        get() = qwenTts != null && voiceDesign != null

    companion object {
        /**
         * Cherche les fichiers nécessaires dans chaque dossier existant, jusqu'à
         * trois niveaux de profondeur, et renvoie le premier ensemble complet.
         */
        fun chercher(dossiers: List<File>): OutilsQwen? {
            // Entries that are not existing folders are dropped, so an empty or all-missing list
            // gives null.
            val racines = dossiers.filter(File::isDirectory)
            for (d in racines) {
                // Le dossier `programmes` de l'édition Store vient en premier,
                // s'il existe.
                val racines2 = (listOfNotNull(Edition.programmes(InstallationQwen.dossier()).takeIf { Edition.store && it.isDirectory }) + d)
                val tous = racines2.flatMap { it.walkTopDown().maxDepth(3).filter { f -> f.isFile }.toList() }

                // The .exe name is preferred. Without a server, this folder is skipped.
                val serveur = (tous.firstOrNull { it.name.equals("tts-server.exe", true) }
                    ?: tous.firstOrNull { it.name.equals("tts-server", true) }) ?: continue

                // Une voix « Base » suffit. Le VoiceDesign (créer une voix depuis
                // une description texte) est facultatif.
                val talker = tous.firstOrNull { it.name.equals("qwen-talker-1.7b-base-Q8_0.gguf", true) }
                    ?: tous.firstOrNull { it.name.equals("qwen-talker-1.7b-base-Q4_K_M.gguf", true) }
                    ?: continue
                val codec = tous.firstOrNull { it.name.equals("qwen-tokenizer-12hz-Q8_0.gguf", true) } ?: continue

                // The optional tools are looked for only in this same set of files. Null leaves
                // peutCreerDesVoix false.
                val qwenTts = (tous.firstOrNull { it.name.equals("qwen-tts.exe", true) }
                    ?: tous.firstOrNull { it.name.equals("qwen-tts", true) })
                val voiceDesign = tous.firstOrNull { it.name.equals("qwen-talker-1.7b-voicedesign-Q8_0.gguf", true) }

                // The first folder with a server, talker and codec wins, and later folders are not
                // searched.
                return OutilsQwen(serveur, talker, codec, qwenTts, voiceDesign)
            }
            return null
        }
    }
}
