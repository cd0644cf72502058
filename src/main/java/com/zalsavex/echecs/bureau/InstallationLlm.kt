package com.zalsavex.echecs.bureau

import java.io.File

/**
 * Modèle de langage local : le serveur llama.cpp (Vulkan) et le modèle
 * Gemma, rangés dans le dossier llm. Qwen3-4B est aussi accepté comme
 * modèle pour le même serveur.
 */
object InstallationLlm {
    private const val NOTRE = "https://maj.editeur.example/echecs/llm/"

    // Archive dépaquetée dans <dossier llm>/llama/ ; notre miroir d'abord.
    val LLAMA = InstallationQwen.Fichier(
        "llama-b12207-bin-win-vulkan-x64.zip", 37_844_756L,
        "c8c84eff8b7eae83602d3cf2dd6defe16c47d1011b4a2514905c1817e3a909ca",
        listOf(
            NOTRE + "llama-b12207-bin-win-vulkan-x64.zip",
            "https://github.com/ggml-org/llama.cpp/releases/download/b12207/llama-b12207-bin-win-vulkan-x64.zip"
        ),
        true, "llama/llama-server.exe", "llama"
    )
    val GEMMA = InstallationQwen.Fichier(
        "gemma-4-12B-it-Q4_0.gguf", 7_219_673_216L,
        "3712b9bd32cae83a22f67ee7a4466d8d7a4f21646ac8a07d19bf9418e8767a70",
        listOf(
            NOTRE + "gemma-4-12B-it-Q4_0.gguf",
            "https://huggingface.co/ggml-org/gemma-4-12B-it-GGUF/resolve/main/gemma-4-12B-it-Q4_0.gguf"
        )
    )
    // Qwen3-4B : autre modèle pour le même serveur et le même dossier ;
    // il ne fait pas partie des fichiers téléchargés par installer().
    val QWEN = InstallationQwen.Fichier(
        "Qwen3-4B-Q4_K_M.gguf", 2_497_280_256L,
        "7485fe6f11af29433bc51cab58009521f205840f5b4ae3a32fa7f92e8534fdf5",
        listOf(
            NOTRE + "Qwen3-4B-Q4_K_M.gguf",
            "https://huggingface.co/Qwen/Qwen3-4B-GGUF/resolve/main/Qwen3-4B-Q4_K_M.gguf"
        )
    )
    /**
     * Only the server and Gemma are fetched by installer(); Qwen is counted neither here nor in
     * TAILLE_TOTALE.
     */
    val FICHIERS = listOf(LLAMA, GEMMA)
    /**
     * Sum of server and Gemma sizes: 37_844_756 + 7_219_673_216 = 7_257_517_972 bytes.
     */
    val TAILLE_TOTALE: Long
        get() = FICHIERS.sumOf { it.taille }

    fun dossier(): File {
        val appdata = System.getenv("APPDATA")
        // Without APPDATA the files go under the user's home directory instead.
        val base = if (appdata != null) File(appdata) else File(System.getProperty("user.home"))
        return File(base, "Editeur/Echecs/llm")
    }

    /**
     * A model counts as present on exact size alone; its SHA-256 is not recomputed here.
     */
    private fun complet(f: InstallationQwen.Fichier): Boolean {
        val fichier = File(dossier(), f.nom)
        return fichier.isFile && fichier.length() == f.taille
    }

    /** Vrai si le serveur et le modèle préféré (Gemma) sont là et intacts. */
    fun gemmaInstallee(): Boolean =
        File(Edition.programmes(dossier()), "llama/llama-server.exe").isFile && complet(GEMMA)

    /** Vrai si le serveur et AU MOINS un modèle (Gemma ou Qwen) sont là. */
    fun installee(): Boolean {
        val exe = File(Edition.programmes(dossier()), "llama/llama-server.exe").isFile
        // Either model is enough, so this can be true while gemmaInstallee() is false.
        return exe && (complet(GEMMA) || complet(QWEN))
    }

    /** Serveur + Gemma. */
    fun installer(progres: (Long, String) -> Unit, annule: () -> Boolean): String? =
        InstallationQwen.installer(progres, annule, FICHIERS, dossier())
}
