package com.zalsavex.echecs.bureau

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import com.zalsavex.echecs.Predicteur
import com.zalsavex.echecs.ReseauHumain
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * Réseau humain via le runtime ONNX (usage BUREAU).
 */
class ReseauOnnx(fichier: File) : Predicteur, AutoCloseable {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession =
        OrtSession.SessionOptions().use { o -> o.setIntraOpNumThreads(2); env.createSession(fichier.absolutePath, o) }

    override fun scores(plateau: LongArray, roques: FloatArray, priseEnPassant: FloatArray, elo: Float): FloatArray {
        // Shapes fix the input sizes, so plateau, roques and priseEnPassant must hold exactly 64,
        // 4 and 8 values.
        val entrees = mapOf(
            "plateau" to OnnxTensor.createTensor(env, LongBuffer.wrap(plateau), longArrayOf(1, 64)),
            "roques" to OnnxTensor.createTensor(env, FloatBuffer.wrap(roques), longArrayOf(1, 4)),
            "ep" to OnnxTensor.createTensor(env, FloatBuffer.wrap(priseEnPassant), longArrayOf(1, 8)),
            "elo" to OnnxTensor.createTensor(env, FloatBuffer.wrap(floatArrayOf(elo)), longArrayOf(1)),
        )
        try {
            // Output 0 has shape [1, N]; the single batch row is returned, and use closes the
            // result.
            session.run(entrees).use { r -> @Suppress("UNCHECKED_CAST") return (r[0].value as Array<FloatArray>)[0] }
        } finally {
            // Tensors hold native memory, so they are closed here even when run throws.
            entrees.values.forEach { it.close() }
        }
    }

    override fun close() = session.close()

    companion object {
        // Préférence : le grand, sinon le petit.
        const val NOM_GRAND = "reseau_grand.onnx"
        const val NOM_PETIT = "reseau.onnx"

        /** Dernier fichier réseau chargé (null si aucun). */
        @Volatile var fichierCharge: File? = null

        /** Cherche un réseau prêt à l'emploi (null sinon). Ordre : répertoire du jar,
         * %APPDATA% (ou le dossier personnel)/Zalsavex/Echecs, répertoire courant, app/.
         * Le grand est essayé avant le petit. Un fichier qui ne s'ouvre pas est ignoré → on essaie le suivant. */
        fun chercher(): ReseauHumain? {
            // Désactivation par l'utilisateur : coupe le réseau sans avoir à supprimer les fichiers.
            if (Prefs.bool("reseau.desactive", false)) return null
            return Diagnostic.risque("reseau") { chercher0() }
        }

        private fun chercher0(): ReseauHumain? {
            val appData = System.getenv("APPDATA")
            // Without APPDATA, the home folder is used.
            val base = if (appData != null) File(appData) else File(System.getProperty("user.home"))
            // If the code location can't be resolved, the jar folder is skipped.
            val dossierJar = runCatching { File(ReseauOnnx::class.java.protectionDomain.codeSource.location.toURI()).parentFile }.getOrNull()
            // Looping by name first means the large file in any location wins over the small one.
            for (nom in listOf(NOM_GRAND, NOM_PETIT)) {
                val candidats = listOfNotNull(
                    dossierJar?.let { File(it, nom) },
                    File(base, "Zalsavex/Echecs/$nom"),
                    File(nom),
                    File("app/$nom"),
                ).filter { it.isFile }
                for (f in candidats) {
                    try {
                        val humain = ReseauHumain(ReseauOnnx(f))
                        // Set only after the file has opened.
                        fichierCharge = f
                        return humain
                    } catch (_: Throwable) { /* échec à l'ouverture : fichier suivant, puis le petit */ }
                }
            }
            return null
        }
    }
}
