/*
 * Shows CPU, RAM and graphics-memory usage as three coloured progress bars, plus an HTML table of
 * the memory used by each model, refreshed every 3 seconds by a Swing Timer. Each refresh reads
 * the two callbacks on the Swing thread, then runs Systeme.mesurer on a daemon thread. The result
 * goes back through invokeLater to afficher. The volatile enCours flag keeps at most one
 * measurement running, and refreshes are skipped while the page is not showing.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/**
 * Page « État du système » : trois réglettes à barre (processeur, mémoire vive,
 * mémoire de la carte) avec leur pourcentage, et la mémoire utilisée par les
 * modèles d'intelligence artificielle.
 *
 * Les lectures se font dans un fil séparé ; seul l'affichage revient sur le fil
 * graphique.
 */
class PageSysteme(
    private val reseauMo: () -> Long,
    private val llmActif: () -> Boolean,
) : JPanel(BorderLayout()) {
    /**
     * Index 0 is the CPU, 1 the RAM and 2 the graphics memory, in the same order as the labels in
     * init and the calls in afficher.
     */
    private val barres = List(3) {
        JProgressBar(0, 100).apply { isStringPainted = true; preferredSize = Dimension(300, 22) }
    }
    private val texte = JLabel().apply { verticalAlignment = JLabel.TOP }
    @Volatile
    private var enCours = false

    init {
        border = EmptyBorder(12, 12, 12, 12)
        val rangees = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
        listOf(
            tr("Processeur (CPU)", "Processor (CPU)"),
            tr("Mémoire vive (RAM)", "Memory (RAM)"),
            tr("Mémoire de la carte graphique (VRAM)", "Graphics memory (VRAM)"),
        ).forEachIndexed { i, nom ->
            rangees.add(JLabel(nom).apply { font = font.deriveFont(Font.BOLD); alignmentX = 0f })
            barres[i].alignmentX = 0f
            rangees.add(barres[i])
            rangees.add(Box.createVerticalStrut(8))
        }
        add(rangees, BorderLayout.NORTH)
        add(texte, BorderLayout.CENTER)

        // Rafraîchissement régulier, toutes les 3 secondes.
        Timer(3000) { rafraichir() }.apply { isRepeats = true; start() }
        rafraichir()
    }

    /** Vert sous 70 %, orange de 70 à 89 %, rouge à partir de 90 %. */
    private fun couleur(p: Int): Color = when {
        // Example: 75 % is shown in orange, and 90 % or more in red.
        p >= 90 -> Color(200, 0, 0)
        p >= 70 -> Color(220, 130, 0)
        else -> Color(40, 150, 60)
    }

    /**
     * Values of 1024 Mo or more are shown in Go with one decimal, so 1536 gives "1.5 Go". Smaller
     * values stay as whole Mo.
     */
    private fun go(mo: Long): String =
        if (mo >= 1024) "%.1f Go".format(mo / 1024.0) else "$mo Mo"

    private fun rafraichir() {
        if (enCours || !isShowing) return
        enCours = true
        // Both callbacks are read here, before the thread starts, so their code runs on the
        // calling thread and not on the background one.
        val reseau = reseauMo()
        val llm = llmActif()
        Thread {
            // Any exception yields null. The bars then keep their previous values, but enCours is
            // still cleared so the next tick can measure again.
            val m = try { Systeme.mesurer(reseau, llm) } catch (_: Exception) { null }
            SwingUtilities.invokeLater {
                enCours = false
                if (m != null) afficher(m)
            }
        }.apply { isDaemon = true; start() }
    }

    private fun afficher(m: MesureSysteme) {
        // A negative cpuSysteme means unavailable. Otherwise the 0–1 fraction becomes a
        // percentage, and the game's own share is added only when cpuJeu is not negative.
        afficherReglette(barres[0],
            if (m.cpuSysteme >= 0) (m.cpuSysteme * 100).toInt() else null,
            if (m.cpuSysteme >= 0)
                tr("machine ${(m.cpuSysteme * 100).toInt()} %", "machine ${(m.cpuSysteme * 100).toInt()} %") +
                    (if (m.cpuJeu >= 0) tr(" — ce jeu ${(m.cpuJeu * 100).toInt()} %", " — this game ${(m.cpuJeu * 100).toInt()} %") else "")
            else tr("indisponible", "unavailable"))

        if (m.ramTotaleMo > 0) {
            // Used memory is total minus free. For example, 16384 Mo total and 4096 Mo free give
            // 75 %, shown in orange.
            val utilise = m.ramTotaleMo - m.ramLibreMo
            afficherReglette(barres[1], (utilise * 100 / m.ramTotaleMo).toInt(),
                tr("libre ${go(m.ramLibreMo)} sur ${go(m.ramTotaleMo)}", "free ${go(m.ramLibreMo)} of ${go(m.ramTotaleMo)}"))
        } else afficherReglette(barres[1], null, tr("indisponible", "unavailable"))

        // When both the total and the used amount are known, the bar is filled. When only the used
        // amount is known, text is shown over an empty bar. Otherwise the bar reads unavailable.
        if (m.vramTotaleMo > 0 && m.vramUtiliseeMo >= 0)
            afficherReglette(barres[2], (m.vramUtiliseeMo * 100 / m.vramTotaleMo).toInt(),
                tr("libre ${go(m.vramTotaleMo - m.vramUtiliseeMo)} sur ${go(m.vramTotaleMo)}",
                    "free ${go(m.vramTotaleMo - m.vramUtiliseeMo)} of ${go(m.vramTotaleMo)}"))
        else if (m.vramUtiliseeMo >= 0)
            afficherReglette(barres[2], null, tr("utilisée : ${go(m.vramUtiliseeMo)} (total inconnu)", "used: ${go(m.vramUtiliseeMo)} (total unknown)"))
        else afficherReglette(barres[2], null, tr("indisponible", "unavailable"))

        // Each pair holds a model name and its size in Mo. A negative size is shown as not loaded.
        // The graphics card name is added only when it is not empty.
        val modeles = m.modeles.joinToString("") {
            "<tr><td>${it.first}</td><td align=right>&nbsp;&nbsp;${if (it.second >= 0) go(it.second) else tr("non chargé", "not loaded")}</td></tr>"
        }
        texte.text = "<html><b>${tr("Mémoire utilisée par les modèles", "Memory used by the models")}</b><table>$modeles</table>" +
            (if (m.gpu.isNotEmpty()) "<br><small>${tr("Carte graphique", "Graphics card")} : ${m.gpu}</small>" else "") + "</html>"
    }

    /**
     * When no percentage is given, the bar is set to 0 and its colour is left unchanged from the
     * last reading.
     */
    private fun afficherReglette(b: JProgressBar, pct: Int?, libelle: String) {
        if (pct == null) { b.value = 0; b.string = libelle }
        else { b.value = pct; b.string = libelle; b.foreground = couleur(pct) }
    }
}
