package com.zalsavex.echecs.bureau

import java.io.File

/**
 * Le moteur de dictée local (whisper-server) + son modèle de
 * reconnaissance (Whisper Small, q5_1). Ces fichiers sont téléchargés
 * dans dossier(), puis gardés.
 *
 * Chaque fichier a deux adresses : le miroir d'abord, puis la source
 * d'origine (GitHub ou Hugging Face), même schéma que Qwen.
 */
object InstallationWhisper {

    /**
     * Each file's first URL is this prefix plus its file name, so the mirror must use the same
     * file names as the original sources.
     */
    private const val NOTRE = "https://maj.editeur.example/echecs/whisper/"

    /** Le serveur (zip ~3,8 Mo, dézippé dans le dossier whisper) + le modèle. */
    val FICHIERS = listOf(
        InstallationQwen.Fichier(
            nom = "whisper-bin-x64.zip",
            taille = 3_832_432L,
            sha256 = "b1514ebc099765e39fa37eb780b92a140a94c86bb0b3b3d98226b38825979732",
            urls = listOf(
                // miroir d'abord
                NOTRE + "whisper-bin-x64.zip",
                "https://github.com/ggml-org/whisper.cpp/releases/download/v1.8.2/whisper-bin-x64.zip",
            ),
            archive = true,
            temoin = "prog/Release/whisper-server.exe",
            vers = "prog",
        ),
        InstallationQwen.Fichier(
            nom = "ggml-small-q5_1.bin",
            taille = 190_085_487L,
            sha256 = "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb",
            urls = listOf(
                NOTRE + "ggml-small-q5_1.bin",
                "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin",
            ),
        ),
    )

    /** Moteur d'accélération NVIDIA (CUDA), optionnel (~457 Mo). Il vit dans
     *  un dossier à part (cuda/), séparé du serveur CPU.
     */
    val FICHIERS_CUDA = listOf(
        InstallationQwen.Fichier(
            nom = "whisper-cublas-12.4.0-bin-x64.zip",
            taille = 457_274_520L,
            sha256 = "54a3c012e6c567e2e8bed874cdf49c55f018ec8d90bb5d5271568aa573291b2d",
            urls = listOf(
                NOTRE + "whisper-cublas-12.4.0-bin-x64.zip",
                "https://github.com/ggml-org/whisper.cpp/releases/download/v1.8.2/whisper-cublas-12.4.0-bin-x64.zip",
            ),
            archive = true,
            temoin = "cuda/Release/whisper-server.exe",
            vers = "cuda",
        ),
    )

    /**
     * Covers only FICHIERS: 3,832,432 + 190,085,487 = 193,917,919 bytes (about 194 MB). CUDA,
     * Turbo and Large are not counted.
     */
    val TAILLE_TOTALE: Long get() = FICHIERS.sumOf { it.taille }

    /** Dossier où vivent le moteur et son modèle. */
    fun dossier(): File {
        val appData = System.getenv("APPDATA")
        // Without APPDATA the folder falls back to the user's home, giving
        // <home>/Editeur/Echecs/whisper.
        val d = if (appData != null) File(appData) else File(System.getProperty("user.home"))
        return File(d, "Editeur/Echecs/whisper")
    }

    /** L'exécutable du serveur local. */
    fun serveur(d: File = dossier()): File =
        File(Edition.programmes(d), "prog/Release/whisper-server.exe")
    /**
     * The model is FICHIERS[1]. Reordering FICHIERS changes which file modele() and installee()
     * check.
     */
    fun modele(d: File = dossier()): File =
        File(d, FICHIERS[1].nom)

    /** Le serveur est présent et le modèle a sa taille attendue. */
    fun installee(d: File = dossier()): Boolean =
        serveur(d).isFile && modele(d).let { it.isFile && it.length() == FICHIERS[1].taille }

    /** Le modèle turbo (~548 Mo), optionnel. */
    val TURBO = InstallationQwen.Fichier(
        nom = "ggml-large-v3-turbo-q5_0.bin",
        taille = 574_041_195L,
        sha256 = "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2",
        urls = listOf(
            NOTRE + "ggml-large-v3-turbo-q5_0.bin",
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-large-v3-turbo-q5_0.bin",
        ),
    )

    /** Le modèle « large » complet (~1 Go). Optionnel, alternatif à Turbo. */
    val LARGE = InstallationQwen.Fichier(
        nom = "ggml-large-v3-q5_0.bin",
        taille = 1_081_140_203L,
        sha256 = "d75795ecff3f83b5faa89d1900604ad8c780abd5739fae406de19f23ecd98ad1",
        urls = listOf(
            NOTRE + "ggml-large-v3-q5_0.bin",
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-large-v3-q5_0.bin",
        ),
    )

    /** Le serveur d'accélération CUDA installé (s'il l'a été). */
    fun serveurCuda(d: File = dossier()): File =
        File(d, "cuda/Release/whisper-server.exe")

    /** L'accélération NVIDIA est-elle installée ? (jamais dans la version store) */
    fun cudaInstallee(d: File = dossier()): Boolean =
        !Edition.store && serveurCuda(d).isFile

    /**
     * Indice matériel : l'ordinateur a-t-il un pilote NVIDIA (donc probablement
     * une carte NVIDIA utilisable par CUDA) ?
     */
    fun cudaPossible(): Boolean {
        // The store edition never reports CUDA as possible, matching cudaInstallee().
        if (Edition.store) return false
        // On cherche nvcuda.dll dans System32.
        val nvcuda = File(System.getenv("SystemRoot") ?: "C:\\Windows", "System32/nvcuda.dll")
        // Only the driver DLL's presence is checked. The card itself is not probed. If SystemRoot
        // is unset, C:\Windows is assumed.
        if (nvcuda.isFile) return true
        return false
    }

    /**
     * Only the name and exact byte size are compared here. The sha256 is not read.
     */
    fun present(f: InstallationQwen.Fichier, d: File = dossier()): Boolean =
        File(d, f.nom).let { it.isFile && it.length() == f.taille }

    /** Installe les fichiers donnés dans le dossier whisper. */
    fun installerFichiers(l: List<InstallationQwen.Fichier>, progres: (Long, String) -> Unit, annule: () -> Boolean): String? =
        InstallationQwen.installer(progres, annule, l, dossier())

    /** Lance l'installation (le moteur + le modèle). */
    fun installer(progres: (Long, String) -> Unit, annule: () -> Boolean): String? =
        InstallationQwen.installer(progres, annule, FICHIERS, dossier())

    /** Télécharge l'accélération CUDA. */
    fun installerCuda(progres: (Long, String) -> Unit, annule: () -> Boolean): String? =
        InstallationQwen.installer(progres, annule, FICHIERS_CUDA, dossier())
}
