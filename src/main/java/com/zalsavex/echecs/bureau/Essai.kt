/*
 * Launches the app, waits for its Fenetre window, types each move into the first text field, and
 * saves PNG captures of the window via Robot after fixed sleeps. UI reads and writes go through
 * invokeAndWait, while sleeps and captures stay on the calling thread. Web mode also starts the
 * window's server and writes its tokened address to adresse.txt.
 */
package com.zalsavex.echecs.bureau

import java.awt.Frame
import java.awt.Robot
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JTextField

object Essai {

    /**
     * Depth-first, pre-order: the root itself wins, otherwise the first child subtree holding a
     * match; null if there is none.
     */
    private fun <T> trouver(racine: java.awt.Component, type: Class<T>): T? {
        if (type.isInstance(racine)) return type.cast(racine)
        if (racine is java.awt.Container)
            return racine.components.firstNotNullOfOrNull { trouver(it, type) }
        return null
    }

    /** args : [dossier] [coups] [anim|web] [attente en ms pour web]. */
    @JvmStatic fun main(args: Array<String>) {
        val dossier = File(args.getOrElse(0) { "captures" }).apply { mkdirs() }
        // Moves are comma-separated; each piece, spaces included, is sent as one entry.
        val coups = (args.getOrElse(1) { "e2 e4,d2 d4,cavalier b1 c3" }).split(",")

        com.zalsavex.echecs.bureau.main()
        Thread.sleep(2500)
        // first() throws if no Fenetre exists after the 2.5 s wait.
        val f = Frame.getFrames().filterIsInstance<Fenetre>().first()
        val robot = Robot()
        fun capturer(nom: String) {
            Thread.sleep(400)
            var bounds = java.awt.Rectangle()
            javax.swing.SwingUtilities.invokeAndWait { bounds = f.bounds }
            ImageIO.write(robot.createScreenCapture(bounds), "png", File(dossier, "$nom.png"))
        }

        capturer("01-depart")
        val champ = trouver(f, JTextField::class.java)!!
        val anim = args.getOrElse(2) { "" } == "anim"
        coups.forEachIndexed { i, coup ->
            javax.swing.SwingUtilities.invokeAndWait { champ.text = coup; champ.postActionEvent() }
            // In anim mode the last move gets 22 captures 650 ms apart, about 14.3 s, instead of
            // the 6 s pause.
            if (anim && i == coups.size - 1) { repeat(22) { Thread.sleep(650); capturer("anim-%02d".format(it)) } }
            else Thread.sleep(6000)
        }
        capturer("02-apres-coups")

        // le deuxième onglet : les statistiques
        javax.swing.SwingUtilities.invokeAndWait {
            trouver(f, javax.swing.JTabbedPane::class.java)!!.selectedIndex = 1
        }
        capturer("03-statistiques")

        // l'onglet sélectionné défile jusqu'en bas
        javax.swing.SwingUtilities.invokeAndWait {
            val onglets = trouver(f, javax.swing.JTabbedPane::class.java)!!
            val descente = trouver(onglets.selectedComponent, javax.swing.JScrollPane::class.java)
            descente?.verticalScrollBar?.let { it.value = it.maximum }
        }
        capturer("03b-evolution")

        if (args.getOrElse(2) { "" } == "web") {
            // démarrer le serveur de la fenêtre et relever son adresse avec son jeton
            val champServeur = Fenetre::class.java.getDeclaredField("serveur")
            // The field is read by reflection, so renaming serveur in Fenetre breaks this lookup.
            champServeur.isAccessible = true
            val serveur = champServeur.get(f) as ServeurWeb
            serveur.demarrer()
            java.io.File(dossier, "adresse.txt").writeText("http://127.0.0.1:${serveur.port}/?k=${serveur.jeton}")
            // attente avant la dernière capture : args[3] en ms, 60 s par défaut
            Thread.sleep(args.getOrNull(3)?.toLongOrNull() ?: 60_000)
            capturer("04-pc-apres-web")
        }
        // Exit is explicit because open Swing windows keep the JVM running.
        System.exit(0)
    }
}
