package com.zalsavex.echecs.bureau

import javax.swing.SwingUtilities
import javax.swing.UIManager

/** Version de l'application. */
const val VERSION = "1.0.14"

/** Numéro de build. */
const val CODE = 71

fun main() {
    // Called first and outside the main try, so it runs before the launch-history check and before
    // any step below can fail.
    Diagnostic.installer()

    // Décision sur l'historique de lancements : si le lancement précédent a planté à l'étape
    // réseau, ou si cette étape risque d'avoir été interrompue, on désactive le réseau.
    val etapeFautive = try { Diagnostic.lancementPrecedent() } catch (_: Throwable) { null }
    // If reading the history fails it yields null, and then only the interrupted-step check can
    // disable the network.
    if (etapeFautive == "reseau" || Diagnostic.risqueInterrompu("reseau"))
        Prefs.mettre("reseau.desactive", true)

    try {
        Diagnostic.etape("main")

        // Gardien : arrête au lancement les serveurs locaux orphelins restés d'une session
        // précédente. Ne casse jamais le démarrage.
        try {
            // Each install folder is paired with its programmes folder. distinct() stops a folder
            // from being scanned twice when the two are the same. Nothing is logged when no server
            // was stopped.
            Gardien.nettoyerOrphelins(
                listOf(InstallationLlm.dossier(), InstallationQwen.dossier())
                    .flatMap { listOf(it, Edition.programmes(it)) }.distinct())
                .takeIf { it > 0 }?.let { System.err.println("Gardien : $it serveur(s) orphelin(s) arrêté(s)") }
        } catch (_: Throwable) {}

        // Chargement de la langue enregistrée AVANT de monter l'interface, pour que chaque chaîne
        // traduite s'affiche directement dans la bonne langue.
        Reglages.chargerLangue()
        // Lissage des polices et Look&Feel du système.
        System.setProperty("awt.useSystemAAFontSettings", "on")
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        } catch (_: Exception) { /* L&F par défaut à défaut, sans bloquer le lancement */ }
        // Taille de police choisie appliquée à toute l'interface dès le démarrage.
        Echelle.polices(Echelle.f)
        Compteur.lancement()
        // Les autres fenêtres héritent elles aussi de la police choisie.
        Echelle.surveillerFenetres()

        // The window is built on the Swing event thread. The outer catch does not see exceptions
        // thrown there, hence the inner try.
        SwingUtilities.invokeLater {
            try {
                Diagnostic.etape("fenetre")
                // Essai de panne : ZALSAVEX_ESSAI_PANNE=fenetre force un plantage de la
                // construction de la fenêtre principale, pour vérifier l'écran d'erreur.
                // Sans effet sans la variable.
                if (System.getenv("ZALSAVEX_ESSAI_PANNE") == "fenetre")
                    throw IllegalStateException("panne d'essai (ZALSAVEX_ESSAI_PANNE)")
                val f = Fenetre()
                f.isVisible = true
                f.toFront()
                // Reached only once the window is shown. Any exception before it is reported as a
                // window-creation failure.
                Diagnostic.reussi()
                // Raccourci d'essai (ZALSAVEX_OUVRIR=apparence) : ouvre la galerie d'apparence
                // au démarrage. Inerte sans la variable.
                if (System.getenv("ZALSAVEX_OUVRIR") == "apparence") f.ouvrirGalerie()
                // Même principe pour le panneau de choix.
                if (System.getenv("ZALSAVEX_OUVRIR") == "choix") f.ouvrirChoix()
            } catch (t: Throwable) {
                Diagnostic.erreurDemarrage(t, "création de la fenêtre")
            }
        }
    } catch (t: Throwable) {
        // Covers only failures raised in main itself, before or during the invokeLater call.
        Diagnostic.erreurDemarrage(t, "main")
    }
}
