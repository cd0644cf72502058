package com.zalsavex.echecs.bureau

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Font
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JWindow
import javax.swing.UIManager
import javax.swing.plaf.FontUIResource

/**
 * Échelle globale de l'interface (accessibilité) : multiplie la taille des polices par un
 * facteur choisi parmi quatre niveaux.
 */
object Echelle {
    /** Libellés (français, anglais) des niveaux. */
    val noms = listOf(
        "Normale" to "Normal", "Grande" to "Large",
        "Très grande" to "Very large", "Énorme" to "Huge"
    )

    /**
     * Indexed by indice, which is clamped to 0..3, in the same order as noms.
     */
    private val facteurs = doubleArrayOf(1.0, 1.2, 1.4, 1.7)

    /** Index 0..3 (préférence `tailleTexte`). */
    var indice: Int
        get() = Prefs.int_("tailleTexte", 0).coerceIn(0, 3)
        set(v) = Prefs.mettre("tailleTexte", v.coerceIn(0, 3))

    /** Facteur d'échelle courant (1.0 / 1.2 / 1.4 / 1.7). */
    val f: Double get() = facteurs[indice]

    /** Une taille-DÉFAUT multipliée par l'échelle (pour les zones pilotées par des réglages). */
    fun p(taille: Int): Int = Math.round(taille * f).toInt()

    /** Réécrit les polices GLOBALES du LAF. Police menus/bulles = police du LAF d'origine,
     *  agrandie de [k] ; le reste en SansSerif non gras, taille 16. */
    fun polices(k: Double) {
        // These keys get a fixed size 16 whatever k is. Only the menu and tooltip fonts below
        // scale.
        val norm = Font("SansSerif", Font.PLAIN, 16)
        listOf(
            "Button.font", "Label.font", "ComboBox.font", "CheckBox.font", "TextField.font",
            "TabbedPane.font", "TextArea.font", "OptionPane.messageFont", "OptionPane.buttonFont"
        ).forEach { UIManager.put(it, FontUIResource(norm)) }
        // Menus / info-bulles : police d'origine conservée (mémorisée une fois), taille × k.
        val menus = listOf("ToolTip.font", "Menu.font", "MenuItem.font", "CheckBoxMenuItem.font",
            "RadioButtonMenuItem.font", "PopupMenu.font", "MenuBar.font")
        for (cle in menus) {
            // The first font seen per key is kept, so repeated calls scale from the original size
            // rather than compounding.
            val base = bases.getOrPut(cle) { UIManager.getFont(cle) ?: Font("SansSerif", Font.PLAIN, 13) }
            UIManager.put(cle, FontUIResource(base.deriveFont((base.size2D * k).toFloat())))
        }
    }

    /** Police d'origine d'une police système qu'on remplace (calculée une fois). */
    private val bases = HashMap<String, Font>()

    /** Applique l'échelle à [c] et tout son arbre (composants + menus). Les composants marqués
     *  `policeBase` ou `fontBase` ne sont PAS touchés, mais leurs enfants le sont. */
    fun appliquer(c: Component) {
        // Le composant garde sa police de base (propriété `policeEchelle`) ; chaque changement
        // d'échelle la re-dérive depuis cette base, sans cumul.
        val gere = c is JComponent && (c.getClientProperty("policeBase") != null
                || c.getClientProperty("fontBase") != null)
        // Only components with an explicitly set font are scaled. Marked components are skipped,
        // but their children are still visited.
        if (!gere && c.isFontSet && c.font != null) {
            val j = c as? JComponent
            // The font found on the first pass becomes the base. Later passes rescale from it, so
            // a base of 12 at factor 1.4 gives 16.8, never 12 × 1.4 × 1.4.
            val base = (j?.getClientProperty("policeEchelle") as? Font)
                ?: c.font.also { j?.putClientProperty("policeEchelle", it) }
            if (j != null) {
                val voulu = base.deriveFont((base.size2D * f).toFloat())
                // The font is reassigned only when the size actually changes.
                if (j.font.size2D != voulu.size2D) j.font = voulu
            }
        }
        (c as? Container)?.components?.forEach { appliquer(it) }
        (c as? JMenu)?.menuComponents?.forEach { appliquer(it) }
    }

    /** À l'ouverture de chaque fenêtre (hors pop-ups) : applique l'échelle à son arbre et, si le
     *  facteur dépasse 1, agrandit les dialogues dans la limite de l'écran. */
    fun surveillerFenetres() {
        Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
            val w = (e as? WindowEvent)?.window ?: return@addAWTEventListener
            // Only first openings are handled. Pop-ups and JWindow instances are excluded.
            if (e.id == WindowEvent.WINDOW_OPENED
                && w.type != Window.Type.POPUP && w !is JWindow) {
                appliquer(w)   // polices de CETTE fenêtre, base × échelle
                if (f > 1.0 && w is Dialog) {   // agrandir le dialogue, sans dépasser l'écran
                    // Without a graphics configuration, a 1920×1080 screen is assumed.
                    val ecran = w.graphicsConfiguration?.bounds ?: Rectangle(0, 0, 1920, 1080)
                    // A 500×400 dialog at factor 1.7 becomes 850×680, kept 40 px narrower and 60
                    // px shorter than the screen.
                    val l = minOf((w.width * f).toInt(), ecran.width - 40)
                    val h = minOf((w.height * f).toInt(), ecran.height - 60)
                    // Dialogs are only enlarged, never shrunk, and are re-centred on their owner.
                    if (l > w.width || h > w.height) {
                        w.setSize(maxOf(l, w.width), maxOf(h, w.height))
                        w.setLocationRelativeTo(w.owner)
                    }
                }
                // Re-lays out the window after its fonts changed.
                w.validate()
            }
        }, AWTEvent.WINDOW_EVENT_MASK)
    }
}
