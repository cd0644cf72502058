/*
 * Keeps a set of named colour palettes and restyles a whole Swing component tree with the palette
 * stored in courante. PALETTES combines hand-written palettes with ones converted from Themes.tous
 * through depuisIPad, and parNom falls back to PAR_DEFAUT. appliquer walks the tree recursively,
 * and each component type gets its own colours, UI delegate, icons and scaled font. To switch
 * themes, assign courante and then call appliquer on the root. Fonts are always derived from a
 * cached original, so repeated passes never compound the scaling.
 */
package com.zalsavex.echecs.bureau

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.ListCellRenderer
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder

/**
 * Applique une palette à tous les composants Swing ; toutes les couleurs viennent
 * de la palette : on change la palette, l'application suit.
 */
object Habillage {

    /**
     * Builds a colour from three channels, each in 0..255.
     */
    private fun c(r: Int, g: Int, b: Int): Color = Color(r, g, b)
    /**
     * Builds a colour from a packed RGB int; Color(int) reads the low 24 bits and sets alpha to
     * 255.
     */
    private fun h(hex: Int): Color = Color(hex)

    /**
     * Fallback palette returned by parNom. It is not a key in PALETTES, so looking up "defaut"
     * reaches it only through that fallback.
     */
    val PAR_DEFAUT: Palette = Palette(
        "defaut",
        c(244, 247, 255), c(214, 224, 244),
        c(28, 36, 60),
        listOf(c(46, 112, 200), c(34, 150, 130), c(226, 120, 40), c(130, 86, 196), c(96, 110, 140)),
        Color.WHITE,
        c(20, 24, 40),
        c(46, 112, 200),
        c(190, 20, 20), c(190, 100, 0), c(40, 44, 54)
    )

    /**
     * associateBy keeps the last palette for a repeated name, so a converted theme would replace a
     * hand-written palette of the same name. The resulting map keeps list order. The last three
     * palettes pass two extra trailing arguments, a Double and a Boolean, which the other palettes
     * leave at their defaults.
     */
    val PALETTES: Map<String, Palette> = (listOf(
    Palette(
        "Salon en bois",
        c(0x68, 0x42, 0x28), c(0x40, 0x28, 0x18),
        c(0xFC, 0xF2, 0xDE),
        listOf(c(0xC4, 0x60, 0x28), c(0xB0, 0x82, 0x28), c(0x78, 0x8C, 0x3C), c(0xA0, 0x46, 0x46), c(0x82, 0x60, 0x46)),
        c(0xFA, 0xF0, 0xDC),
        c(0x32, 0x1E, 0x10),
        c(0xF0, 0xB4, 0x50),
        c(0xFF, 0x8C, 0x78), c(0xFF, 0xBE, 0x5A), c(0x28, 0x1C, 0x14)
    ),
    Palette(
        "Bureau noyer",
        c(0x46, 0x2E, 0x1E), c(0x26, 0x1A, 0x12),
        c(0xF6, 0xE6, 0xCC),
        listOf(c(0xBE, 0x82, 0x32), c(0x96, 0x6E, 0x3C), c(0xB0, 0x5A, 0x32), c(0x6E, 0x82, 0x50), c(0x78, 0x5A, 0x40)),
        c(0xF4, 0xE8, 0xD2),
        c(0x2C, 0x1C, 0x10),
        c(0xE6, 0xAA, 0x46),
        c(0xFF, 0x96, 0x82), c(0xFF, 0xC8, 0x64), c(0x1E, 0x16, 0x10)
    ),
    Palette(
        "Marbre et or",
        c(0xF4, 0xF4, 0xF8), c(0xD8, 0xD8, 0xE2),
        c(0x28, 0x28, 0x36),
        listOf(c(0xC4, 0x9C, 0x32), c(0x78, 0x7E, 0xA0), c(0xD4, 0x78, 0x5A), c(0x50, 0x8C, 0x96), c(0x82, 0x82, 0x96)),
        Color.WHITE,
        c(0x1E, 0x1E, 0x28),
        c(0xC4, 0x9C, 0x32),
        c(0xBE, 0x1E, 0x1E), c(0xBE, 0x64, 0x00), c(0x22, 0x22, 0x28)
    ),
    Palette(
        "Ardoise sobre",
        c(0x3E, 0x46, 0x50), c(0x28, 0x2E, 0x36),
        c(0xE8, 0xEE, 0xF4),
        listOf(c(0x40, 0x96, 0xAA), c(0x5C, 0x70, 0xB0), c(0x46, 0xA0, 0x82), c(0x96, 0x6E, 0xB4), c(0x6E, 0x78, 0x86)),
        c(0xE2, 0xE8, 0xF0),
        c(0x1E, 0x24, 0x2E),
        c(0x64, 0xBE, 0xD2),
        c(0xFF, 0x82, 0x78), c(0xFF, 0xBE, 0x64), c(0x1A, 0x1E, 0x24)
    ),
    Palette(
        "Papier journal",
        c(0xFC, 0xFA, 0xF2), c(0xEA, 0xE6, 0xD8),
        c(0x1E, 0x1E, 0x1E),
        listOf(c(0x28, 0x28, 0x2C), c(0x96, 0x22, 0x22), c(0x5A, 0x5A, 0x60), c(0x3C, 0x5A, 0x82), c(0x78, 0x74, 0x68)),
        Color.WHITE,
        c(0x14, 0x14, 0x14),
        c(0x96, 0x22, 0x22),
        c(0xAA, 0x14, 0x14), c(0xAA, 0x5A, 0x00), c(0x3C, 0x3C, 0x3C)
    ),
    Palette(
        "Rétro LED",
        c(0x22, 0x22, 0x24), c(0x0E, 0x0E, 0x10),
        c(0xFF, 0xEC, 0xD2),
        listOf(c(0xCC, 0x28, 0x1E), c(0xE8, 0x78, 0x14), c(0xF0, 0xB0, 0x00), c(0xB0, 0x1E, 0x5A), c(0x64, 0x64, 0x6C)),
        c(0x28, 0x28, 0x2C),
        c(0xFF, 0xC8, 0x78),
        c(0xFF, 0x46, 0x28),
        c(0xFF, 0x78, 0x6E), c(0xFF, 0xBE, 0x46), c(0x0A, 0x0A, 0x0C)
    ),
    Palette(
        "Nuit néon",
        c(0x16, 0x0E, 0x3C), c(0x08, 0x08, 0x1A),
        c(0xDC, 0xEC, 0xFF),
        listOf(c(0x00, 0xA8, 0xDC), c(0xBE, 0x28, 0xC8), c(0x3C, 0x5A, 0xFF), c(0x00, 0xC4, 0x92), c(0x50, 0x50, 0x8C)),
        c(0x14, 0x14, 0x38),
        c(0xB4, 0xE6, 0xFF),
        c(0x00, 0xE6, 0xFF),
        c(0xFF, 0x6E, 0x96), c(0xFF, 0xC8, 0x50), c(0x06, 0x06, 0x14)
    ),
    Palette(
        "Néon rose et violet",
        c(0x28, 0x0A, 0x3A), c(0x0E, 0x04, 0x1E),
        c(0xFF, 0xE8, 0xFA),
        listOf(c(0xDC, 0x1E, 0x96), c(0x8C, 0x3C, 0xF0), c(0xFF, 0x50, 0x78), c(0xAA, 0x28, 0xC8), c(0x6E, 0x46, 0x96)),
        c(0x22, 0x0E, 0x34),
        c(0xFF, 0xD6, 0xF6),
        c(0xFF, 0x3C, 0xC8),
        c(0xFF, 0x78, 0x96), c(0xFF, 0xD2, 0x5A), c(0x0C, 0x04, 0x18)
    ),
    Palette(
        "Néon vert acide",
        c(0x08, 0x1E, 0x0E), c(0x02, 0x0C, 0x06),
        c(0xE8, 0xFF, 0xDC),
        listOf(c(0x1E, 0xBE, 0x46), c(0x96, 0xDC, 0x14), c(0x00, 0xAA, 0x82), c(0x64, 0xC8, 0x28), c(0x46, 0x82, 0x50)),
        c(0x0A, 0x22, 0x10),
        c(0xD2, 0xFF, 0xBE),
        c(0x78, 0xFF, 0x28),
        c(0xFF, 0x78, 0x78), c(0xFF, 0xDC, 0x50), c(0x03, 0x0E, 0x06)
    ),
    Palette(
        "Tournoi vert",
        c(0x20, 0x4C, 0x32), c(0x12, 0x2E, 0x1E),
        c(0xEC, 0xFA, 0xF0),
        listOf(c(0x2C, 0x8E, 0x50), c(0xC4, 0x9A, 0x28), c(0x1E, 0x78, 0x78), c(0x96, 0x3C, 0x4A), c(0x5A, 0x78, 0x64)),
        c(0xEC, 0xF8, 0xEE),
        c(0x14, 0x32, 0x20),
        c(0x78, 0xDC, 0x96),
        c(0xFF, 0x8C, 0x82), c(0xFF, 0xD2, 0x64), c(0x0E, 0x22, 0x18)
    ),
    // Malvoyant 1 : noir et jaune (police agrandie).
    Palette(
        "Malvoyant 1 : noir et jaune",
        c(0, 0, 0), c(0, 0, 0),
        c(0xFF, 0xE0, 0x00),
        List(5) { c(0xFF, 0xE0, 0x00) },
        c(0, 0, 0),
        c(0xFF, 0xE0, 0x00),
        c(0xFF, 0xE0, 0x00),
        c(0xFF, 0x78, 0x78), c(0xFF, 0xBE, 0x3C), c(0, 0, 0),
        1.4, true
    ),
    // Malvoyant 2 : blanc sur noir (police agrandie).
    Palette(
        "Malvoyant 2 : blanc sur noir",
        c(0x10, 0x10, 0x10), c(0x10, 0x10, 0x10),
        c(0xFF, 0xFF, 0xFF),
        List(5) { c(0xFF, 0xFF, 0xFF) },
        c(0x10, 0x10, 0x10),
        c(0xFF, 0xFF, 0xFF),
        c(0xFF, 0xFF, 0xFF),
        c(0xFF, 0x78, 0x78), c(0xFF, 0xBE, 0x3C), c(0, 0, 0),
        1.6, true
    ),
    // Malvoyant 3 : noir sur blanc (police agrandie).
    Palette(
        "Malvoyant 3 : noir sur blanc",
        c(0xFF, 0xFF, 0xFF), c(0xFF, 0xFF, 0xFF),
        c(0, 0, 0),
        List(5) { c(0, 0, 0) },
        c(0xFF, 0xFF, 0xFF),
        c(0, 0, 0),
        c(0, 0, 0),
        c(0xBE, 0, 0), c(0x96, 0x46, 0), c(0xC8, 0xC8, 0xC8),
        1.5, true
    ),
)
    + Themes.tous.map { depuisIPad(it) })
        .associateBy { it.nom }

    /**
     * Volatile, so a palette assigned on another thread is visible to the next appliquer call.
     */
    @Volatile
    var courante: Palette = PAR_DEFAUT

    /** Convertit un ThemeCouleurs iPad en palette Swing. */
    fun depuisIPad(t: ThemeCouleurs): Palette {
        // Reads indices 0, 2, 5, 6 and 3, so boutons must hold at least seven colours or the
        // conversion throws IndexOutOfBoundsException.
        val b = t.boutons
        // Dark themes darken fondBas by 25% and light themes by 6%. For example, a channel of 200
        // becomes 150 or 188.
        val scene = (if (t.sombre) assombrir(t.fondBas, 0.25) else assombrir(t.fondBas, 0.06))
        // The two fixed colours after t.or stay the same whatever the source theme.
        return Palette(
            t.nom,
            t.fondHaut, t.fondBas,
            t.encre,
            listOf(b[0], b[2], b[5], b[6], b[3]),
            t.carte,
            t.encre,
            t.or,
            Color(200, 40, 40), Color(200, 110, 0), scene
        )
    }

    /**
     * A null or unknown name returns PAR_DEFAUT instead of failing.
     */
    fun parNom(nom: String?): Palette = PALETTES[nom] ?: PAR_DEFAUT

    /**
     * The weights sum to 1, so the result lies in 0..1. White gives 1.0 and black gives 0.0.
     */
    fun luminance(c: Color): Double =
        (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) / 255.0

    /**
     * Picks dark or white text by luminance. For example, (46,112,200) gives
     * (13.75+65.74+22.8)/255 ≈ 0.40, which is not above 0.55, so the text is white.
     */
    fun texteSur(c: Color): Color =
        if (luminance(c) > 0.55) Color(18, 18, 24) else Color.WHITE

    /**
     * Moves each channel toward 255 by the fraction f. For example, 100 with f=0.5 gives 100+77.5,
     * truncated to 177. minOf caps only the top, so f must not be negative, because Color rejects
     * channels outside 0..255.
     */
    fun eclaircir(c: Color, f: Double): Color = Color(
        minOf(255, (c.red + (255 - c.red) * f).toInt()),
        minOf(255, (c.green + (255 - c.green) * f).toInt()),
        minOf(255, (c.blue + (255 - c.blue) * f).toInt()))

    /**
     * Scales each channel toward 0. For example, 200 with f=0.25 gives 150. f must stay within
     * 0..1, or a channel goes negative and Color throws.
     */
    fun assombrir(c: Color, f: Double): Color = Color(
        (c.red * (1 - f)).toInt(), (c.green * (1 - f)).toInt(), (c.blue * (1 - f)).toInt())

    fun appliquer(racine: Container) {
        // Reads courante once, so a single pass uses one palette even if courante changes
        // meanwhile.
        val p = courante
        // Parcourt tout l'arbre ; les PanneauDegrade gardent leur opacité (ils se peignent seuls).
        appliquerVisite(p, racine)
        // Revalidating lets the rescaled fonts change layout sizes, and repainting shows the new
        // colours.
        racine.revalidate(); racine.repaint()
    }

    private fun habillerCombo(c: JComboBox<*>, p: Palette) {
        @Suppress("UNCHECKED_CAST") val cb = c as JComboBox<Any?>
        // The type check installs a ComboColore only once instead of on every pass.
        if (cb.ui !is ComboColore) cb.ui = ComboColore()
        cb.background = p.champ
        cb.foreground = p.champTexte
        // The outer accent line is 3 pixels when p.aplat is set and 2 otherwise, with inner
        // padding for the text.
        cb.border = BorderFactory.createCompoundBorder(
            LineBorder(p.accent, if (p.aplat) 3 else 2, true), EmptyBorder(1, 6, 1, 2))
        // Liste déroulante : couleur de survol sauf sur l'élément affiché.
        cb.renderer = ListCellRenderer { liste, valeur, index, selectionne, _ ->
            val l = DefaultListCellRenderer()
                .getListCellRendererComponent(liste, valeur, index, selectionne && index >= 0, false) as JLabel
            // Index -1 is the value shown in the closed combo. It never gets the accent
            // background, and it is also passed to the default renderer as unselected.
            val fond = if (index >= 0 && selectionne) p.accent else p.champ
            l.background = fond; l.foreground = texteSur(fond); l.isOpaque = true
            l.border = EmptyBorder(2, 6, 2, 6)
            // Reads cb.font at render time, so list items follow the font that appliquerPolice set
            // on the combo.
            l.font = cb.font
            l
        }
    }

    /** Applique l'échelle de la palette et celle d'Echelle à la police d'origine d'un composant. */
    private fun appliquerPolice(p: Palette, c: JComponent) {
        // On the first call the component's font is stored under "policeBase". Later passes scale
        // from that original, so scaling does not compound: 12 pt at 1.4 stays 16.8 rather than
        // becoming 23.52 on the second pass.
        val base = (c.getClientProperty("policeBase") as? Font)
            ?: c.font.also { c.putClientProperty("policeBase", it) }
        // The two factors multiply. For example, a 12 pt base with echelle 1.5 and Echelle.f 1.0
        // gives 18 pt.
        c.font = base.deriveFont((base.size2D * p.echelle * Echelle.f).toFloat())
    }

    private fun appliquerVisite(p: Palette, c: Component) {
        // A when statement runs only the first matching branch, so a component matching several
        // types gets only the first branch's treatment.
        when (c) {
            is BoutonColore -> {
                // The text colour comes from the button's own base colour, not from the palette,
                // so the text stays readable on whatever colour the button paints.
                c.foreground = texteSur(c.couleurBase())
                appliquerPolice(p, c)
            }
            is JCheckBox -> {
                // Made transparent so the parent's background shows behind the box.
                c.isOpaque = false
                c.foreground = p.texte
                // Cases dessinées par CaseIcone (cochée / non cochée).
                c.icon = CaseIcone(false); c.selectedIcon = CaseIcone(true)
                c.disabledIcon = CaseIcone(false)
                appliquerPolice(p, c)
            }
            is JComboBox<*> -> {
                habillerCombo(c, p); appliquerPolice(p, c)
            }
            is JSlider -> {
                c.isOpaque = false
                c.foreground = p.texte
                // Installs CurseurColore only once per slider. Sliders get no font scaling here.
                if (c.ui !is CurseurColore) c.ui = CurseurColore(c)
                // Libellés de graduation à la couleur du texte du thème.
                c.labelTable?.elements()?.toList()?.forEach { lbl ->
                    (lbl as? JLabel)?.let { it.foreground = p.texte }
                }
            }
            is JLabel -> {
                // A label whose "garderCouleur" client property is true keeps its own colour, but
                // its font is still scaled.
                if (c.getClientProperty("garderCouleur") != true) c.foreground = p.texte
                appliquerPolice(p, c)
            }
            // PanneauDegrade et Courbe peignent leur propre fond : ne pas toucher à leur opacité.
            is JPanel -> if (c !is PanneauDegrade && c !is Courbe) c.isOpaque = false
        }
        // Every Swing component is a Container, so the walk also visits the internal children of
        // composite components such as combos.
        if (c is Container) c.components.forEach { appliquerVisite(p, it) }
    }
}
