package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr

import java.awt.Component

import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/** Exécute le travail dans un thread de fond, puis la suite sur l'EDT ;
 *  en cas d'erreur, son message s'affiche dans une boîte d'avertissement. */
fun <T> enFond(parent: Component?, travail: () -> T, ensuite: (T) -> Unit) {
    // A daemon thread, so a pending request does not keep the JVM alive.
    thread(isDaemon = true, name = "en-ligne") {
        val r = runCatching { travail() }
        SwingUtilities.invokeLater {
            r.onSuccess { ensuite(it) }
            // On failure, ensuite is skipped and the message, or the class name if there is none,
            // is shown.
            r.exceptionOrNull()?.let { e ->
                JOptionPane.showMessageDialog(parent, e.message ?: e.javaClass.simpleName,
                    tr("En ligne", "Online"), JOptionPane.WARNING_MESSAGE)
            }
        }
    }
}

/** « N mot », avec un « s » ajouté au-delà de un. */
fun pluriel(n: Int, mot: String): String = "$n $mot" + if (n > 1) "s" else ""

fun bilanFr(m: Map<String, Any>): String {
    // Only Double values are read, and missing or other keys count as zero.
    fun n(k: String): Int = (m[k] as? Double)?.toInt() ?: 0
    return pluriel(n("gagnees"), "gagnée") + ", " + pluriel(n("nulles"), "nulle") + ", " +
        pluriel(n("perdues"), "perdue")
}
