package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Aides
import com.zalsavex.echecs.Coup
import com.zalsavex.echecs.Position
import com.zalsavex.echecs.tr

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RadialGradientPaint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.QuadCurve2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.util.Locale
import java.util.Random

import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Dessin de l'échiquier. Le plateau ne connaît ni le moteur ni la partie : il reçoit une position à
 * afficher et signale les cases cliquées.
 */
class Plateau(
    private val surCoup: (Int, Int) -> Unit,
    private val surCaseAnnoncee: (Int) -> Unit
) : JPanel() {

    /**
     * Goes through reveiller, so a new position that is in check starts the wave clock.
     */
    var position: Position = Position.depart()
        set(v) { field = v; reveiller() }

    /** Vue du côté des noirs quand vrai. */
    var retourne: Boolean = false
        set(v) { field = v; repaint() }

    /** Mise en évidence du dernier coup joué. */
    var dernierCoup: Coup? = null
        set(v) { field = v; repaint() }

    /** Thème à fort contraste (cases blanches et bleues, repères dorés). */
    var contrasteFort = false

    /** Colonnes a-h et rangées 1-8 dans la marge. */
    var coordonnees = true

    /** Faux : l'échiquier reste visible sans ses pièces. */
    var dessinerPieces = true

    var style: StylePlateau = STYLES[0]
        set(v) { field = v; repaint() }

    /** Faux : le clic ne joue pas de coup. */
    var actif = true

    /** Flèche optionnelle (départ, arrivée), tracée en bleu. */
    var fleche: Coup? = null
        set(v) { field = v; reveiller() }

    /** Appelé quand le clavier demande de naviguer dans la partie (Alt+← / Alt+→ / Home / End). */
    var surNavigation: (Int) -> Unit = {}
        set(v) { field = v; repaint() }

    /** Case sélectionnée (case d'origine) ou -1. */
    private var selection = -1
    /** Curseur de la navigation clavier (case 0-63). */
    private var curseur = 12

    /** Case sous la souris, ou -1. */
    private var survol = -1
    /** Animation en cours (de, vers, pièce, durée secondes, début ns, spectacle). */
    var animCoup: AnimCoup? = null
        set(v) { field = v; reveiller() }
    /** Cases des pièces menacées : elles tremblent pendant le tremblement. */
    var menacees: List<Int> = emptyList<Int>()
    /** Début du tremblement (System.nanoTime) ; 0 = pas de tremblement en cours. */
    var trembleDebut: Long = 0L
        set(v) { field = v; reveiller() }

    /** Facteur de vitesse du tremblement. */
    var vitesseAnim: Double = 1.0

    /** Halos des attaquants et défenseurs de la pièce survolée ou sélectionnée. */
    var infoPiece: Boolean = true
        set(v) { field = v; reveiller() }

    /** Halos colorés selon la carte des forces (vert, orange, rouge). */
    var carteForces: Boolean = false
        set(v) { field = v; reveiller() }

    /** Barre d'évaluation : une bande verticale à gauche de l'échiquier. */
    var barre = false
        set(v) { field = v; repaint() }

    /** Avantage, en centièmes de pion du point de vue des blancs ; null = en cours de calcul. */
    var scoreBlancs: Int? = null
        set(v) { field = v; repaint() }

    /** Texte affiché dans la barre à la place du score. */
    var etiquetteScore: String? = null
        set(v) { field = v; repaint() }

    /** Texte du bandeau d'invitation en bas de l'échiquier ; null = aucun. */
    var invite: String? = null
        set(v) { field = v; reveiller() }

    /** Action du clic sur le bandeau d'invitation. */
    var surInvite: () -> Unit = {}

    /** Affiche « Reprendre mon coup » dans le bandeau ; null n'affiche rien. */
    var surReprendre: (() -> Unit)? = null
        set(v) { field = v; repaint() }

    /** Affiche en haut de l'échiquier un bouton de plein écran. */
    var surPleinEcran: (() -> Unit)? = null

    /** Clic reçu quand le plateau est inactif ; rend vrai s'il a été pris en compte. */
    var surToucherEnAvance: ((Int) -> Boolean)? = null
    /** Cases du coup joué d'avance, surlignées en bleu. */
    var avanceSel = -1
    var avanceDe = -1
    var avanceVers = -1

    /** Clic droit : menu contextuel. */
    var surMenu: ((java.awt.event.MouseEvent) -> Unit)? = null

    /** Vrai quand l'échiquier occupe l'écran entier : le bouton montre des flèches rentrantes. */
    var enPleinEcran = false
        set(v) { field = v; repaint() }

    /** Fermeture du bandeau d'invitation (croix, ou clic hors du bandeau). */
    var surFermerInvite: () -> Unit = {}

    val caseSurvolee: Int get() = survol

    val caseSelectionnee: Int get() = selection

    private var carteCache: Pair<Position, IntArray>? = null

    // Explication animée : sur l'échiquier, étape par étape, en plein écran compris.
    private var anim: Explication? = null
    private var etapeAnim = 0
    private var debutEtape = 0L
    private var surFinAnim: (() -> Unit)? = null
    private var surEtapeAnim: ((Etape) -> Unit)? = null
    // Horloge des animations : s'arrête quand plus rien ne bouge.
    private val horlogeAnim = Timer(16) {
        // Repaints about every 16 ms while something moves, and stops by itself once nothing
        // animated remains.
        if (animationsVisibles()) repaint() else arreterHorloge()
    }

    /** Horloge des ondes, en secondes ; null = System.nanoTime. */
    var horlogeOndes: (() -> Double)? = null

    /** Vrai tant qu'une explication défile. */
    val enAnimation: Boolean get() = anim != null

    private fun maintenant() = System.nanoTime() / 1e9

    /** Vrai tant qu'un effet animé est à l'écran ; purge les animations terminées. */
    private fun animationsVisibles(): Boolean {
        // Clearing animCoup here goes through its setter, which calls reveiller() and re-enters
        // this function once. The re-entry stops because the field is already null. The 0.05 s
        // margin lets the last frame of the effect be painted.
        animCoup?.let { if (maintenant() - it.debut / 1e9 > it.duree + 0.05) animCoup = null }
        trembleDebut.takeIf { it != 0L }
            ?.let { if ((maintenant() - it / 1e9) * vitesseAnim > 1.5) trembleDebut = 0L }
        // Map of forces, halos, invitation banner, arrow and check all pulse with time, so they
        // keep the clock running as well.
        return animCoup != null || trembleDebut != 0L
            || carteForces || haloVisible() || invite != null
            || fleche != null || position.enEchec()
    }

    private fun reveiller() {
        // Starts the clock only if it is stopped; always repaints.
        if (animationsVisibles() && !horlogeAnim.isRunning) horlogeAnim.start()
        repaint()
    }

    private fun arreterHorloge() {
        horlogeAnim.stop()
        repaint()
    }

    /** Vrai quand les halos d'info pièce sont affichés. */
    private fun haloVisible() = infoPiece && ((survol >= 0 && position.cases[survol] != 0)
        || selection >= 0)

    /** Temps de pause après une étape, proportionnel à son texte (lecture au rythme humain). */
    private fun dureePause(e: Etape) = maxOf(1500L, e.texte.length * 68L)

    // Phases d'une étape d'explication : la flèche file d'abord, la pièce la suit ensuite, puis la pause.
    private val T_FLECHE = 750L
    private val T_GLISSE = 650L
    /**
     * Total length of a step. With a short text it is 750 + 650 + 1500 = 2900 ms.
     */
    private fun dureeEtape(e: Etape) = T_FLECHE + T_GLISSE + dureePause(e)

    fun jouerExplication(e: Explication, surEtape: (Etape) -> Unit, fin: () -> Unit) {
        // Any running explanation is stopped first and its own fin callback is called before the
        // new one is installed.
        arreterAnim(appelerFin = true)
        // With no steps, fin is called at once and no timer is started.
        if (e.etapes.isEmpty()) { fin(); return }

        anim = e
        etapeAnim = 0
        debutEtape = System.currentTimeMillis()
        surFinAnim = fin
        surEtapeAnim = surEtape
        // The first step is announced here. The following ones are announced by avancerAnim as
        // each step's time runs out.
        surEtape(e.etapes[0])
        minuterie.start()
    }

    fun arreterAnim(appelerFin: Boolean = true) {
        if (anim == null) return
        minuterie.stop()
        anim = null
        val fin = surFinAnim
        surFinAnim = null
        repaint()
        // State is reset before fin runs, so fin may start a new explanation without it being
        // overwritten afterwards.
        if (appelerFin) fin?.invoke()
    }

    private val minuterie = Timer(16) { avancerAnim() }

    init {
        // Repaints whenever Marbres notifies its listeners, so tiles from Marbres.image are
        // redrawn.
        Marbres.ecouteurs.add { repaint() }
        isFocusable = true
        preferredSize = Dimension(720, 720)
        val souris = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
                if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger) {
                    surMenu?.invoke(e)
                    return
                }
                // Tested before the explanation skip, so the full-screen button still works while
                // an explanation plays.
                if (surPleinEcran != null && coinPleinEcran().contains(e.point)) {
                    surPleinEcran?.invoke()
                    return
                }
                // Un clic pendant une explication la passe.
                if (anim != null) { arreterAnim(); return }
                // A click outside the banner closes it and still falls through to the square under
                // the pointer. Only clicks on the cross, the take-back button or the banner itself
                // stop here.
                if (invite != null) {
                    val (r, croix, reprendre) = rectsInvite()
                    if (croix.contains(e.point)) { surFermerInvite(); return }
                    if (reprendre != null && reprendre.contains(e.point)) { surReprendre?.invoke(); return }
                    if (r.contains(e.point)) { surInvite(); return }
                    surFermerInvite()
                }
                val c = caseSous(e.x, e.y)
                if (c >= 0) { curseur = c; choisirCase(c) }
            }

            override fun mouseMoved(e: MouseEvent) {
                val c = caseSous(e.x, e.y)
                // Through reveiller, because hovering a piece can show halos that need the clock.
                if (c != survol) { survol = c; reveiller() }
                val main = (invite != null && rectsInvite().bandeau.contains(e.point))
                    || (surPleinEcran != null && coinPleinEcran().contains(e.point))
                cursor = if (main) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
                // Repaints the button each move so its hover brightness follows the pointer.
                if (surPleinEcran != null) repaint(coinPleinEcran())
                toolTipText = if (surPleinEcran != null && coinPleinEcran().contains(e.point)) {
                    if (enPleinEcran) tr("Revenir à l'écran habituel (Échap)", "Back to the usual screen (Esc)")
                    else tr("Échiquier en plein écran (Ctrl+Maj+F)", "Full-screen board (Ctrl+Shift+F)")
                } else null
            }

            override fun mouseExited(e: MouseEvent) {
                survol = -1
                repaint()
            }
        }
        addMouseListener(souris)
        addMouseMotionListener(souris)
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                val nav = when {
                    e.isAltDown && e.keyCode == KeyEvent.VK_LEFT -> -1
                    e.isAltDown && e.keyCode == KeyEvent.VK_RIGHT -> 1
                    // Home and End send ±1000 instead of ±1.
                    e.keyCode == KeyEvent.VK_HOME -> -1000
                    e.keyCode == KeyEvent.VK_END -> 1000
                    else -> 0
                }
                // Alt+arrows are handled before the plain arrows; otherwise they would also move
                // the cursor.
                if (nav != 0) { surNavigation(nav); e.consume(); return }
                val (df, dr) = when (e.keyCode) {
                    KeyEvent.VK_LEFT -> -1 to 0
                    KeyEvent.VK_UP -> 0 to 1
                    KeyEvent.VK_RIGHT -> 1 to 0
                    KeyEvent.VK_DOWN -> 0 to -1
                    else -> 0 to 0
                }
                if (df != 0 || dr != 0) {
                    // Les flèches suivent l'orientation affichée.
                    val s = if (retourne) -1 else 1
                    // Clamped, not wrapped: at an edge the cursor stays put.
                    val f = (curseur % 8 + df * s).coerceIn(0, 7)
                    val r = (curseur / 8 + dr * s).coerceIn(0, 7)
                    // Square index is rank * 8 + file, 0 = a1 and 63 = h8, so the starting cursor
                    // 12 is e2.
                    curseur = r * 8 + f
                    surCaseAnnoncee(curseur)
                    repaint()
                    e.consume()
                } else if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
                    choisirCase(curseur)
                    e.consume()
                } else if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    // Escape only clears the selection and is not consumed.
                    selection = -1
                    repaint()
                }
            }
        })
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) { repaint() }
            override fun focusLost(e: FocusEvent) { repaint() }
        })
    }

    private fun avancerAnim() {
        val e = anim ?: return
        val ecoule = System.currentTimeMillis() - debutEtape
        // On the last step the explanation ends and fin is called.
        if (ecoule >= dureeEtape(e.etapes[etapeAnim])) {
            if (etapeAnim + 1 >= e.etapes.size) { arreterAnim(appelerFin = true); return }
            etapeAnim++
            debutEtape = System.currentTimeMillis()
            surEtapeAnim?.invoke(e.etapes[etapeAnim])
        }
        repaint()
    }

    // Douceur smoothstep : départ et arrivée amortis.
    private fun douceur(x: Double): Double {
        val t = x.coerceIn(0.0, 1.0)
        // Smoothstep: 0.25 maps to 0.156, 0.5 to 0.5, 0.75 to 0.844.
        return t * t * (3 - 2 * t)
    }

    /** Centre d'une case, en pixels (pour y ancrer la flèche). */
    private fun centre(c: Int): Point2D.Double {
        val p = coin(c)
        val t = taille()
        return Point2D.Double(p.x + t / 2.0, p.y + t / 2.0)
    }

    /** Points de passage de la flèche, dans l'ordre du trajet : le cavalier en trace deux segments. */
    private fun trajet(pos: Position, c: Coup): List<Point2D.Double> {
        val a = centre(c.de); val b = centre(c.vers)
        // Only a piece whose absolute code is 2 gets a bent path; all others get a straight
        // segment.
        if (Math.abs(pos.cases[c.de]) != 2) return listOf(a, b)
        val df = Math.abs(c.vers % 8 - c.de % 8)
        // The elbow is placed so that the two-square leg comes first. For g1→f3 (df = 1), it goes
        // up two ranks, then one file across.
        val coude = if (df == 2) Point2D.Double(b.x, a.y) else Point2D.Double(a.x, b.y)
        return listOf(a, coude, b)
    }

    fun deselectionner() { selection = -1; repaint() }

    private fun choisirCase(c: Int) {
        if (!actif) {
            // Plateau inactif : le clic peut être pris par surToucherEnAvance.
            if (surToucherEnAvance?.invoke(c) == true) repaint()
            return
        }
        val p = position
        val piece = p.cases[c]
        // Positive piece codes are white. A piece belongs to the mover when its sign matches
        // traitAuxBlancs; an empty square (0) never does.
        val aMoi = piece != 0 && (piece > 0) == p.traitAuxBlancs
        // With a selection, a click on an empty or enemy square is handed to surCoup as (from,
        // to). Nothing here checks legality; the selection is cleared first.
        if (selection >= 0 && !aMoi) {
            val de = selection; selection = -1; repaint()
            surCoup(de, c)
            return
        } else if (aMoi) {
            // A click on another own piece moves the selection there; a second click on the same
            // piece clears it.
            selection = if (selection == c) -1 else c   // 2ᵉ clic sur la même : désélection
            if (selection >= 0) surCaseAnnoncee(c)
        }
        reveiller()
    }

    // Géométrie adaptative : marge et taille sont dérivées du côté disponible, une fois déduites
    // la largeur de la barre et son écart.
    private fun largeurBarre() = if (barre) maxOf(16, minOf(30, (width * 0.035).toInt())) else 0
    private fun ecartBarre() = if (barre) 6 else 0
    private fun cote() = minOf(width - largeurBarre() - ecartBarre(), height)
    /**
     * For example, a 720 px side gives a 27 px margin; never under 18.
     */
    private fun marge() = maxOf(18, cote() / 26)          // bande de coordonnées
    /**
     * (720 - 54) / 8 = 83 px. The leftover pixels are split evenly by origine().
     */
    private fun taille() = (cote() - 2 * marge()) / 8
    private fun origine(): Point {
        val t = taille()
        // The board is shifted right by half the bar and gap, which dessinerBarre draws to its
        // left.
        return Point((width - 8 * t + largeurBarre() + ecartBarre()) / 2, (height - 8 * t) / 2)
    }

    private fun caseSous(x: Int, y: Int): Int {
        val t = taille(); val o = origine()
        // Checks the negative side before dividing, because integer division truncates toward
        // zero: a point 5 px left of the grid gives -5 / t = 0 and would otherwise land in column
        // 0.
        if (x < o.x || y < o.y) return -1
        val col = (x - o.x) / t; val lig = (y - o.y) / t
        if (col !in 0..7 || lig !in 0..7) return -1
        // Conversion inverse de coin() : quelle case est sous le curseur.
        return if (retourne) lig * 8 + (7 - col) else (7 - lig) * 8 + col
    }

    /** Coin haut-gauche (à l'écran, selon l'orientation) d'une case 0..63. */
    private fun coin(c: Int): Point {
        val t = taille(); val o = origine()
        val col = if (retourne) 7 - c % 8 else c % 8
        val lig = if (retourne) c / 8 else 7 - c / 8
        return Point(o.x + col * t, o.y + lig * t)
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

        val t = taille(); val o = origine(); val m = marge()
        // etape is non-null only while an explanation plays; everything below keys its behaviour
        // off it.
        val etape = anim?.etapes?.get(etapeAnim)
        val ecoule = if (etape != null) System.currentTimeMillis() - debutEtape else 0L
        // Pendant une explication : position propre à l'étape, aucun autre marquage.
        val position = etape?.position ?: position
        @Suppress("NAME_SHADOWING")
        val dernierCoup = if (etape != null) null else this.dernierCoup
        val selection = if (etape != null) -1 else selection
        g.color = if (contrasteFort) Color(0, 0, 0) else style.fond
        g.fillRect(0, 0, width, height)

        // Cadre (clair en haut, plus sombre en bas) autour de la grille et des coordonnées,
        // dérivé du style actif (mode contraste : cadre uni sombre).
        val cadre = RoundRectangle2D.Double(
            (o.x - m).toDouble(), (o.y - m).toDouble(),
            (8 * t + 2 * m).toDouble(), (8 * t + 2 * m).toDouble(), m.toDouble(), m.toDouble())
        g.paint = if (contrasteFort) Color(25, 25, 25)
        else GradientPaint(0f, (o.y - m).toFloat(), style.cadreHaut,
            0f, (o.y + 8 * t + m).toFloat(), style.cadreBas)
        if (style.dalleClaire != null && !contrasteFort) {
            // Ombre multicouche sous la dalle, puis sa tranche.
            for (k in 8 downTo 1) {
                g.color = Color(0, 0, 0, 16)
                // Eight faint layers stacked upward and to the right, then a darker slice toward
                // the bottom-left.
                g.fill(AffineTransform.getTranslateInstance(k * m / 7.0, -k * m / 9.0)
                    .createTransformedShape(cadre))
            }
            g.color = style.cadreBas.darker()
            g.fill(AffineTransform.getTranslateInstance(-m / 6.0, m / 6.0).createTransformedShape(cadre))
        }
        g.fill(cadre)
        if (style.dalleClaire != null && !contrasteFort) {
            // Filet clair sur le pourtour, puis reflet partant du coin bas-gauche.
            g.stroke = BasicStroke(maxOf(1.5f, m / 9f))
            g.color = Color(255, 255, 255, 70)
            g.drawRoundRect(o.x - m + 1, o.y - m + 1, 8 * t + 2 * m - 2, 8 * t + 2 * m - 2, m, m)
            g.paint = GradientPaint((o.x - m).toFloat(), (o.y + 8 * t + m).toFloat(), Color(255, 255, 255, 60),
                (o.x + 8 * t + m).toFloat(), (o.y - m).toFloat(), Color(255, 255, 255, 0))
            g.fill(cadre)
        }

        val clair = if (contrasteFort) Color(255, 255, 255) else style.clair
        val fonce = if (contrasteFort) Color(28, 58, 150) else style.fonce

        // Cases d'arrivée des coups légaux de la pièce sélectionnée.
        val legauxSel: Set<Int> = if (selection >= 0)
            position.coupsLegaux().filter { it.de == selection }.map { it.vers }.toSet() else emptySet()
        // Case du roi en échec (rien à calculer hors échec), ou -1.
        val roiEchec = if (position.enEchec()) position.caseDuRoi(position.traitAuxBlancs) else -1

        for (c in 0 until 64) {
            val p = coin(c)
            // File + rank odd is light, so a1 (0) is dark.
            val claire = (c % 8 + c / 8) % 2 == 1
            val base = if (claire) clair else fonce
            // Dégradé par case : éclairci en haut à gauche, base en bas à droite.
            if (!contrasteFort && !style.uni) {
                val eclaircie = base.brighter()
                // Top colour halfway between the base and its brightened version.
                val haut = Color((base.red + eclaircie.red) / 2, (base.green + eclaircie.green) / 2,
                    (base.blue + eclaircie.blue) / 2)
                g.paint = GradientPaint(p.x.toFloat(), p.y.toFloat(), haut,
                    (p.x + t).toFloat(), (p.y + t).toFloat(), base)
            } else g.color = base
            g.fillRect(p.x, p.y, t, t)

            // Marbre : dalle d'image claire sur les cases claires, sombre sur les foncées ; chaque
            // case en prend sa propre portion.
            val dalle = if (contrasteFort) null else
                (if (claire) style.dalleClaire else style.dalleFonce)?.let { Marbres.image(it) }
            if (dalle != null) {
                // The tile portion uses 7 - c / 8 whatever the orientation, so each square keeps
                // the same piece of marble when the board is flipped. The image is assumed to
                // split into 8×8 portions of width / 8 pixels.
                val col = c % 8; val lig = 7 - c / 8
                val q = dalle.width / 8
                val cx = col * q; val cy = lig * q
                g.drawImage(dalle, p.x, p.y, p.x + t, p.y + t, cx, cy, cx + q, cy + q, null)
                dessinerBiseau(g, p.x, p.y, t)
            }
            // Grain du bois : veines fines, tirées de façon déterministe par case.
            if (style.veinesBois && !contrasteFort) {
                // Fixed seed per square, so the veins stay identical from one repaint to the next
                // instead of flickering.
                val r = Random(c * 104729L + 7)
                val clip = g.clip
                g.setClip(java.awt.Rectangle(p.x, p.y, t, t))
                g.stroke = BasicStroke(maxOf(1f, t / 55f))
                repeat(9) {
                    // Vertical bow roughly symmetric around 0. For t = 84 it is -7..6 px.
                    val y0 = p.y + r.nextInt(t); val dy = r.nextInt(maxOf(2, t / 6)) - t / 12
                    g.color = Color(if (claire) 110 else 40, if (claire) 70 else 20,
                        if (claire) 30 else 8, 26 + r.nextInt(26))
                    g.draw(QuadCurve2D.Double(p.x.toDouble(), y0.toDouble(),
                        p.x + t / 2.0, (y0 + dy).toDouble(), (p.x + t).toDouble(), (y0 - dy / 2).toDouble()))
                }
                g.stroke = BasicStroke(1f); g.setClip(clip)
            }
            if (dernierCoup != null && (c == dernierCoup.de || c == dernierCoup.vers)) {
                g.color = if (contrasteFort) Color(255, 200, 0, 190) else Color(215, 200, 60, 150)
                g.fillRect(p.x, p.y, t, t)
            }
            // Cases du coup joué d'avance, en bleu.
            if (etape == null && (c == avanceSel || c == avanceDe || c == avanceVers)) {
                g.color = Color(60, 120, 230, if (c == avanceSel) 153 else 115)
                g.fillRect(p.x, p.y, t, t)
            }
            if (c == selection) { g.color = Color(40, 170, 80, 170); g.fillRect(p.x, p.y, t, t) }
            // No hover highlight on an inactive board or on the selected square.
            if (actif && c == survol && c != selection) {
                g.color = Color(255, 255, 255, 50); g.fillRect(p.x, p.y, t, t)
            }
        }
        // Reflet diagonal sur le damier des dalles de marbre.
        if (style.dalleClaire != null && !contrasteFort) {
            g.paint = GradientPaint(o.x.toFloat(), (o.y + 8 * t).toFloat(), Color(255, 255, 255, 34),
                (o.x + 8 * t).toFloat(), o.y.toFloat(), Color(255, 255, 255, 0))
            g.fillRect(o.x, o.y, 8 * t, 8 * t)
        }
        // Filet qui cadre le damier.
        g.color = if (contrasteFort) Color(255, 215, 0) else Color(40, 24, 12)
        g.stroke = BasicStroke(2f)
        g.drawRect(o.x - 1, o.y - 1, 8 * t + 1, 8 * t + 1)

        // Coordonnées dans la bande (contraste : or, sinon clair).
        g.font = Font("SansSerif", Font.BOLD, maxOf(11, (m * 0.5).toInt()))
        val fm = g.fontMetrics
        g.color = if (contrasteFort) Color(255, 215, 0) else Color(245, 228, 200)
        if (coordonnees) for (i in 0..7) {
            val col = if (retourne) 7 - i else i
            // 97 is 'a', so columns map to a..h.
            val lettre = (97 + col).toChar().toString()
            val x = o.x + i * t + (t - fm.stringWidth(lettre)) / 2
            g.drawString(lettre, x, o.y + 8 * t + (m + fm.ascent) / 2 - 2)
            g.drawString(lettre, x, o.y - (m - fm.ascent) / 2 - 2)
            val rang = if (retourne) (i + 1) else (8 - i)
            val chiffre = rang.toString()
            val y = o.y + i * t + (t + fm.ascent) / 2 - 2
            g.drawString(chiffre, o.x - (m + fm.stringWidth(chiffre)) / 2, y)
            g.drawString(chiffre, o.x + 8 * t + (m - fm.stringWidth(chiffre)) / 2, y)
        }

        // Fraction d'avancement de la glissée (0..1) sur la phase glisse de l'étape.
        val glisse = if (etape?.coup == null) 0.0
        else douceur((ecoule - T_FLECHE).toDouble() / T_GLISSE)
        val cAnim = etape?.coup
        // Outside an explanation, the animated drawing with halos. During one, a static board
        // where only the step's piece moves.
        if (dessinerPieces && etape == null) dessinerPiecesAnimees(g, position, dernierCoup, selection)
        else if (dessinerPieces) for (c in 0 until 64) {
            val pc = position.cases[c]
            if (pc == 0) continue
            if (cAnim != null && c == cAnim.de) continue        // la pièce voyageante est tracée à part
            val p = coin(c)
            // The captured piece fades out as the moving one arrives.
            if (cAnim != null && c == cAnim.vers && glisse > 0) {
                // Pièce prise : s'efface à mesure que la pièce arrive.
                val g2 = g.create() as Graphics2D
                g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (1 - glisse).toFloat().coerceIn(0f, 1f))
                Pieces.dessiner(g2, pc, p.x, p.y, t, contrasteFort)
                g2.dispose()
            } else Pieces.dessiner(g, pc, p.x, p.y, t, contrasteFort)
        }

        // Coups légaux depuis la sélection : anneau sur une prise, point sur une case vide.
        for (c in legauxSel) {
            val p = coin(c)
            g.color = if (contrasteFort) Color(0, 200, 80, 230) else Color(20, 90, 40, 120)
            if (position.cases[c] != 0) {
                g.stroke = BasicStroke(t / 11f)
                g.drawOval(p.x + t / 18, p.y + t / 18, t - t / 9, t - t / 9)
            } else g.fillOval(p.x + t * 7 / 20, p.y + t * 7 / 20, t * 3 / 10, t * 3 / 10)
        }

        // Roi en échec : centre des ondes.
        val rois = if (roiEchec >= 0) listOf(centre(roiEchec)) else emptyList()
        // Hors explication : flèche bleue éventuelle et ondes autour du roi en échec.
        if (etape == null) Ondes.dessiner(g, o.x, o.y, 8 * t, t.toDouble(),
            listOfNotNull(fleche?.let { Ondes.Fleche(trajet(position, it), Ondes.BLEU) }),
            rois, tempsOndes())
        if (etape != null) {
            // etape is non-null only while anim is set; the return only satisfies the type.
            val ex = anim ?: return
            // Voile léger sur l'échiquier pendant l'explication.
            g.color = Color(10, 20, 40, 38); g.fillRect(o.x, o.y, 8 * t, 8 * t)
            // Without a move the check waves are drawn alone here. With a move they are drawn
            // once, together with the arrow below.
            if (etape.coup == null) Ondes.dessiner(g, o.x, o.y, 8 * t, t.toDouble(),
                emptyList(), rois, tempsOndes())

            // Flèche fluo du trajet + pièce voyageante.
            val coup = etape.coup
            if (coup != null) {
                val pts = trajet(position, coup)
                Ondes.dessiner(g, o.x, o.y, 8 * t, t.toDouble(),
                    listOf(Ondes.Fleche(pts, Ondes.fluo(etape.couleur), douceur(ecoule.toDouble() / T_FLECHE))),
                    rois, tempsOndes())
                val pc = position.cases[coup.de]
                if (pc != 0) {
                    // Pièce voyageante : au point donné par la progression sur le trajet.
                    val longueurs = pts.zipWithNext { a, b -> a.distance(b) }
                    var d = longueurs.sum() * glisse
                    var x = pts[0].x; var y = pts[0].y
                    for ((i, l) in longueurs.withIndex()) {
                        val p = pts[i]; val q = pts[i + 1]
                        if (d <= l) {
                            x = p.x + (q.x - p.x) * d / l; y = p.y + (q.y - p.y) * d / l; break
                        }
                        d -= l; x = q.x; y = q.y
                    }
                    // The piece is lifted up to 8 % of a square at mid-slide and scaled down to 94
                    // % at its ends.
                    val leve = (Math.sin(glisse * Math.PI) * t * 0.08).toInt()
                    Pieces.dessiner(g, pc, (x - t / 2.0).toInt(), (y - t / 2.0).toInt() - leve,
                        t, contrasteFort, 0.94 + 0.06 * Math.sin(glisse * Math.PI))
                }
            }

            // Cadre de la couleur de l'étape autour de l'échiquier.
            g.color = etape.couleur.couleur
            g.stroke = BasicStroke(maxOf(4f, t / 14f))
            g.drawRect(o.x - 2, o.y - 2, 8 * t + 3, 8 * t + 3)

            // Bandeau d'affichage : pastille de couleur + texte court.
            val hb = (t * 0.62).toInt()
            val bandeau = RoundRectangle2D.Double(o.x + t * 0.15, o.y + t * 0.12,
                8 * t - t * 0.3, hb.toDouble(), hb * 0.5, hb * 0.5)
            g.color = Color(15, 15, 22, 215)
            g.fill(bandeau)
            g.color = etape.couleur.couleur
            g.fillOval((o.x + t * 0.32).toInt(), (o.y + t * 0.12 + hb / 2 - t * 0.11).toInt(),
                (t * 0.22).toInt(), (t * 0.22).toInt())
            g.color = Color.white
            var taillePolice = maxOf(12, (t * 0.24).toInt())
            g.font = Font("SansSerif", Font.BOLD, taillePolice)
            // Le texte doit tenir dans le bandeau : on réduit la police plutôt que de couper.
            val dispo = 8 * t - t * 1.15 - t * 0.9
            // Shrinks down to 11 pt; past that, a long text may overrun the banner.
            while (g.fontMetrics.stringWidth(etape.affiche) > dispo && taillePolice > 11) {
                taillePolice--; g.font = Font("SansSerif", Font.BOLD, taillePolice)
            }
            g.drawString(etape.affiche, (o.x + t * 0.68).toInt(),
                (o.y + t * 0.12 + (hb + g.fontMetrics.ascent - g.fontMetrics.descent) / 2.0).toInt())

            // Progression (n / total) et indication discrète « cliquer pour passer ».
            g.font = Font("SansSerif", Font.PLAIN, maxOf(11, (t * 0.18).toInt()))
            val n = "${ex.titre} · ${etapeAnim + 1}/${ex.etapes.size}"
            g.color = Color(255, 255, 255, 200)
            g.drawString(n, (o.x + 8 * t - t * 0.3 - g.fontMetrics.stringWidth(n)).toInt(),
                (o.y + t * 0.12 + hb + t * 0.28).toInt())
            val passer = tr("Cliquez pour passer", "Click to skip")
            g.drawString(passer, o.x + 8 * t - t / 4 - g.fontMetrics.stringWidth(passer), o.y + 8 * t - t / 6)
        }

        if (barre) dessinerBarre(g)
        if (surPleinEcran != null) dessinerBoutonPleinEcran(g)

        // Bandeau d'invitation rendu tout à la fin ; cliquable.
        if (etape == null && invite != null) dessinerInvite(g)

        // Composant focalisé : liseré bleu/magenta autour de la case curseur.
        if (isFocusOwner && etape == null) {
            val p = coin(curseur)
            g.color = if (contrasteFort) Color(255, 0, 200) else Color(30, 110, 255)
            g.stroke = BasicStroke(maxOf(2.5f, t / 22f))
            g.drawRoundRect(p.x + 3, p.y + 3, t - 6, t - 6, t / 8, t / 8)
        }
    }

    private fun cx(c: Int) = coin(c).x + taille() / 2.0
    private fun cy(c: Int) = coin(c).y + taille() / 2.0

    private fun dessinerImage(g: Graphics2D, img: BufferedImage,
                              x: Double, y: Double, w: Double, h: Double) {
        g.drawImage(img, AffineTransform(w / img.width, 0.0, 0.0, h / img.height, x, y), null)
    }

    private fun tempsOndes() = horlogeOndes?.invoke() ?: (System.nanoTime() / 1e9)

    /** Biseau d'une dalle : filet clair à gauche et en bas, sombre en haut et à droite. */
    private fun dessinerBiseau(g: Graphics2D, x: Int, y: Int, t: Int) {
        val w = maxOf(1f, t / 28f)
        g.stroke = BasicStroke(w)
        g.color = Color(255, 255, 255, 80)
        g.drawLine(x, y, x, y + t - 1)
        g.drawLine(x, y + t - 1, x + t - 1, y + t - 1)
        g.color = Color(0, 0, 0, 70)
        g.drawLine(x, y, x + t - 1, y)
        g.drawLine(x + t - 1, y, x + t - 1, y + t - 1)
        g.stroke = BasicStroke(1f)
    }

    private fun dessinerPiecesAnimees(g: Graphics2D, position: Position, dernierCoup: Coup?, selection: Int) {
        val t = taille(); val td = t.toDouble()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        val maintenant = maintenant()
        val an = animCoup
        // Without an animation everything is drawn as settled: glisse 1, ge 1.
        val ecoule = if (an != null) maintenant - an.debut / 1e9 else 9.0
        val glisse = if (an != null) (ecoule / an.glisse).coerceIn(0.0, 1.0) else 1.0
        // Glissé normal : départ vif, arrivée amortie. Cavalier : smoothstep.
        // Prise spectacle : départ lent qui accélère jusqu'à l'impact.
        val ge = when {
            an == null -> 1.0
            // Easing of the slide. At glisse 0.5: spectacle capture 0.22, knight 0.5, other moves
            // 0.875.
            an.prise != 0 && an.spectacle -> Math.pow(glisse, 2.2)
            an.cavalier -> glisse * glisse * (3 - 2 * glisse)
            else -> 1 - Math.pow(1 - glisse, 3.0)
        }
        val teinte = if (an?.duJoueur == false) Color(184, 214, 255) else Color(255, 204, 77)
        var courant = Point2D.Double()
        var dirx = 1.0; var diry = 0.0
        val vit = an?.vitesse ?: 1.0
        // Seconds since arrival, scaled by the animation speed. It is negative during the flight
        // and -1 without an animation.
        val apres = if (an != null) (ecoule - an.glisse) * vit else -1.0

        if (an != null && ecoule < an.duree) {
            val p0x = cx(an.de); val p0y = cy(an.de); val p1x = cx(an.vers); val p1y = cy(an.vers)
            // Point au sol du trajet pour une progression u (0..1).
            fun sol(u: Double) = Point2D.Double(p0x + (p1x - p0x) * u, p0y + (p1y - p0y) * u)
            courant = sol(ge)
            val l = maxOf(1.0, Math.hypot(p1x - p0x, p1y - p0y))
            dirx = (p1x - p0x) / l; diry = (p1y - p0y) / l

            // Traînée : un ruban suit la pièce et s'efface après l'arrivée.
            val efface = (apres / ((an.duree - an.glisse) * vit)).coerceIn(0.0, 1.0)
            val o = 1 - efface
            val ruban = Path2D.Double()
            for (i in 0..20) {
                val u = ge * (efface + (1 - efface) * i / 20.0)
                val q = sol(u)
                if (i == 0) ruban.moveTo(q.x, q.y - hauteur(td, an, u))
                else ruban.lineTo(q.x, q.y - hauteur(td, an, u))
            }
            val depart = sol(ge * efface)
            val bout = Point2D.Double(courant.x, courant.y - hauteur(td, an, ge))
            // The ribbon is drawn only when its ends are more than a pixel apart, so the gradient
            // always has two distinct points.
            if (depart.distance(bout) > 1) {
                g.paint = GradientPaint(depart, Rendu.avecAlpha(teinte, 0.0), bout, Rendu.avecAlpha(teinte, 0.6 * o))
                g.stroke = BasicStroke((td * 0.42).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(ruban)
                g.paint = GradientPaint(depart, Color(255, 255, 255, 0), bout, Rendu.avecAlpha(Color.WHITE, 0.85 * o))
                g.stroke = BasicStroke((td * 0.1).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(ruban)
            }
            if (apres >= 0) {
                val fs = floatArrayOf(0f, 1f)
                val colors = arrayOf(Rendu.avecAlpha(teinte, 0.55 * o), Rendu.avecAlpha(teinte, 0.0))
                g.paint = RadialGradientPaint(p1x.toFloat(), p1y.toFloat(), (td * 0.6).toFloat(), fs, colors)
                g.fill(Ellipse2D.Double(p1x - td * 0.6, p1y - td * 0.6, td * 1.2, td * 1.2))
                // An impact ring expands over 0.45 s after arrival while the glow fades.
                val u = Math.min(1.0, apres / 0.45)
                val r = td * (0.3 + 0.75 * u)
                g.color = Rendu.avecAlpha(teinte, 0.9 * (1 - u))
                g.stroke = BasicStroke((td * 0.07 * (1 - u) + 1).toFloat())
                g.draw(Ellipse2D.Double(p1x - r, p1y - r, 2 * r, 2 * r))
            }
        }

        // Deux anneaux rouges qui s'élargissent autour du roi mis en échec.
        if (an != null && an.echec >= 0 && apres >= 0.05 && apres < 0.65) {
            val u = (apres - 0.05) / 0.6
            val qx = cx(an.echec); val qy = cy(an.echec)
            for (k in 0..1) {
                val v = u - k * 0.25
                if (v <= 0) continue
                val r = td * (0.35 + 0.9 * v)
                g.color = Rendu.avecAlpha(Color(230, 26, 26), 0.8 * (1 - v))
                g.stroke = BasicStroke((td * 0.08 * (1 - v) + 1).toFloat())
                g.draw(Ellipse2D.Double(qx - r, qy - r, 2 * r, 2 * r))
            }
        }

        // Pièces immobiles : l'arrivée (et la tour du roque) est masquée pendant le vol,
        // l'arrivée aussi pendant le rebond.
        val enVol = an != null && glisse < 1.0
        // The bounce lasts 0.16 s after arrival and hides the arrival square just as the flight
        // does.
        val rebond = an != null && !enVol && apres < 0.16
        for (c in 0 until 64) {
            val v = position.cases[c]; if (v == 0) continue
            // position already holds the board after the move: the rook image below is read from
            // tour.second. So the arrival square and the rook's destination are hidden while the
            // flying copies are drawn.
            if (an != null && enVol && (c == an.vers || (an.tour?.second == c))) continue
            if (an != null && rebond && c == an.vers) continue
            val p = coin(c)
            var x = p.x.toDouble(); var y = p.y.toDouble()
            // Pieces near the flying piece are pushed sideways, away from its path. The push is
            // zero at the start and end of the flight (sin of the progress) and fades with
            // distance up to 1.15 squares. A knight pushes nothing.
            if (enVol && an != null && !an.cavalier) {
                // Repoussé latéralement quand la pièce en vol passe près ; le cavalier saute par-dessus.
                val dx = cx(c) - courant.x; val dy = cy(c) - courant.y
                val d = Math.hypot(dx, dy)
                val portee = td * 1.15
                if (d < portee) {
                    var nx = -diry; var ny = dirx
                    // The normal is flipped to point from the path toward the piece.
                    if (nx * dx + ny * dy < 0) { nx = -nx; ny = -ny }
                    val f = td * 0.24 * (1 - d / portee) * Math.sin(glisse * Math.PI)
                    x += nx * f; y += ny * f
                }
            }
            dessinerPiece(td, g, maintenant, t, v, x, y, peur(an, enVol, glisse, apres, maintenant, c, v), c)
        }

        if (an != null && (enVol || rebond)) {
            // La pièce prise reste sur sa case jusqu'à l'impact.
            if (enVol && an.prise != 0 && glisse < an.impact) {
                val q = coin(an.vers)
                dessinerPiece(td, g, maintenant, t, an.prise, q.x.toDouble(), q.y.toDouble(),
                    peur(an, enVol, glisse, apres, maintenant, an.vers, an.prise), an.vers)
            }
            // Roque : la tour glisse avec le roi.
            val tour = an.tour
            if (tour != null && enVol) {
                val tx = cx(tour.first) + (cx(tour.second) - cx(tour.first)) * ge
                val ty = cy(tour.first) + (cy(tour.second) - cy(tour.first)) * ge
                val timg = Rendu.image(position.cases[tour.second], t, contrasteFort)
                g.drawImage(timg, (tx - td / 2).toInt(), (ty - td / 2).toInt(), null)
            }
            val img = Rendu.image(an.piece, t, contrasteFort)
            if (enVol) {
                // Pièce soulevée et agrandie au sommet du vol, avec son ombre au sol.
                val h = hauteur(td, an, ge)
                val haut = Math.sin(glisse * Math.PI)
                // Grows at the top of the flight: +30 % for a knight, +20 % otherwise. Its shadow
                // shrinks more for a knight.
                val s = td * (1 + (if (an.cavalier) 0.3 else 0.2) * haut)
                val ombre = td * (0.68 - (if (an.cavalier) 0.2 else 0.05) * haut)
                g.color = Rendu.avecAlpha(Color.BLACK, 0.22 + 0.1 * haut)
                g.fill(Ellipse2D.Double(courant.x - ombre / 2, courant.y + td * 0.24, ombre, td * 0.18))
                dessinerImage(g, img, courant.x - s / 2, courant.y - s / 2 - h, s, s)
            } else {
                // Rebond à l'arrivée : la pièce s'écrase puis reprend sa forme.
                val u = Math.sin(apres / 0.16 * Math.PI)
                val q = coin(an.vers)
                val etir = 1 + 0.07 * u; val ecr = 1 - 0.10 * u
                val w = td * etir; val h = td * ecr
                dessinerImage(g, img, q.x + (td - w) / 2, q.y + td - h, w, h)
            }
        }

        // Prise spectacle : éclair, puis pièce prise brisée en 3×3 éclats.
        if (an != null && an.prise != 0 && an.spectacle) {
            // Seconds since impact, with impact at glisse × impact into the flight. The shards
            // live 0.8 s, the flash the first 0.18 s.
            val vol = (ecoule - an.glisse * an.impact) * an.vitesse; val durée = 0.8
            if (vol >= 0 && vol < durée) {
                val q = coin(an.vers); val n = 3; val cote = td / n
                val u = vol / durée
                val img = Rendu.image(an.prise, t, contrasteFort)
                if (vol < 0.18) { val f = 1 - vol / 0.18; val r = td * (0.4 + 0.5 * (1 - f))
                    val vx = q.x + td / 2; val vy = q.y + td / 2
                    val fs = floatArrayOf(0f, 0.5f, 1f)
                    val colors = arrayOf(
                        Rendu.avecAlpha(Color.WHITE, 0.9 * f),
                        Rendu.avecAlpha(Color(0xFF, 0x8C, 0x33), 0.6 * f),
                        Color(0xFF, 0x8C, 0x33, 0))
                    g.paint = RadialGradientPaint(vx.toFloat(), vy.toFloat(), r.toFloat(), fs, colors)
                    g.fill(Ellipse2D.Double(vx - r, vy - r, 2 * r, 2 * r)) }
                for (i in 0 until n) for (j in 0 until n) {
                    // Deterministic per fragment and square: values 0, 1/17 … 16/17, so the shards
                    // follow the same paths on every frame.
                    val graine = (i * 7 + j * 13 + an.vers * 3) % 17 / 17.0
                    val ox = (i + 0.5) / n - 0.5; val oy = (j + 0.5) / n - 0.5
                    val v = td * (2.2 + 2.6 * graine)
                    val ang = Math.atan2(oy + (graine - 0.5) * 0.6, ox + (0.5 - graine) * 0.6)
                    val dx = Math.cos(ang) * v * vol
                    // Outward throw plus a parabola: an initial upward kick, then a downward pull
                    // growing with vol².
                    val dy = Math.sin(ang) * v * vol - td * 1.2 * vol + td * 4.5 * vol * vol
                    val g2 = g.create() as Graphics2D
                    g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        Math.max(0.0, 1 - Math.pow(u, 1.6)).toFloat())
                    val mx = q.x + (i + 0.5) * cote; val my = q.y + (j + 0.5) * cote
                    g2.translate(mx + dx, my + dy); g2.rotate((graine - 0.5) * 22 * vol)
                    g2.scale(1 - 0.3 * u, 1 - 0.3 * u)
                    g2.clip(RoundRectangle2D.Double(-cote / 2, -cote / 2, cote, cote, cote * 0.4, cote * 0.4))
                    // The whole image is drawn offset under the clip, so each shard shows its own
                    // third of the piece.
                    g2.drawImage(img, (q.x - mx).toInt(), (q.y - my).toInt(), null)
                    g2.dispose()
                }
            }
        }

        // Prise : couronne d'étincelles autour de la case d'arrivée.
        if (an != null && an.prise != 0 && apres > -0.05 && apres < 0.4) {
            val u = (apres + 0.05) / 0.45
            val cible = cx(an.vers); val cibleY = cy(an.vers)
            for (i in 0..11) {
                val a = i * Math.PI / 6 + 0.3; val d = td * (0.25 + 0.65 * u); val s = td * 0.07 * (1 - u)
                g.color = Rendu.avecAlpha(if (i % 2 == 0) teinte else Color.WHITE, 1 - u)
                g.fill(Ellipse2D.Double(cible + Math.cos(a) * d - s, cibleY + Math.sin(a) * d - td * 0.2 * u - s, 2 * s, 2 * s))
            }
        }

        // Hors vol : halos d'attaque et de défense.
        if (!enVol) dessinerAttaques(g, position, selection, maintenant)
    }

    /**
     * Arc height peaks mid-path: 0.7 of a square for a knight, 0.18 for other pieces.
     */
    private fun hauteur(td: Double, an: AnimCoup?, u: Double) =
        Math.sin(u * Math.PI) * td * (if (an?.cavalier == true) 0.7 else 0.18)

    /**
     * Niveau de peur d'une pièce en 0..1 : la cible d'une prise spectacle, le roi mis en échec et
     * les pièces menacées pendant le tremblement (selon la valeur de la pièce).
     */
    private fun peur(an: AnimCoup?, enVol: Boolean, ga: Double, apres: Double,
                     maintenant: Double, c: Int, v: Int) = when {
        // The target of a spectacle capture starts at 0.25 fear and reaches 1 as the slide
        // advances.
        an != null && an.prise != 0 && an.spectacle && c == an.vers && enVol ->
            minOf(1.0, 0.25 + ga)
        // The king put in check starts at full fear and calms down over 0.8 s after arrival.
        an != null && an.echec == c && apres >= 0 && apres < 0.8 -> 1 - apres / 0.8
        trembleDebut != 0L && c in menacees -> {
            // The shake lasts 1.3 s at speed 1, inside the 1.5 s after which animationsVisibles
            // clears trembleDebut.
            val u = (maintenant - trembleDebut / 1e9) * vitesseAnim / 1.3
            // Fear weight indexed by the piece's absolute code, capped at index 6. Index 0 is
            // never used, because empty squares are skipped.
            if (u <= 0 || u >= 1) 0.0 else Math.sin(u * Math.PI) *
                doubleArrayOf(0.0, 0.55, 0.75, 0.75, 0.9, 1.0, 1.0)[minOf(6, Math.abs(v))]
        }
        else -> 0.0
    }

    /**
     * Dessine une pièce ; avec une peur k > 0, elle tremble, rétrécit, se teinte de rouge et
     * reçoit un halo rouge pulsant.
     */
    private fun dessinerPiece(td: Double, g: Graphics2D, maintenant: Double, t: Int, v: Int, x: Double,
                              y: Double, k: Double, c: Int) {
        val img = Rendu.image(v, t, contrasteFort)
        // Negligible fear: the plain image, without halo or deformation.
        if (k <= 0.01) { g.drawImage(img, x.toInt(), y.toInt(), null); return }
        // A per-square phase, so threatened pieces do not shake in unison.
        val ph = c * 1.7
        val dx = Math.sin(maintenant * 55 + ph) * k * td * 0.035
        val dy = Math.cos(maintenant * 47 + ph) * k * td * 0.015
        // At k = 1 the piece shrinks to between 90 % and 95 %, pulsing.
        val echelle = 1 - k * (0.05 + 0.05 * (0.5 + 0.5 * Math.sin(maintenant * 16 + ph)))
        val w = td * echelle; val h = td * echelle
        val halo = td * (0.55 + 0.08 * Math.sin(maintenant * 9 + ph))
        val hx = x + td / 2; val hy = y + td / 2
        val fs = floatArrayOf(0f, 0.5f, 1f)
        val colors = arrayOf(
            Rendu.avecAlpha(Color(0xFF, 0x1F, 0x59), 0.55 * k),
            Rendu.avecAlpha(Color(0xFF, 0x4D, 0x80), 0.18 * k),
            Color(0xFF, 0x4D, 0x80, 0))
        g.paint = RadialGradientPaint(hx.toFloat(), hy.toFloat(), halo.toFloat(), fs, colors)
        g.fill(Ellipse2D.Double(hx - halo, hy - halo, 2 * halo, 2 * halo))
        dessinerImage(g, Rendu.teintee(img, Color(0xFF, 0x1A, 0x4D), 0.42 * k),
            x + td / 2 - w / 2 + dx, y + td - h + dy, w, h)
    }

    /**
     * Halo fluo coloré autour d'une pièce, en deux couches, qui pulse en onde sur le damier ;
     * `fin` l'atténue. La pièce est redessinée par-dessus.
     */
    private fun haloFluo(g: Graphics2D, position: Position, x: Int, couleur: Color,
                         maintenant: Double, fin: Boolean = false) {
        val v = position.cases[x]
        if (v == 0) return
        val t = taille()
        val p = coin(x)
        // The phase shifts with file + rank, so the pulse travels diagonally across the board.
        val onde = 0.5 + 0.5 * Math.sin(maintenant * 3.2 - (x % 8 + x / 8) * 0.55)   // 0..1
        for ((flou, opacite) in listOf(0.1 to 0.45, 0.04 to 0.55)) {
            val h = Rendu.halo(v, t, contrasteFort, couleur, flou)
            val g2 = g.create() as Graphics2D
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                ((if (fin) 0.75 else 1.0) * opacite * (0.45 + 0.55 * onde)).toFloat().coerceIn(0f, 1f))
            val k = 1.06 + 0.04 * onde
            val w = h.width * k
            dessinerImage(g2, h, p.x + t / 2.0 - w / 2, p.y + t / 2.0 - w / 2, w, w)
            g2.dispose()
        }
        // The piece is redrawn on top, so the halos only show around it.
        g.drawImage(Rendu.image(v, t, contrasteFort), p.x, p.y, null)
    }

    /**
     * Carte des forces éventuelle, puis halos sur les attaquants (rouge) et défenseurs (vert) de
     * la pièce survolée ou sélectionnée, avec deux pastilles de compteur.
     */
    private fun dessinerAttaques(g: Graphics2D, position: Position, selection: Int, maintenant: Double) {
        val t = taille(); val td = t.toDouble()
        // Carte des forces, gardée en cache tant que la position ne change pas.
        if (carteForces) {
            // The cache is reused only for the very same Position instance (===). An equal but
            // distinct Position is recomputed, and the cached map is only as current as that
            // instance.
            val carte = (carteCache?.takeIf { it.first === position }?.second
                ?: Aides.carteForces(position).also { carteCache = position to it })
            // The map values 1..3 pick green, orange, red; 0 draws nothing.
            val cols = arrayOf(Color.BLACK, Color(0x1A, 0xFF, 0x73), Color(0xFF, 0x9E, 0x0D), Color(0xFF, 0x1F, 0x52))
            for (c in 0 until 64) if (carte[c] > 0) haloFluo(g, position, c, cols[carte[c]], maintenant, fin = true)
        }
        if (!infoPiece) return
        // The hovered piece wins over the selected one.
        val c = when {
            survol >= 0 && position.cases[survol] != 0 -> survol
            selection >= 0 && position.cases[selection] != 0 -> selection
            else -> return
        }
        val att = Aides.attaquants(position, c)
        val def = Aides.defenseurs(position, c)
        val rouge = Color(0xFF, 0x1F, 0x52); val vert = Color(0x1A, 0xFF, 0x73)
        // Defenders first, attackers second, so an attacker's red halo ends up on top.
        for (d in def) haloFluo(g, position, d, vert, maintenant)
        for (a in att) haloFluo(g, position, a, rouge, maintenant)
        // Pastilles compteur : attaquants au-dessus de la case, défenseurs en dessous.
        val p0 = coin(c)
        pastille(td, p0, g, true, att.size, rouge, true)
        pastille(td, p0, g, false, def.size, Color(20, 170, 80), false)
    }

    // Pastille info-pièce collée à la case, hors de la case : icône (éclair pour l'attaque,
    // écusson pour la défense) et compteur, maintenue dans le composant.
    private fun pastille(t: Double, p0: Point, g: Graphics2D, attaque: Boolean, n: Int,
                         couleur: Color, enHaut: Boolean) {
        val w = t * 0.36; val h = t * 0.19
        var y = if (enHaut) p0.y - h - t * 0.02 else p0.y + t + t * 0.02
        // Clamped to the component, so a badge for a square on the top or bottom rank stays
        // visible.
        y = y.coerceIn(0.0, height - h)                                   // toujours visible
        val r = RoundRectangle2D.Double(p0.x + t * 0.56, y, w, h, h, h)
        g.color = couleur; g.fill(r)
        g.color = Color(255, 255, 255, 230); g.stroke = BasicStroke(1.2f); g.draw(r)
        val s = h * 0.62
        val ix = r.x + w * 0.14; val iy = r.y + h / 2 - s / 2
        val icone = Path2D.Double()
        if (attaque) {
            // Éclair « attaque ».
            icone.moveTo(ix + s * 0.6, iy)
            icone.lineTo(ix + s * 0.15, iy + s * 0.58)
            icone.lineTo(ix + s * 0.48, iy + s * 0.58)
            icone.lineTo(ix + s * 0.35, iy + s)
            icone.lineTo(ix + s * 0.85, iy + s * 0.38)
            icone.lineTo(ix + s * 0.52, iy + s * 0.38)
            icone.closePath()
        } else {
            // Écusson « défense ».
            icone.moveTo(ix + s * 0.50, iy)
            icone.lineTo(ix + s * 0.90, iy + s * 0.15)
            icone.lineTo(ix + s * 0.85, iy + s * 0.55)
            icone.quadTo(ix + s * 0.75, iy + s * 0.85, ix + s * 0.50, iy + s)
            icone.quadTo(ix + s * 0.25, iy + s * 0.85, ix + s * 0.15, iy + s * 0.55)
            icone.lineTo(ix + s * 0.10, iy + s * 0.15)
            icone.closePath()
        }
        g.color = Color.WHITE; g.fill(icone)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(9, (h * 0.72).toInt()))
        val txt = n.toString(); val fm = g.fontMetrics
        g.drawString(txt, (r.x + w * 0.68 - fm.stringWidth(txt) / 2.0).toFloat(), (r.y + h / 2 + (fm.ascent - fm.descent) / 2.0).toFloat())
    }

    private fun dessinerBarre(g: Graphics2D) {
        val lb = largeurBarre(); val t = taille(); val m = marge(); val o = origine()
        val x = o.x - m - ecartBarre() - lb; val y = o.y - m
        val h = 8 * t + 2 * m; val s = scoreBlancs
        // Logistic white share. Scores 0 and +350 give 50 % and 73 %. Clamped to 3..97 % so both
        // colours always show; 50 % while the score is pending.
        val part = if (s == null) 0.5 else (1 / (1 + Math.exp(-s / 350.0))).coerceIn(0.03, 0.97)
        // La part des blancs se remplit du côté où ils sont affichés.
        val blancEnHaut = retourne
        val etiquette = when {
            s == null -> "…"
            etiquetteScore != null -> etiquetteScore!!
            // |score| ≥ 90000 is shown as "mat".
            Math.abs(s) >= 90000 -> "mat"
            else -> "${if (s > 0) "+" else ""}${String.format(Locale.FRANCE, "%.1f", s / 100.0)}"
        }
        val clair = Color(0xF2, 0xF2, 0xF2); val fonce = Color(0x29, 0x29, 0x29)
        val forme = RoundRectangle2D.Double(x.toDouble(), y.toDouble(), lb.toDouble(), h.toDouble(), 8.0, 8.0)
        val clip = g.clip; g.clip(forme)
        g.color = fonce; g.fill(forme)
        val hb = (h * part).toInt()
        g.color = clair
        if (blancEnHaut) g.fillRect(x, y, lb, hb) else g.fillRect(x, y + h - hb, lb, hb)
        // The label sits at the leading side's end. For example, with the board not flipped and s
        // > 0, it goes at the bottom, on the white part.
        val enHaut = (s ?: 0) >= 0 == blancEnHaut      // étiquette du côté du camp qui mène
        g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(9, (lb * 0.36).toInt()))
        var fm = g.fontMetrics
        // Shrinks one point at a time, down to 7 pt, to fit the bar.
        while (fm.stringWidth(etiquette) > lb - 2 && g.font.size > 7) { g.font = g.font.deriveFont(g.font.size2D - 1f); fm = g.fontMetrics }
        // Dark text when the label sits on the light part, light text on the dark part.
        g.color = if ((s ?: 0) >= 0) fonce else clair
        val tx = x + (lb - fm.stringWidth(etiquette)) / 2
        g.drawString(etiquette, tx, if (enHaut) y + 6 + fm.ascent else y + h - 6 - fm.descent)
        g.clip = clip
        g.color = Color(0x78, 0x64, 0x50); g.stroke = BasicStroke(1f); g.draw(forme)
    }

    /** Zones du bandeau d'invitation, en pixels : bandeau, croix de fermeture, bouton de reprise. */
    class ZonesInvite(
        val bandeau: Rectangle,
        val croix: Rectangle,
        val reprendre: Rectangle?) {
        /**
         * These operators allow val (r, croix, reprendre) = rectsInvite().
         */
        operator fun component1() = bandeau
        operator fun component2() = croix
        operator fun component3() = reprendre
    }

    fun rectsInvite(): ZonesInvite {
        val t = taille(); val o = origine(); val m = marge(); val cote = 8 * t + 2 * m
        // At least 44 px high; 88 % of the frame's width, inset 6 % from its left and bottom
        // edges.
        val hb = maxOf(44, (t * 0.6).toInt()); val largeur = (cote * 0.88).toInt()
        val r = Rectangle(o.x - m + (cote * 0.06).toInt(),
            o.y - m + cote - (cote * 0.06).toInt() - hb, largeur, hb)
        // The close zone is square, at least 40 px wide, at the banner's right end.
        val croix = Rectangle(r.x + r.width - maxOf(40, hb), r.y, maxOf(40, hb), hb)
        val reprendre = if (surReprendre == null) null else {
            // This font must match the one dessinerInvite uses for the button (same formula, with
            // r.height == hb). Otherwise the clickable zone and the drawn button differ in width.
            val fm = getFontMetrics(Font(Font.SANS_SERIF, Font.BOLD, maxOf(12, (hb * 0.34).toInt())))
            val l = fm.stringWidth(texteReprendre()) + 24
            Rectangle(croix.x - l - 4, r.y + hb / 6, l, hb - hb / 3)
        }
        return ZonesInvite(r, croix, reprendre)
    }

    private fun texteReprendre() = tr("↶ Reprendre mon coup", "↶ Take back my move")

    private fun dessinerInvite(g: Graphics2D) {
        val txt = invite ?: return
        val (r, croix, reprendre) = rectsInvite()
        // Pulse from 0 to 1, a period of about 2.1 s.
        val a = 0.5 + 0.5 * Math.sin(maintenant() * 3)

        // Ombre portée, puis fond vert qui pulse.
        g.color = Color(0, 0, 0, 80)
        g.fillRoundRect(r.x + 2, r.y + 5, r.width, r.height, 20, 20)
        g.color = Color((14 + 20 * a).toInt(), (100 + 60 * a).toInt(), (45 + 25 * a).toInt())
        g.fillRoundRect(r.x, r.y, r.width, r.height, 20, 20)
        // Cadre ambré lumineux.
        g.color = Rendu.avecAlpha(Color(255, 217, 77), 0.5 + 0.5 * a)
        g.stroke = BasicStroke(3f)
        g.drawRoundRect(r.x, r.y, r.width, r.height, 20, 20)

        // Texte blanc gras centré entre le bord gauche et le bouton (taille réduite si trop long).
        val droite = (reprendre?.x ?: croix.x) - 8
        val gauche = r.x + 12
        var taillePolice = maxOf(13, (r.height * 0.42).toInt())
        g.font = Font(Font.SANS_SERIF, Font.BOLD, taillePolice)
        while (g.fontMetrics.stringWidth(txt) > droite - gauche && taillePolice > 9) {
            taillePolice--; g.font = Font(Font.SANS_SERIF, Font.BOLD, taillePolice)
        }
        // En dernier recours, texte tronqué avec une ellipse.
        var aff = txt
        // Each round drops two characters and adds "…", so the text gets one character shorter per
        // round. It stops at 3 characters.
        while (aff.length > 3 && g.fontMetrics.stringWidth(aff) > droite - gauche)
            aff = aff.dropLast(2) + "…"
        val fm = g.fontMetrics
        // Centred when it fits; otherwise it starts at the left edge and the clip below cuts it.
        val tx = gauche + maxOf(0, (droite - gauche - fm.stringWidth(aff)) / 2)
        val ty = r.y + (r.height + fm.ascent - fm.descent) / 2
        val clip = g.clip
        // Clipped so the text never runs over the take-back button or the cross.
        g.clipRect(gauche, r.y, droite - gauche, r.height)
        g.color = Color(0, 0, 0, 90)
        g.drawString(aff, tx, ty + 1)
        g.color = Color.white
        g.drawString(aff, tx, ty)
        g.clip = clip

        reprendre?.let {
            g.color = Color(255, 255, 255, 235)
            g.fillRoundRect(it.x, it.y, it.width, it.height, it.height, it.height)
            g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(12, (r.height * 0.34).toInt()))
            g.color = Color(20, 90, 45)
            g.drawString(texteReprendre(), it.x + 12,
                it.y + (it.height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
        }

        // Pastille blanche + croix verte à droite du texte.
        val d = (croix.height * 0.55).toInt(); val ccx = croix.x + croix.width / 2; val ccy = croix.y + croix.height / 2
        g.color = Color(255, 255, 255, 235); g.fillOval(ccx - d / 2, ccy - d / 2, d, d)
        g.color = Color(20, 90, 45)
        g.stroke = BasicStroke(maxOf(2f, d / 9f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val e = d / 4
        g.drawLine(ccx - e, ccy - e, ccx + e, ccy + e)
        g.drawLine(ccx - e, ccy + e, ccx + e, ccy - e)
    }

    /** Case carrée dans la marge, en haut à droite de l'échiquier. */
    private fun coinPleinEcran(): Rectangle {
        val t = taille(); val o = origine(); val m = marge()
        // An m × m square in the top margin, just right of the grid.
        return Rectangle(o.x + 8 * t, o.y - m, m, m)
    }

    /** Deux flèches sortantes, ou rentrantes en plein écran. */
    private fun dessinerBoutonPleinEcran(g: Graphics2D) {
        val r = coinPleinEcran()
        val k = r.width * 0.22
        val x0 = r.x + k; val y0 = r.y + k; val x1 = r.x + r.width - k; val y1 = r.y + r.height - k
        // Brighter while the pointer is over the button; mouseMoved repaints this corner on every
        // move.
        g.color = Color(255, 255, 255, if (survolCoin) 235 else 150)
        g.stroke = BasicStroke(maxOf(1.6f, r.width / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val p = r.width * 0.2
        val cx = (x0 + x1) / 2; val cy = (y0 + y1) / 2
        if (!enPleinEcran) {
            fleche(g, p, cx + 1, cy - 1, x1, y0)
            fleche(g, p, cx - 1, cy + 1, x0, y1)
        } else {
            fleche(g, p, x1, y0, cx + 2, cy - 2)
            fleche(g, p, x0, y1, cx - 2, cy + 2)
        }
    }

    /** Vrai quand la souris est sur le bouton de plein écran. */
    private val survolCoin get() = mousePosition?.let { coinPleinEcran().contains(it) } == true

    private fun fleche(g: Graphics2D, p: Double, ax: Double, ay: Double, bx: Double, by: Double) {
        g.draw(Line2D.Double(ax, ay, bx, by))
        // The two head strokes point back toward the start, along the axes.
        val sx = Math.signum(ax - bx); val sy = Math.signum(ay - by)
        g.draw(Line2D.Double(bx, by, bx + sx * p, by))
        g.draw(Line2D.Double(bx, by, bx, by + sy * p))
    }

    /** Style de plateau (palette de cases + cadre). Le mode « contraste fort » le remplace. */
    class StylePlateau(
        val nom: String,
        val fond: Color, val cadreHaut: Color, val cadreBas: Color,
        val clair: Color, val fonce: Color,
        val marbre: Boolean = false,
        val veinesBois: Boolean = false,
        // Damier uni, sans le dégradé diagonal de chaque case.
        val uni: Boolean = false,
        // Cases peintes d'une dalle de marbre générée ; chaque case en prend sa propre portion.
        val dalleClaire: Marbres.Sorte? = null,
        val dalleFonce: Marbres.Sorte? = null)

    /**
     * STYLES[0] is the default of style.
     */
    companion object {
        /** Styles proposés ; le premier est celui par défaut. */
        val STYLES = listOf(
            StylePlateau("Bois", Color(38, 36, 33), Color(110, 72, 42), Color(70, 44, 24),
                Color(238, 218, 182), Color(176, 128, 88)),
            StylePlateau("Bois foncé", Color(24, 20, 18), Color(70, 44, 28), Color(40, 24, 14),
                Color(205, 170, 125), Color(120, 78, 48)),
            // Marbres : cases peintes d'une dalle par ton.
            StylePlateau("Marbre", Color(30, 32, 36), Color(96, 100, 110), Color(58, 62, 72),
                Color(236, 236, 240), Color(60, 64, 74),
                dalleClaire = Marbres.Sorte.CARRARE, dalleFonce = Marbres.Sorte.ANTHRACITE),
            StylePlateau("Marbre brun et or", Color(26, 18, 12), Color(70, 44, 22), Color(36, 22, 10),
                Color(238, 232, 218), Color(70, 34, 18),
                dalleClaire = Marbres.Sorte.BRECHE, dalleFonce = Marbres.Sorte.BRUN_OR),
            StylePlateau("Marbre rose et crème", Color(34, 26, 26), Color(110, 80, 74), Color(66, 46, 42),
                Color(236, 230, 218), Color(212, 168, 164),
                dalleClaire = Marbres.Sorte.CREME_OCRE, dalleFonce = Marbres.Sorte.ROSE),
            StylePlateau("Vert tournoi", Color(34, 40, 34), Color(60, 80, 52), Color(36, 50, 32),
                Color(238, 238, 210), Color(118, 150, 86)),
            StylePlateau("Bleu", Color(28, 32, 40), Color(60, 78, 100), Color(36, 48, 66),
                Color(222, 227, 230), Color(140, 162, 173)),
            // Bois veinés : veines générées par case.
            StylePlateau("Bois veiné", Color(34, 28, 22), Color(120, 78, 44), Color(72, 44, 24),
                Color(232, 200, 150), Color(158, 104, 62), veinesBois = true),
            StylePlateau("Noyer et érable", Color(30, 24, 20), Color(80, 50, 30), Color(46, 28, 16),
                Color(240, 216, 170), Color(112, 70, 42), veinesBois = true),
            StylePlateau("Ardoise", Color(22, 24, 28), Color(50, 54, 60), Color(30, 32, 38),
                Color(176, 184, 192), Color(84, 92, 104)),
            StylePlateau("Marbre noir et blanc", Color(16, 16, 18), Color(40, 40, 44), Color(20, 20, 24),
                Color(230, 230, 232), Color(60, 62, 70),
                dalleClaire = Marbres.Sorte.CARRARE, dalleFonce = Marbres.Sorte.ANTHRACITE),
            // Styles unis.
            StylePlateau("Papier journal", Color(60, 60, 60), Color(120, 120, 120), Color(90, 90, 90),
                Color(250, 250, 245), Color(150, 150, 150), uni = true),
            StylePlateau("Sable et corail", Color(42, 30, 28), Color(150, 90, 70), Color(100, 56, 44),
                Color(248, 232, 200), Color(214, 140, 110), uni = true),
            // Néon : fond presque noir, palette sombre.
            StylePlateau("Néon", Color(8, 8, 20), Color(30, 20, 70), Color(12, 8, 36),
                Color(60, 70, 130), Color(24, 24, 70), uni = true),
            StylePlateau("Néon rose", Color(14, 4, 26), Color(120, 20, 110), Color(50, 8, 60),
                Color(120, 60, 130), Color(40, 12, 60), uni = true),
            StylePlateau("Néon vert", Color(4, 14, 8), Color(30, 120, 40), Color(8, 50, 16),
                Color(60, 120, 64), Color(12, 40, 20), uni = true)
        )
    }
}
