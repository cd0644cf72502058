package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.tr

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.TexturePaint
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JCheckBoxMenuItem
import javax.swing.JColorChooser
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JViewport
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.text.JTextComponent

/**
 * Cadre générique d'un bloc de la scène : une barre de titre
 * (nom et bouton ⚙) au-dessus du contenu du bloc, un fond
 * à l'apparence choisie par l'utilisateur, et les gestes directs :
 *
 *  - glisser le titre ou le pourtour → déplacer le bloc ; tirer un côté
 *    ou un coin → redimensionner ;
 *  - double-clic sur le titre ou le pourtour → se placer automatiquement ;
 *  - clic droit → menu ; bouton ⚙ du titre → fenêtre d'apparence.
 */
class CadreWidget(
    /** Identifiant stable du bloc. */
    val id: String,
    var nom: String,
    val contenu: JComponent,
    val carre: Boolean = false,
    /** Le menu propose de supprimer le bloc. */
    val supprimable: Boolean = false,
    /** Lignes supplémentaires de la fenêtre d'apparence. */
    val extras: () -> List<Pair<String, JComponent>> = { emptyList() },
) : JPanel(BorderLayout()) {

    /** Position et taille relatives. */
    var fx = 0.0
    var fy = 0.0
    var fw = 0.2
    var fh = 0.2

    /** Le bloc est visible s'il est voulu par l'utilisateur et pas masqué par ailleurs (voir [afficher]). */
    var voulu = true
    var masquePar = false

    val ap: Apparence = Apparence()

    /** Appelé après chaque changement (apparence, position, taille, visibilité). */
    var surChange: () -> Unit = {}

    /** Appelé quand l'utilisateur demande la suppression du bloc (menu contextuel). */
    var surSuppression: (CadreWidget) -> Unit = {}

    private val barre = JPanel(BorderLayout())
    private val titreLabel = JLabel(nom)
    private val engrenage = JButton("⚙")
    private var couleurImposee: Color? = null

    private var geste = Geste.AUCUN
    private var bords = 0
    private var pointDepart = Point()
    private var boiteDepart = Rectangle()

    private enum class Geste { AUCUN, DEPLACE, TAILLE }

    init {
        // Not opaque, so whatever lies behind shows through the rounded corners and any
        // translucent background.
        isOpaque = false
        titreLabel.font = titreLabel.font.deriveFont(Font.BOLD, 11f)
        titreLabel.foreground = Color(70, 70, 70)
        titreLabel.border = BorderFactory.createEmptyBorder(0, 4, 0, 0)
        engrenage.isBorderPainted = false
        engrenage.isContentAreaFilled = false
        // Le bouton reste atteignable au clavier.
        engrenage.isFocusable = true
        engrenage.font = engrenage.font.deriveFont(12f)
        engrenage.margin = Insets(0, 2, 0, 2)
        engrenage.toolTipText = tr("Apparence du widget", "Widget appearance")
        engrenage.getAccessibleContext().accessibleName =
            tr("Apparence de $nom", "Appearance of $nom")
        engrenage.addActionListener { ouvrirApparence() }
        barre.isOpaque = false
        barre.add(titreLabel, BorderLayout.CENTER)
        barre.add(engrenage, BorderLayout.EAST)
        // BorderLayout.NORTH stretches the width, so only the height of HAUT_BARRE counts here.
        barre.preferredSize = Dimension(10, HAUT_BARRE)
        add(barre, BorderLayout.NORTH)

        add(contenu, BorderLayout.CENTER)
        getAccessibleContext().accessibleName = tr("Widget $nom", "Widget $nom")
        toolTipText = tr(
            "Glissez le titre ou le pourtour pour déplacer ; tirez un côté ou un coin pour redimensionner ; double-clic sur le titre : se placer automatiquement ; clic droit : réglages",
            "Drag the title or the frame to move; pull a side or a corner to resize; double-click the title: place automatically; right-click: settings"
        )
        // The content gets no listener, so presses inside it stay with the content.
        sourisSur(this)
        sourisSur(barre)
        sourisSur(titreLabel)
        actualiser()
    }

    override fun isVisible(): Boolean = super.isVisible()

    /** Montre le bloc s'il est voulu et pas masqué par ailleurs. */
    fun afficher() {
        setVisible(voulu && !masquePar)
    }

    /** Applique l'apparence (couleur du fond, bordure, arrondi, titre…). */
    fun actualiser() {
        val marge = PAD + ap.bordure
        // The empty border keeps the content clear of the border stroke and leaves a margin that
        // can be grabbed.
        border = BorderFactory.createEmptyBorder(marge, marge, marge, marge)
        barre.isVisible = ap.titre
        titreLabel.text = nom
        // Couleur du texte : celle réglée par l'utilisateur si elle existe,
        // sinon claire sur un fond sombre, sinon aucune (couleurs d'origine).
        val auto: Color? = if (ap.couleurTexte >= 0) Color(ap.couleurTexte)
        else if (fondSombre()) Color(244, 244, 248) else null
        // This must be set before `appliquerTexte` runs, because that method reads
        // `couleurImposee` for every text component.
        couleurImposee = auto
        appliquerTexte(contenu, ap.texte / 100.0)
        (contenu as? PiecesPrises)?.texteCouleur = auto
        (contenu as? Jauge)?.texteCouleur = auto
        (contenu as? TexteAjuste)?.couleur = auto
        // Les surfaces du contenu gardent leur opacité d'origine seulement si le
        // fond est plein, sans trame ni couleur de texte imposée ; sinon elles
        // deviennent transparentes pour laisser voir le fond du cadre.
        appliquerOpacite(contenu, ap.alpha >= 100 && ap.trame == 0 && auto == null)
        // Le titre suit la couleur de texte retenue, gris foncé par défaut.
        titreLabel.foreground = auto ?: Color(70, 70, 70)
        revalidate()
        repaint()
        parent?.revalidate()
    }

    /** Luminosité perçue d'une couleur (0..1), ≥ 0,5 = clair. */
    private fun luminance(c: Color): Double =
        (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) / 255.0

    /** Le fond affiché du bloc (trame, ou couleur mélangée à la scène selon
     *  l'opacité) est-il sombre ? */
    private fun fondSombre(): Boolean {
        // When a pattern is set, it alone decides darkness and the background colour is ignored.
        if (ap.trame > 0) return Trames.sombre(ap.trame)
        // Mélange de la couleur réglée et de la couleur de la scène selon l'opacité.
        val a = ap.alpha / 100.0
        val sous = luminance(Habillage.courante.scene)
        // Example: a white background (luminance 1.0) at 40 % over a scene of luminance 0.2 gives
        // 0.4 + 0.12 = 0.52, which counts as light.
        return luminance(Color(ap.fond)) * a + sous * (1 - a) < 0.5
    }

    /** Applique le facteur de taille du texte et la couleur imposée à tout
     *  composant de texte du contenu, en partant des valeurs d'origine mémorisées. */
    private fun appliquerTexte(c: Component, k: Double) {
        // Taille : la police d'origine est retenue une fois, puis mise à l'échelle.
        if (c is JComponent && (c is JTextComponent || c is JLabel
                || c is AbstractButton || c is JComboBox<*>)) {
            val base = c.getClientProperty("fontBase") as? Font
                ?: c.font.also { c.putClientProperty("fontBase", it) }
            c.font = base.deriveFont(
                (base.size2D * k * Echelle.f).toFloat())
        }
        // Couleurs : les couleurs d'origine sont retenues une fois pour pouvoir
        // être rétablies quand aucune couleur n'est imposée.
        if (c is JComponent && (c is JTextComponent || c is JLabel || c is JComboBox<*>)) {
            val fb = c.getClientProperty("fgBase") as? Color
                ?: c.foreground.also { c.putClientProperty("fgBase", it) }
            val bb = c.getClientProperty("bgBase") as? Color
                ?: c.background.also { c.putClientProperty("bgBase", it) }
            // Une couleur imposée prime sur celle d'origine.
            val imp = couleurImposee
            if (imp != null) {
                c.foreground = imp
                // Labels keep their background; other text components take the frame colour while
                // a colour is imposed.
                if (c !is JLabel) c.background = Color(ap.fond)
            } else {
                c.foreground = fb
                if (c !is JLabel) c.background = bb
            }
        }
        if (c is Container) for (f in c.components) appliquerTexte(f, k)
    }

    /** Opacité des surfaces du contenu (défilements, vues, textes et panneaux
     *  de classe exacte JPanel) : celle d'origine si [plein], transparente sinon. */
    private fun appliquerOpacite(c: Component, plein: Boolean) {
        if (c is JComponent && (c is JScrollPane || c is JViewport
                || c is JTextComponent || c.javaClass == JPanel::class.java)) {
            val base = c.getClientProperty("opaqueBase") as? Boolean
                ?: c.isOpaque.also { c.putClientProperty("opaqueBase", it) }
            c.isOpaque = if (plein) base else false
        }
        if (c is Container) for (f in c.components) appliquerOpacite(f, plein)
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        g.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON
        )
        val r = RoundRectangle2D.Double(
            1.0, 1.0, width - 3.0, height - 3.0, ap.arrondi.toDouble(), ap.arrondi.toDouble()
        )
        val c = Color(ap.fond)
        // Integer percent to alpha: 100 → 255, 5 → 12.
        g.color = Color(c.red, c.green, c.blue, ap.alpha * 255 / 100)
        g.fill(r)
        // Trame en mosaïque (tuile de 192 px) à l'opacité du fond, puis un voile
        // sombre ou clair selon la trame.
        if (ap.trame > 0) {
            // A separate context keeps this composite from affecting the border drawn afterwards
            // on `g`.
            val g2 = g.create() as Graphics2D
            g2.composite = AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, ap.alpha / 100f
            )
            // The anchor is fixed at the frame origin, so the tiles line up with the frame's
            // top-left corner.
            g2.paint = TexturePaint(
                Trames.tuile(ap.trame), Rectangle(0, 0, 192, 192)
            )
            g2.fill(r)
            // The veil is also drawn under the alpha composite, so its alpha is scaled by the
            // background opacity.
            g2.color = if (Trames.sombre(ap.trame)) Color(0, 0, 0, 80) else Color(255, 255, 255, 70)
            g2.fill(r)
            g2.dispose()
        }
        if (ap.bordure > 0) {
            g.color = Color(ap.couleurBordure)
            g.stroke = BasicStroke(ap.bordure.toFloat())
            g.draw(r)
        }
        g.dispose()
    }

    override fun paintChildren(g: Graphics) {
        // The grip is drawn after the children so it stays above the content.
        super.paintChildren(g)
        // Petite poignée de redimensionnement en coin bas-droit.
        if (!ap.verrou) {
            val g2 = g.create() as Graphics2D
            g2.color = Color(90, 90, 90, 170)
            for (i in 1..3) {
                // With i = 1, the line runs from (width−7, height−4) to (width−4, height−7); each
                // further line is 4 px farther out.
                g2.drawLine(
                    width - 3 - i * 4, height - 4, width - 4, height - 3 - i * 4
                )
            }
            g2.dispose()
        }
    }

    /** Bords touchés au point p : 1 gauche, 2 droite, 4 haut, 8 bas. */
    private fun bordsEn(p: Point): Int {
        // Verrouillé : aucun geste ne modifie la géométrie.
        if (ap.verrou) return 0
        var b = 0
        // Example with width 200 and BANDE 7: x < 7 sets bit 1, and x ≥ 193 sets bit 2.
        if (p.x < BANDE) b = b or 1
        if (p.x >= width - BANDE) b = b or 2
        if (p.y < BANDE) b = b or 4
        if (p.y >= height - BANDE) b = b or 8
        // La poignée du coin bas-droit tire les deux bords.
        if (p.x >= width - GRIP && p.y >= height - GRIP) b = b or 2 or 8
        return b
    }

    private fun curseurPour(bords: Int, deplacable: Boolean): Cursor {
        val type = when (bords) {
            1 -> Cursor.W_RESIZE_CURSOR
            2 -> Cursor.E_RESIZE_CURSOR
            4 -> Cursor.N_RESIZE_CURSOR
            8 -> Cursor.S_RESIZE_CURSOR
            1 or 4 -> Cursor.NW_RESIZE_CURSOR
            2 or 4 -> Cursor.NE_RESIZE_CURSOR
            1 or 8 -> Cursor.SW_RESIZE_CURSOR
            2 or 8 -> Cursor.SE_RESIZE_CURSOR
            else -> if (deplacable) Cursor.MOVE_CURSOR else Cursor.DEFAULT_CURSOR
        }
        return Cursor.getPredefinedCursor(type)
    }

    private fun sourisSur(c: Component) {
        val a = object : MouseAdapter() {
            private fun dansScene(e: MouseEvent): Point =
                SwingUtilities.convertPoint(e.component, e.point, parent ?: this@CadreWidget)

            private fun dansCadre(e: MouseEvent): Point =
                SwingUtilities.convertPoint(e.component, e.point, this@CadreWidget)

            /** Le clic vise la barre de titre ou le pourtour du cadre, pas le contenu. */
            private fun dansBord(e: MouseEvent): Boolean {
                if (e.component !== this@CadreWidget) return true
                val p = e.point
                val m = PAD + ap.bordure
                // Events from the title bar or its label always count as the frame's edge. On the
                // frame itself, only the margin of PAD plus the border width counts, the same
                // margin `actualiser` leaves around the content.
                return p.x < m || p.y < m || p.x >= width - m || p.y >= height - m
            }

            override fun mousePressed(e: MouseEvent) {
                // The popup trigger is checked on both press and release, because platforms report
                // it on different ones.
                if (e.isPopupTrigger) { menu(e); return }
                // À l'intérieur du contenu, le cadre ne saisit rien.
                if (!dansBord(e)) return
                // Un geste fait passer ce bloc devant les autres.
                (parent as? Scene)?.devant(this@CadreWidget)
                bords = bordsEn(dansCadre(e))
                // A touched edge always means a resize. Locked frames never reach that branch
                // because `bordsEn` returns 0 for them, so they get no gesture.
                geste = when {
                    bords != 0 -> Geste.TAILLE
                    ap.verrou -> Geste.AUCUN
                    else -> Geste.DEPLACE
                }
                // Only resizes open a gesture on the scene, but `finGeste` is called on release
                // for both moves and resizes.
                if (geste == Geste.TAILLE) (parent as? Scene)?.debutGeste()
                // Deltas are measured in the parent's coordinates because the frame moves during
                // the drag. Frame coordinates would shift under the cursor and the movement would
                // feed back into itself.
                pointDepart = dansScene(e)
                // `bounds` returns a new rectangle, so this keeps the box as it was at the press.
                // Each drag step adds the total delta to it rather than accumulating steps.
                boiteDepart = bounds
            }

            override fun mouseDragged(e: MouseEvent) {
                // Drags do nothing unless the parent is a Scene.
                val s = parent as? Scene ?: return
                val p = dansScene(e)
                val dx = p.x - pointDepart.x
                val dy = p.y - pointDepart.y
                when (geste) {
                    Geste.DEPLACE -> s.deplacer(
                        this@CadreWidget, boiteDepart.x + dx, boiteDepart.y + dy
                    )
                    Geste.TAILLE -> s.redimensionnerBords(this@CadreWidget, boiteDepart, bords, dx, dy)
                    Geste.AUCUN -> {}
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                if (e.isPopupTrigger) { menu(e); return }
                if (geste != Geste.AUCUN) {
                    val s = parent as? Scene
                    // Après un redimensionnement en scène adaptative, le bloc
                    // n'est pas recollé.
                    val sceneAdaptative = s?.adaptatif == true
                    // Moves are always snapped. A resize is snapped only when the scene is not
                    // adaptive.
                    if (geste != Geste.TAILLE || !sceneAdaptative)
                        s?.coller(this@CadreWidget)
                    s?.finGeste()
                    geste = Geste.AUCUN
                    surChange()
                }
            }

            override fun mouseClicked(e: MouseEvent) {
                // Double-clic sur le pourtour ou la barre de titre : se placer automatiquement.
                if (e.clickCount == 2 && e.button == MouseEvent.BUTTON1
                    && !ap.verrou
                    && dansBord(e)
                    && bordsEn(dansCadre(e)) == 0
                ) {
                    (parent as? Scene)?.placerAutour(this@CadreWidget)
                    surChange()
                }
            }

            override fun mouseMoved(e: MouseEvent) {
                this@CadreWidget.cursor = curseurPour(
                    bordsEn(dansCadre(e)),
                    dansBord(e) && !ap.verrou
                )
            }
        }
        c.addMouseListener(a)
        c.addMouseMotionListener(a)
    }

    private fun menu(e: MouseEvent) {
        val m = JPopupMenu()
        val apparence = JMenuItem(tr("Apparence…", "Appearance…"))
        apparence.addActionListener { ouvrirApparence() }
        m.add(apparence)
        // Premier plan : la scène range à nouveau ses blocs.
        val devant = JMenuItem(
            if (ap.devant) tr("Ne plus mettre au premier plan", "Stop keeping in front")
            else tr("Garder au premier plan", "Keep in front")
        )
        devant.addActionListener {
            ap.devant = !ap.devant
            (parent as? Scene)?.ranger()
            surChange()
        }
        m.add(devant)
        // Verrou de position : plus aucun geste ne déplace ni ne redimensionne le bloc.
        val verrou = JMenuItem(if (ap.verrou) tr("Déverrouiller", "Unlock")
        else tr("Verrouiller la position", "Lock position"))
        verrou.addActionListener {
            ap.verrou = !ap.verrou
            repaint()
            surChange()
        }
        m.add(verrou)
        val masquer = JMenuItem(tr("Masquer ce widget", "Hide this widget"))
        masquer.addActionListener {
            // Hiding clears `voulu`, so the frame stays hidden even after `masquePar` becomes
            // false.
            voulu = false
            afficher()
            surChange()
        }
        m.add(masquer)
        (parent as? Scene)?.let { sc ->
            val adaptatif = JCheckBoxMenuItem(
                tr("Les autres blocs s'adaptent quand j'en agrandis un",
                    "Other blocks adapt when I enlarge one"), sc.adaptatif)
            adaptatif.addActionListener { sc.adaptatif = adaptatif.isSelected }
            m.add(adaptatif)
        }
        if (supprimable) {
            val supprimer = JMenuItem(tr("Supprimer ce widget", "Delete this widget"))
            // `this` here is the frame, because a lambda does not rebind it.
            supprimer.addActionListener { surSuppression(this) }
            m.add(supprimer)
        }
        m.show(e.component, e.x, e.y)
    }
    /** Ouvre la fenêtre d'apparence (bouton ⚙ ou menu contextuel). */
    fun ouvrirApparence() {
        val fen = SwingUtilities.getWindowAncestor(this)
        // Each call opens a new modeless dialog; `fen` may be null when the frame is not in a
        // window.
        val d = JDialog(
            fen, tr("Apparence : $nom", "Appearance: $nom"), Dialog.ModalityType.MODELESS
        )
        d.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        val p = JPanel(GridBagLayout())
        p.border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        var ligne = 0
        fun ajoute(etiquette: String, c: JComponent) {
            // Each call takes the next grid row; the Close button goes in the row after the last
            // one added.
            val y = ligne++
            p.add(
                JLabel(etiquette), GridBagConstraints().apply {
                    gridx = 0; gridy = y; anchor = GridBagConstraints.WEST
                    insets = Insets(3, 3, 3, 8)
                }
            )
            p.add(
                c, GridBagConstraints().apply {
                    gridx = 1; gridy = y; fill = GridBagConstraints.HORIZONTAL
                    weightx = 1.0; insets = Insets(3, 3, 3, 3)
                }
            )
        }
        // Opacité du fond du cadre (pas du contenu).
        ajoute(tr("Opacité du fond (%)", "Background opacity (%)"), curseurApparence(5, 100, ap.alpha) { ap.alpha = it })
        // Couleurs prédéfinies : libellé français, libellé anglais, valeur RGB.
        class CouleurFixe(val fr: String, val en: String, val valeur: Int)
        val fixes = listOf(
            CouleurFixe("Gris clair", "Light grey", 0xF2F2F2),
            CouleurFixe("Blanc", "White", 0xFFFFFF),
            CouleurFixe("Crème", "Cream", 0xF5EBD2),
            CouleurFixe("Noir", "Black", 0x1E1E1E),
            CouleurFixe("Gris foncé", "Dark grey", 0x3A3A3A),
            CouleurFixe("Bleu nuit", "Midnight blue", 0x1B2A49),
            CouleurFixe("Vert forêt", "Forest green", 0x1E3A2A),
            CouleurFixe("Bordeaux", "Burgundy", 0x5A1F2B),
            CouleurFixe("Bois", "Wood", 0x8B5A2B),
            CouleurFixe("Ardoise", "Slate", 0x465060),
        )
        val libelléFixe = tr("Couleur fixe", "Preset colour")
        val vide = tr("— choisir —", "— pick —")
        val combo = JComboBox((listOf(vide)
            + fixes.map { tr(it.fr, it.en) }).toTypedArray())
        combo.addActionListener {
            // Index 0 is the placeholder and changes nothing; the other indices are shifted by one
            // into `fixes`.
            if (combo.selectedIndex > 0) {
                ap.fond = fixes[combo.selectedIndex - 1].valeur
                // Une couleur posée remplace une trame.
                ap.trame = 0
                actualiser()
                surChange()
            }
        }
        ajoute(libelléFixe, combo)
        ajoute(tr("Couleur du fond", "Background colour"), couleurApparence(d, ap.fond) {
            ap.fond = it
            // Une couleur posée remplace une trame.
            ap.trame = 0
        })
        ajoute(
            tr("Trame du fond", "Background pattern"),
            JComboBox(Trames.NOMS.indices.map { Trames.nom(it) }.toTypedArray())
                .apply {
                    // The index is set before the listener is added, so the initial selection does
                    // not fire a change.
                    selectedIndex = ap.trame
                    addActionListener {
                        ap.trame = selectedIndex; actualiser(); surChange()
                    }
                }
        )
        ajoute(tr("Épaisseur de la bordure", "Border thickness"), curseurApparence(0, 10, ap.bordure) { ap.bordure = it })
        ajoute(tr("Couleur de la bordure", "Border colour"), couleurApparence(d, ap.couleurBordure) { ap.couleurBordure = it })
        ajoute(tr("Arrondi des coins", "Corner radius"), curseurApparence(0, 40, ap.arrondi) { ap.arrondi = it })
        ajoute(tr("Taille du texte (%)", "Text size (%)"), curseurApparence(60, 250, ap.texte) { ap.texte = it })
        ajoute(
            tr("Afficher le titre", "Show the title"), JCheckBox().apply {
                isSelected = ap.titre
                addActionListener { ap.titre = isSelected; actualiser(); surChange() }
            }
        )
        ajoute(
            tr("Verrouiller la position", "Lock position"), JCheckBox().apply {
                isSelected = ap.verrou
                addActionListener {
                    ap.verrou = isSelected
                    this@CadreWidget.repaint()
                    surChange()
                }
            }
        )
        (parent as? Scene)?.let { sc ->
            ajoute(
                tr("Les autres blocs s'adaptent quand j'en agrandis un",
                    "Other blocks adapt when I enlarge one"),
                JCheckBox().apply {
                    isSelected = sc.adaptatif
                    addActionListener { sc.adaptatif = isSelected }
                }
            )
        }
        ajoute(
            tr("Garder au premier plan", "Keep in front"), JCheckBox().apply {
                isSelected = ap.devant
                addActionListener {
                    ap.devant = isSelected
                    (this@CadreWidget.parent as? Scene)?.ranger()
                    surChange()
                }
            }
        )
        // Calling `extras` on each opening gives fresh components for each dialog.
        for ((étiquette, c) in extras()) ajoute(étiquette, c)
        p.add(
            JButton(tr("Fermer", "Close")).apply { addActionListener { d.dispose() } },
            GridBagConstraints().apply {
                gridx = 0; gridy = ligne; gridwidth = 2
                anchor = GridBagConstraints.EAST; insets = Insets(10, 3, 0, 3)
            }
        )
        d.contentPane = p
        d.pack()
        d.setLocationRelativeTo(fen)
        d.isVisible = true
    }

    private fun curseurApparence(min: Int, max: Int, v: Int, f: (Int) -> Unit) =
        JSlider(min, max, v).apply {
            // The slider reports every intermediate value while dragging, so each step repaints
            // and notifies.
            addChangeListener { f(value); actualiser(); surChange() }
        }

    private fun couleurApparence(d: JDialog, v: Int, f: (Int) -> Unit) =
        JButton(tr("Choisir…", "Choose…")).apply {
            background = Color(v)
            addActionListener {
                val c = JColorChooser.showDialog(
                    d, tr("Couleur", "Colour"), Color(v)
                )
                if (c != null) {
                    // Only the RGB bits are kept; the alpha of the chosen colour is dropped.
                    f(c.rgb and 0xFFFFFF)
                    background = c
                    actualiser()
                    surChange()
                }
            }
        }

    companion object {
        /** Marge autour du contenu, en plus de la bordure. */
        const val PAD = 9
        /** Côté de la zone de prise du coin bas-droit. */
        const val GRIP = 16
        const val HAUT_BARRE = 20
    }

    /** Largeur de la bande de bord qui sert au redimensionnement. */
    private val BANDE = 7
}
