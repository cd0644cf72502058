package com.zalsavex.echecs.bureau.tele

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.tr

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.event.HierarchyEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.QuadCurve2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlin.random.Random

/**
 * Le panneau téléviseur du personnage : il assemble l'antenne, l'écran, le portrait,
 * le bandeau déroulant et les reportages, dans la caisse du modèle choisi ([OptionsTele.modele]).
 */
class Tele(
    val options: OptionsTele = OptionsTele(),
    private val hasard: Random = Random.Default,
) : JPanel() {

    private val ecran = Ecran()
    private val antenne = Antenne(hasard)
    private val bandeau = Bandeau(hasard)
    private val reportages = Reportages(hasard)
    private val son = SonParasites()
    private var portrait = Portrait("professeur")
    private var suivant: String? = null          // personnage à montrer une fois l'image éteinte
    private val geste by lazy { Gestes.lunettes() }   // le geste des lunettes du professeur
    private var gesteDebut = -1L                 // début du geste en cours (-1 : aucun)
    private var prochainGeste = 30_000L          // prochain geste, au repos

    private val debut = System.nanoTime()
    // Décalage (ms) ajouté à l'horloge relative de la télé.
    var decalage: Long = 0
    /**
     * This is milliseconds since construction plus decalage. It is based on nanoTime, so it does
     * not move when the wall clock is changed.
     */
    val maintenant: Long get() = (System.nanoTime() - debut) / 1_000_000 + decalage

    private var niveau = 0.0                     // niveau de parasites à l'écran (lisse)
    private var testFin = 0L                     // « essai parasites » : 1.6 s de parasites forcés
    private var glitchFin = 0L
    private var prochainGlitch = Long.MAX_VALUE
    private var dernierTick = 0L
    private val minuteur: CadenceEcran = CadenceEcran { tick() }
    var momentGrave = false
    private var surEcran = true
    private var enDirect: Flash? = null
    // Niveau réel de la voix fourni par le runtime (≥ 0) : le portrait le suit ; null ou négatif = pas de voix.
    var voixReelle: (() -> Double)? = null
    private var suitLaVoix = false
    /** Tension de l'image, relayée au portrait à chaque tick. */
    var tension = 0.0
    /** Effets du visage, relayés au portrait à chaque tick. */
    var effetsVisage: Boolean = false
    // Gel de l'animation : tant qu'il dure, le minuteur ne repart pas. @Volatile : écrit par [geler].
    @Volatile private var gele = false

    init {
        isOpaque = false
        antenne.freq = options.parasites
        bandeau.freq = freqBandeau()
        reportages.freq = options.reportages
        // The sound option is read when each cry happens, so changing it takes effect without
        // rebuilding the callback.
        antenne.surCri = { if (options.sonParasites) son.piou() }   // un cri de l'antenne → le piou sonore
        // ancrage à 0 (temps relatif)
        antenne.initier(0L)
        bandeau.initier(0L)
        reportages.initier(0L)
        prochainGlitch = delaiGlitch(0L)
        addHierarchyListener { e ->
            if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                // le minuteur ne tourne que si la télé est affichée et non gelée
                if (isShowing && !gele) minuteur.start() else minuteur.stop()
            }
        }
        isFocusable = false
        getAccessibleContext().accessibleName = tr("Télé du personnage", "Character's TV")
        // The face effects are on from the start, although the field defaults to false.
        effetsVisage = true
    }

    // Taille préférée : hauteur ≈ 50 % de la fenêtre, bornée à 320-540 px ; largeur = hauteur / 1.18.
    override fun getPreferredSize(): Dimension {
        // Before the panel is in a window, a 900 px window is assumed. For example, a 900 px
        // window gives a height of 450 and a width of 381.
        val hFen = SwingUtilities.getWindowAncestor(this)?.height ?: 900
        val h = (hFen * 0.50).toInt().coerceIn(320, 540)
        return Dimension((h / 1.18).toInt(), h)
    }

    override fun getMinimumSize() = Dimension(180, 212)

    // --- commandes ---
    /** Change de personnage.
     *  - [immediat] = false (défaut) : éteint d'abord l'écran, le nouveau visage s'allume ensuite au [tick].
     *  - [immediat] = true : remplace le visage tout de suite, sans éteindre l'écran. */
    fun personnage(id: String, immediat: Boolean = false) {
        // This only returns early when there is no pending switch. If a switch is pending, asking
        // again for the face on screen still runs, and the screen goes off and comes back with
        // that same face.
        if (id == portrait.fiche.id && suivant == null) return
        if (immediat) { portrait = Portrait(id); suitLaVoix = false; return }
        suivant = id
        ecran.allumer(false)        // image d'abord : le nouveau visage vient ensuite
    }
    /** L'identifiant du personnage actuellement affiché. */
    val personnageId: String get() = portrait.fiche.id
    fun humeur(nom: String) = portrait.definirHumeur(nom)
    fun parler(ms: Long) = portrait.parler(maintenant, ms)
    /**
     * The duration is 400 ms plus 62 ms per character. A 100-character text gives 6 600 ms, and
     * from 317 characters on the 20 s cap applies.
     */
    fun parlerTexte(texte: String) = parler(minOf(20_000L, 400L + texte.length * 62))  // durée selon la longueur, au plus 20 s
    fun taire() = portrait.cesser()
    fun cligner() = portrait.cligner(maintenant)
    /** « Essai » des parasites : couvre l'image de parasites ~1.6 s,
     *  indépendamment de la fréquence réglée. */
    fun essaiParasites() { testFin = maintenant + 1_600 }
    /** Fait venir l'oiseau sur l'antenne maintenant. */
    fun oiseauMaintenant() = antenne.venir(maintenant)
    /** Lance un flash sur le bandeau maintenant. */
    fun flashMaintenant() = bandeau.lancer(maintenant)
    /** Lance un reportage maintenant. */
    fun reportageMaintenant() = reportages.lancer(maintenant)
    /** Pousse un flash « EN DIRECT » portant [texte] dans le bandeau. */
    fun flashDirect(texte: String) {
        bandeau.lancer(maintenant, Flash(tr("EN DIRECT", "LIVE"), Color(0xC0, 0x39, 0x2B), texte))
    }
    /** Le portrait est-il en train de parler ? */
    val parle: Boolean get() = portrait.parle

    /** Applique les options courantes à l'antenne, au bandeau, aux reportages et au son. */
    fun appliquerOptions() {
        antenne.freq = options.parasites
        bandeau.freq = freqBandeau()
        reportages.freq = options.reportages
        effetsVisage = options.effetsVisage
        // A report or antenna visit already under way is only stopped when the setting hides it.
        // Otherwise it is rescheduled only when it is idle, so a running one is not restarted.
        if (options.reportages == FreqReportage.MASQUE) reportages.couper()
        else if (!reportages.actif) reportages.reprogrammer(maintenant)
        if (options.parasites == FreqParasites.JAMAIS) antenne.chasser(maintenant)
        else if (!antenne.actif) antenne.reprogrammer(maintenant)
        prochainGlitch = delaiGlitch(maintenant)
        // The banner, unlike the reports and the antenna, is rescheduled every time the options
        // are applied.
        if (freqBandeau() == FreqBandeau.MASQUE) bandeau.couper() else bandeau.reprogrammer(maintenant)
        if (options.sonParasites) {
            son.actif = true
            son.demarrer()
            // Turning the sound on also starts a 1.6 s interference test, so the sound can be
            // heard straight away.
            testFin = maintenant + 1_600
        } else {
            son.actif = false
        }
        isVisible = options.visible
        revalidate()
        repaint()
    }

    // La fréquence du bandeau ; au passage, son tirage aléatoire suit la langue (hors anglais).
    private fun freqBandeau(): FreqBandeau = options.bandeau.also {
        // This setting is a side effect of every call to freqBandeau, including the one made at
        // each paint, so a change of language reaches the banner by the next frame.
        bandeau.aleatoire = Langue.actuelle != Langue.EN
    }

    // Instant du prochain glitch : jamais si les parasites sont coupés.
    private fun delaiGlitch(t: Long): Long {
        val f = options.parasites
        return if (f == FreqParasites.JAMAIS) Long.MAX_VALUE
        else t + ((f.min + hasard.nextDouble() * (f.max - f.min)) * 2.0).toLong()
    }

    /** Le niveau cible des parasites à l'instant [t]. */
    private fun cibleNiveau(t: Long): Double {
        var n = antenne.niveauVisite(t)
        if (options.parasites != FreqParasites.JAMAIS && t > prochainGlitch) {
            // A glitch lasts 300–999 ms, because nextLong(700) returns 0 to 699.
            glitchFin = t + 300 + hasard.nextLong(700)
            prochainGlitch = delaiGlitch(t)
        }
        if (t < glitchFin) n = maxOf(n, 0.35 + hasard.nextDouble() * 0.25)
        // The JAMAIS setting zeroes the antenna visits and glitches here, but the test floor below
        // still applies, so essaiParasites works even with interference turned off.
        if (options.parasites == FreqParasites.JAMAIS) n = 0.0
        // The order of these steps matters: glitches and antenna visits are scaled down by
        // FORCE_PARASITES (a glitch of 0.35–0.60 becomes 0.035–0.06), but the test floor of 0.3 is
        // applied afterwards, so a test burst stays far stronger than any glitch.
        n *= FORCE_PARASITES
        if (t < testFin) n = maxOf(n, 0.3)
        // sous la voix, les parasites restent discrets
        if (portrait.parle) n = minOf(n, 0.22)
        return n
    }

    internal fun tickTest() {
        tick()
    }

    private fun tick() {
        val t = maintenant
        // On the first tick after start or after unfreezing, dt is 0, so the screen does not jump
        // by the whole time that passed without ticks.
        if (dernierTick == 0L) dernierTick = t
        val dt = t - dernierTick
        dernierTick = t
        ecran.avancer(dt)
        // The portrait is only swapped once the screen has stopped lighting and has fully gone
        // dark. The screen is then switched back on, so the new face always appears on a fresh
        // image and never on the fading one.
        if (suivant != null && !ecran.allume && ecran.eteinte()) { portrait = Portrait(suivant!!); suivant = null; suitLaVoix = false; ecran.allumer(true) }
        // la voix réelle, quand elle est fournie, anime le portrait
        val vr = voixReelle?.invoke() ?: -1.0
        // The portrait is only switched to or from the live voice when its availability changes,
        // not on every tick. The lambda reads voixReelle again on each call and clamps negative
        // values to 0.
        if (vr >= 0 && !suitLaVoix) { suitLaVoix = true; portrait.suivre { (voixReelle?.invoke() ?: 0.0).coerceAtLeast(0.0) } }
        else if (vr < 0 && suitLaVoix) { suitLaVoix = false; portrait.cesser() }
        // La tension et les effets relayés au visage avant son tick.
        portrait.tension = tension
        portrait.effets = effetsVisage
        portrait.tick(t)

        // "Busy" means the portrait is speaking or a grave moment is under way. The antenna,
        // banner and reports all receive this flag.
        val occupe = portrait.parle || momentGrave
        // Le geste des lunettes : de temps en temps, au repos, si le visage en porte ; fini, elles reviennent sur le nez.
        if (gesteDebut >= 0 && t - gesteDebut > geste.duree) { gesteDebut = -1; portrait.lunettesSurLeNez = true; portrait.regardImpose = null }
        if (gesteDebut < 0 && !occupe && portrait.aDesLunettes && t > prochainGeste) { gesteDebut = t; prochainGeste = t + 40_000 + hasard.nextLong(40_000) }
        // When the TV is hidden, only the screen and portrait keep advancing. The interference
        // level stays where it was.
        if (options.visible) {
            antenne.maj(t, occupe)
            // palier JAMAIS : on chasse l'antenne encore active
            if (options.parasites == FreqParasites.JAMAIS && antenne.actif) antenne.chasser(t)
            // lissage exponentiel vers le niveau cible, plus rapide sous la voix
            niveau += (cibleNiveau(t) - niveau) * (if (portrait.parle) 0.2 else 0.12)
            ecran.niveau = niveau
            // le volume suit le niveau ; sous la voix : 45 % du niveau-image
            if (options.sonParasites) son.niveau = niveau * (if (portrait.parle) 0.45 else 1.0)
            bandeau.maj(t, largeurEcran(), occupe)
            // moment grave : pas de reportage
            if (momentGrave) reportages.couper() else reportages.maj(t, occupe)
        }
        repaint()
    }

    /**
     * This is 90 % of the panel's width, not of the screen rectangle returned by peindreCaisse.
     */
    private fun largeurEcran() = width * 0.90

    override fun paintComponent(g0: Graphics) {
        // Working on a copy keeps the rendering hints and transforms from leaking into the
        // caller's Graphics. The copy is disposed at the end.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        val w = width.toDouble(); val h = height.toDouble()
        // The set is drawn in a 400×472 frame, scaled to fit the panel while keeping its
        // proportions and centred horizontally. For example, a 360×480 panel gives sc = 0.9, u =
        // 360 and x0 = 0.
        val sc = minOf(w / 400.0, h / 472.0)
        val x0 = (w - 400 * sc) / 2; val u = 400 * sc   // `u` = largeur du poste à l'échelle

        // l'antenne, au-dessus de la caisse, dessinée dans son repère 400×472
        run {
            // The antenna is drawn in its own 400×472 frame, offset 30 units down, inside a copy
            // that is disposed straight afterwards so the scale does not reach the case.
            val ga = g.create() as Graphics2D
            ga.translate(x0, 30 * sc)
            ga.scale(sc, sc)
            antenne.peindre(ga)
            ga.dispose()
        }

        // The case starts 126 frame units down, below the antenna, and its height is 0.845 of its
        // scaled width.
        val yc = 126 * sc; val bh = u * 0.845
        val e = peindreCaisse(g, options.modele, x0, yc, u, bh)   // l'écran rectangulaire de ce poste

        // l'écran, puis le logo, le bandeau et les reportages clippés dans l'écran
        run {
            // The child context has its origin at the screen's corner and is one pixel larger to
            // cover the truncation of the fractional bounds. The screen is painted before the
            // rounded clip is set, so only the logo, banner and reports are held inside the
            // rounded corners.
            val ge = g.create(e.x.toInt(), e.y.toInt(), e.width.toInt() + 1, e.height.toInt() + 1) as Graphics2D
            ecran.peindre(ge, portrait, 0, 0, e.width.toInt(), e.height.toInt(), if (gesteDebut >= 0 && portrait.aDesLunettes) geste else null, maintenant - gesteDebut)
            ge.clip = RoundRectangle2D.Double(0.0, 0.0, e.width, e.height, u * 0.06, u * 0.06)
            if (freqBandeau() != FreqBandeau.MASQUE && ecran.allume) peindreLogoCoin(ge, e.width.toInt(), e.height.toInt())
            if (ecran.allume) bandeau.peindre(ge, e.width.toInt(), e.height.toInt(), maintenant)
            if (ecran.allume) reportages.peindre(ge, e.width.toInt(), e.height.toInt(), maintenant, Langue.actuelle != Langue.EN)
            ge.dispose()
        }

        peindreFacade(g, options.modele, x0, yc, u, bh, e)
        g.dispose()
        // This flushes the drawing to the display on each frame, which keeps the animation smooth
        // on platforms that buffer drawing.
        Toolkit.getDefaultToolkit().sync()
    }

    // --- rendu ---
    private fun degV(y0: Double, y1: Double, a: Color, b: Color) = GradientPaint(0f, y0.toFloat(), a, 0f, y1.toFloat(), b)

    private fun bouton(g: Graphics2D, cx: Double, cy: Double, r: Double, clair: Color, fonce: Color) {
        g.paint = RadialGradientPaint(Point2D.Double(cx - r * 0.3, cy - r * 0.3), (r * 1.4).toFloat(),
            floatArrayOf(0f, 1f), arrayOf(clair, fonce))
        g.fill(Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r))
        g.color = Color(0, 0, 0, 90); g.stroke = BasicStroke(1.2f); g.draw(Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r))
        g.color = Color(0, 0, 0, 120); g.stroke = BasicStroke((r * 0.18).toFloat())
        g.draw(Line2D.Double(cx, cy - r * 0.75, cx, cy - r * 0.2))
    }

    private fun voyant(g: Graphics2D, cx: Double, cy: Double, r: Double, allume: Color) {
        // The indicator light follows the screen's state, and is drawn darkened when the screen is
        // off.
        g.color = if (ecran.allume) allume else allume.darker().darker()
        g.fill(Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r))
        // The halo has twice the radius of the light, at low opacity, and is only drawn when the
        // screen is on.
        if (ecran.allume) { g.color = Color(allume.red, allume.green, allume.blue, 60); g.fill(Ellipse2D.Double(cx - 2 * r, cy - 2 * r, 4 * r, 4 * r)) }
    }

    /**
     * This draws a bezel ep px thick around the screen rectangle. A second call with a smaller ep
     * draws a layer on top of the first.
     */
    private fun lunette(g: Graphics2D, e: Rectangle2D.Double, u: Double, c: Color, ep: Double = 4.0) {
        g.color = c
        g.fill(RoundRectangle2D.Double(e.x - ep, e.y - ep, e.width + 2 * ep, e.height + 2 * ep, u * 0.08, u * 0.08))
    }

    /** Dessine la « caisse » de ce modèle et renvoie le rectangle de son écran. */
    private fun peindreCaisse(g: Graphics2D, m: ModeleTele, x0: Double, yc: Double, u: Double, bh: Double): Rectangle2D.Double = when (m) {
        ModeleTele.BOIS -> { // caisse en bois sur deux petits pieds
            val corps = RoundRectangle2D.Double(x0, yc, u, bh, u * 0.09, u * 0.09)
            g.paint = degV(yc, yc + bh, Color(132, 100, 64), Color(74, 54, 34))
            g.fill(corps); g.color = Color(255, 255, 255, 50); g.stroke = BasicStroke(2f)
            g.draw(RoundRectangle2D.Double(x0 + 1, yc + 1, u - 2, bh - 2, u * 0.09, u * 0.09))
            g.color = Color(40, 30, 20)
            g.fillRoundRect((x0 + u * 0.12).toInt(), (yc + bh - 2).toInt(), (u * 0.10).toInt(), (u * 0.025).toInt() + 2, 6, 6)
            g.fillRoundRect((x0 + u * 0.78).toInt(), (yc + bh - 2).toInt(), (u * 0.10).toInt(), (u * 0.025).toInt() + 2, 6, 6)
            val e = Rectangle2D.Double(x0 + u * 0.050, yc + u * 0.050, u * 0.90, u * 0.675)
            lunette(g, e, u, Color(20, 16, 12)); e
        }
        ModeleTele.CONSOLE -> { // console en bois veiné sur pieds, écran à gauche
            val h = bh * 0.90
            g.color = Color(60, 40, 22); g.stroke = BasicStroke((u * 0.022).toFloat(), BasicStroke.CAP_ROUND, 1)
            g.draw(Line2D.Double(x0 + u * 0.10, yc + h - 4, x0 + u * 0.06, yc + bh + u * 0.02))
            g.draw(Line2D.Double(x0 + u * 0.90, yc + h - 4, x0 + u * 0.94, yc + bh + u * 0.02))
            val corps = RoundRectangle2D.Double(x0, yc, u, h, u * 0.04, u * 0.04)
            g.paint = degV(yc, yc + h, Color(176, 120, 70), Color(118, 76, 40)); g.fill(corps)
            // The fixed seed draws the same wood grain on every frame, so the grain does not
            // flicker from one repaint to the next.
            val r = java.util.Random(5L)
            g.stroke = BasicStroke(1f)
            repeat(40) { val yy = yc + r.nextDouble() * h; g.color = Color(90, 50, 20, 26 + r.nextInt(30)); g.draw(QuadCurve2D.Double(x0, yy, x0 + u / 2, yy + r.nextDouble() * 10 - 5, x0 + u, yy)) }
            g.color = Color(70, 44, 22); g.stroke = BasicStroke(3f); g.draw(corps)
            val e = Rectangle2D.Double(x0 + u * 0.05, yc + u * 0.06, u * 0.60, h - u * 0.12)
            lunette(g, e, u, Color(214, 196, 150), 7.0); lunette(g, e, u, Color(28, 22, 16), 3.0); e
        }
        ModeleTele.BOIS_LAITON -> { // bois veiné, cadre laiton, pieds fins à embouts
            val h = bh * 0.86
            g.stroke = BasicStroke((u * 0.026).toFloat(), BasicStroke.CAP_ROUND, 1)
            for ((a, b) in listOf(0.18 to 0.11, 0.82 to 0.89)) {
                g.color = Color(28, 26, 24); g.draw(Line2D.Double(x0 + u * a, yc + h - 2, x0 + u * b, yc + bh + u * 0.015))
                g.color = Color(196, 160, 70); g.fill(Ellipse2D.Double(x0 + u * b - u * 0.013, yc + bh + u * 0.015 - u * 0.013, u * 0.026, u * 0.026))
            }
            val corps = RoundRectangle2D.Double(x0 + u * 0.02, yc, u * 0.96, h, u * 0.03, u * 0.03)
            g.paint = degV(yc, yc + h, Color(198, 144, 84), Color(128, 82, 42)); g.fill(corps)
            // The fixed seed gives the same grain on every frame, as for the console.
            val r = java.util.Random(11L)
            g.stroke = BasicStroke(1f)
            repeat(46) { val yy = yc + r.nextDouble() * h; g.color = Color(96, 52, 20, 24 + r.nextInt(30)); g.draw(QuadCurve2D.Double(x0 + u * 0.02, yy, x0 + u / 2, yy + r.nextDouble() * 12 - 6, x0 + u * 0.98, yy)) }
            g.color = Color(255, 240, 210, 60); g.stroke = BasicStroke(2f); g.draw(corps)
            val e = Rectangle2D.Double(x0 + u * 0.09, yc + u * 0.05, u * 0.82, u * 0.52)
            g.paint = degV(e.y - 9, e.y + e.height + 9, Color(230, 194, 104), Color(150, 112, 40))
            g.fill(RoundRectangle2D.Double(e.x - 9, e.y - 9, e.width + 18, e.height + 18, u * 0.09, u * 0.09))
            lunette(g, e, u, Color(22, 18, 14), 3.0); e
        }
        ModeleTele.CREME_BOIS -> { // façade crème dans un cadre bois, pieds écartés
            val h = bh * 0.86
            g.color = Color(122, 76, 40); g.stroke = BasicStroke((u * 0.030).toFloat(), BasicStroke.CAP_ROUND, 1)
            g.draw(Line2D.Double(x0 + u * 0.38, yc + h - 2, x0 + u * 0.27, yc + bh + u * 0.015))
            g.draw(Line2D.Double(x0 + u * 0.62, yc + h - 2, x0 + u * 0.73, yc + bh + u * 0.015))
            g.stroke = BasicStroke((u * 0.014).toFloat()); g.draw(Line2D.Double(x0 + u * 0.33, yc + h + (bh - h) * 0.6, x0 + u * 0.67, yc + h + (bh - h) * 0.6))
            g.paint = degV(yc, yc + h, Color(178, 106, 54), Color(124, 70, 34)); g.fill(RoundRectangle2D.Double(x0, yc, u, h, u * 0.05, u * 0.05))
            g.paint = degV(yc + u * 0.02, yc + h, Color(247, 240, 220), Color(222, 210, 184))
            g.fill(RoundRectangle2D.Double(x0 + u * 0.025, yc + u * 0.025, u * 0.95, h - u * 0.05, u * 0.035, u * 0.035))
            val e = Rectangle2D.Double(x0 + u * 0.06, yc + u * 0.06, u * 0.68, h - u * 0.12)
            g.color = Color(120, 134, 124); g.fill(RoundRectangle2D.Double(e.x - 7, e.y - 7, e.width + 14, e.height + 14, u * 0.10, u * 0.10))
            lunette(g, e, u, Color(40, 46, 44), 3.0); e
        }
        ModeleTele.PLASTIQUE -> { // coque plastique crème sur socle sombre
            val h = bh * 0.90
            g.color = Color(30, 30, 34); g.fill(RoundRectangle2D.Double(x0 + u * 0.12, yc + h - 2, u * 0.76, bh - h + u * 0.02, 8.0, 8.0))
            val corps = RoundRectangle2D.Double(x0, yc, u, h, u * 0.06, u * 0.06)
            g.paint = degV(yc, yc + h, Color(238, 230, 208), Color(194, 184, 158)); g.fill(corps)
            g.color = Color(255, 255, 255, 90); g.stroke = BasicStroke(2f); g.draw(RoundRectangle2D.Double(x0 + 2, yc + 2, u - 4, h - 4, u * 0.055, u * 0.055))
            val e = Rectangle2D.Double(x0 + u * 0.06, yc + u * 0.06, u * 0.72, h - u * 0.12)
            g.color = Color(46, 46, 48); g.fill(RoundRectangle2D.Double(e.x - u * 0.03, e.y - u * 0.03, e.width + u * 0.06, e.height + u * 0.06, u * 0.07, u * 0.07))
            lunette(g, e, u, Color(14, 14, 16), 3.0); e
        }
        ModeleTele.PORTABLE -> { // le portatif rouge à poignée
            val bx = x0 + u * 0.08; val bw = u * 0.84; val by = yc + u * 0.06; val bhh = bh * 0.86
            g.color = Color(40, 40, 44); g.stroke = BasicStroke((u * 0.03).toFloat(), BasicStroke.CAP_ROUND, 1)
            g.draw(RoundRectangle2D.Double(bx + bw * 0.25, by - u * 0.09, bw * 0.5, u * 0.2, u * 0.1, u * 0.1)) // poignée
            val corps = RoundRectangle2D.Double(bx, by, bw, bhh, u * 0.12, u * 0.12)
            g.paint = degV(by, by + bhh, Color(232, 62, 52), Color(160, 26, 22)); g.fill(corps)
            g.color = Color(255, 255, 255, 60); g.stroke = BasicStroke(2f); g.draw(RoundRectangle2D.Double(bx + 2, by + 2, bw - 4, bhh - 4, u * 0.11, u * 0.11))
            val e = Rectangle2D.Double(bx + u * 0.06, by + u * 0.06, bw * 0.72, bhh * 0.70)
            lunette(g, e, u, Color(36, 36, 40), 6.0); e
        }
        ModeleTele.ARGENT -> { // chrome brossé à fines rayures, sur un socle sombre
            val corps = RoundRectangle2D.Double(x0, yc, u, bh * 0.94, u * 0.03, u * 0.03)
            g.paint = degV(yc, yc + bh, Color(214, 216, 222), Color(136, 140, 150)); g.fill(corps)
            // Stripes are drawn every 2 px, and every other stripe (every 4 px) is brighter, which
            // gives the brushed look.
            for (i in 0 until (bh * 0.94).toInt() step 2) { g.color = Color(255, 255, 255, if (i % 4 == 0) 22 else 8); g.drawLine(x0.toInt(), (yc + i).toInt(), (x0 + u).toInt(), (yc + i).toInt()) }
            g.color = Color(30, 30, 34); g.fillRect((x0 + u * 0.10).toInt(), (yc + bh * 0.94).toInt(), (u * 0.80).toInt(), (u * 0.025).toInt())
            val e = Rectangle2D.Double(x0 + u * 0.05, yc + u * 0.05, u * 0.70, u * 0.62)
            lunette(g, e, u, Color(26, 26, 30), 8.0); e
        }
        ModeleTele.NOIR -> { // façade sombre à bande courbe
            val corps = RoundRectangle2D.Double(x0, yc, u, bh * 0.95, u * 0.05, u * 0.05)
            g.paint = degV(yc, yc + bh, Color(64, 64, 70), Color(18, 18, 22)); g.fill(corps)
            g.color = Color(255, 255, 255, 30); g.stroke = BasicStroke(2f); g.draw(RoundRectangle2D.Double(x0 + 1, yc + 1, u - 2, bh * 0.95 - 2, u * 0.05, u * 0.05))
            val bande = Path2D.Double(); val yb = yc + bh * 0.78
            bande.moveTo(x0 + u * 0.02, yb); bande.quadTo(x0 + u / 2, yb + u * 0.05, x0 + u * 0.98, yb)
            bande.lineTo(x0 + u * 0.98, yb + u * 0.09); bande.quadTo(x0 + u / 2, yb + u * 0.13, x0 + u * 0.02, yb + u * 0.09); bande.closePath()
            g.paint = degV(yb, yb + u * 0.12, Color(200, 202, 208), Color(110, 112, 120)); g.fill(bande)
            g.color = Color(20, 20, 24); g.fillRoundRect((x0 + u * 0.30).toInt(), (yc + bh * 0.95).toInt(), (u * 0.40).toInt(), (u * 0.04).toInt(), 6, 6)
            val e = Rectangle2D.Double(x0 + u * 0.045, yc + u * 0.04, u * 0.91, u * 0.60)
            lunette(g, e, u, Color(8, 8, 10), 5.0); e
        }
    }

    /** Les boutons et détails posés devant la caisse. */
    private fun peindreFacade(g: Graphics2D, m: ModeleTele, x0: Double, yc: Double, u: Double, bh: Double, e: Rectangle2D.Double) {
        when (m) {
            ModeleTele.BOIS -> { // la grille à lamelles, le voyant et deux boutons
                val by = e.y + e.height + u * 0.035
                g.color = Color(30, 22, 14)
                repeat(6) { g.fillRoundRect((x0 + u * 0.07).toInt(), (by + it * u * 0.016).toInt(), (u * 0.34).toInt(), (u * 0.007).toInt() + 1, 3, 3) }
                voyant(g, x0 + u * 0.564, by + u * 0.034, u * 0.014, Color(240, 80, 50))
                repeat(2) { bouton(g, x0 + u * (0.71 + it * 0.12), by + u * 0.035, u * 0.030, Color(210, 190, 150), Color(70, 55, 36)) }
            }
            ModeleTele.CONSOLE -> { // le panneau grillagé, deux boutons et le voyant
                val px = e.x + e.width + u * 0.04; val pw = (x0 + u * 0.95) - px; val py = e.y; val ph = e.height
                g.color = Color(214, 196, 150); g.fill(RoundRectangle2D.Double(px, py, pw, ph * 0.62, 10.0, 10.0))
                g.stroke = BasicStroke(1f)
                var i = 0.0; while (i < ph * 0.62) { g.color = Color(150, 120, 80, 70); g.draw(Line2D.Double(px, py + i, px + pw, py + i)); i += 3.0 }
                i = 0.0; while (i < pw) { g.color = Color(150, 120, 80, 50); g.draw(Line2D.Double(px + i, py, px + i, py + ph * 0.62)); i += 3.0 }
                g.color = Color(110, 80, 40); g.stroke = BasicStroke(2f); g.draw(RoundRectangle2D.Double(px, py, pw, ph * 0.62, 10.0, 10.0))
                bouton(g, px + pw * 0.30, py + ph * 0.80, u * 0.045, Color(240, 220, 170), Color(120, 90, 50))
                bouton(g, px + pw * 0.72, py + ph * 0.80, u * 0.045, Color(240, 220, 170), Color(120, 90, 50))
                voyant(g, px + pw / 2, py + ph * 0.97, u * 0.012, Color(255, 170, 60))
            }
            ModeleTele.BOIS_LAITON -> { // vis laiton aux coins de l'écran, barrette de boutons
                listOf(e.x - 4.5 to e.y - 4.5, e.x + e.width + 4.5 to e.y - 4.5, e.x - 4.5 to e.y + e.height + 4.5, e.x + e.width + 4.5 to e.y + e.height + 4.5).forEach { (cx, cy) ->
                    g.color = Color(120, 88, 30); g.fill(Ellipse2D.Double(cx - 3, cy - 3, 6.0, 6.0))
                    g.color = Color(244, 226, 160); g.fill(Ellipse2D.Double(cx - 2.2, cy - 2.2, 2.6, 2.6))
                }
                val by = e.y + e.height + u * 0.078
                g.paint = degV(by - u * 0.04, by + u * 0.04, Color(112, 72, 36), Color(80, 48, 24))
                g.fill(RoundRectangle2D.Double(x0 + u * 0.09, by - u * 0.04, u * 0.82, u * 0.08, 10.0, 10.0))
                bouton(g, x0 + u * 0.16, by, u * 0.030, Color(242, 242, 244), Color(120, 120, 128))
                bouton(g, x0 + u * 0.84, by, u * 0.030, Color(242, 242, 244), Color(120, 120, 128))
                repeat(4) { bouton(g, x0 + u * (0.40 + it * 0.07), by, u * 0.013, Color(230, 230, 232), Color(110, 110, 118)) }
                voyant(g, x0 + u * 0.30, by, u * 0.012, Color(240, 80, 50))
            }
            ModeleTele.CREME_BOIS -> { // bouton, grilles, réglette et voyant à droite de l'écran
                val px = e.x + e.width + u * 0.05; val pw = (x0 + u * 0.95) - px; val cx = px + pw / 2
                bouton(g, cx, e.y + u * 0.04, u * 0.030, Color(247, 241, 224), Color(170, 160, 130))
                g.color = Color(150, 138, 112)
                repeat(7) { j -> g.fillRoundRect(px.toInt(), (e.y + u * 0.11 + j * u * 0.02).toInt(), pw.toInt(), (u * 0.008).toInt() + 1, 3, 3) }
                g.color = Color(120, 108, 86); g.fill(RoundRectangle2D.Double(px, e.y + u * 0.28, pw, u * 0.05, 6.0, 6.0))
                g.paint = degV(e.y + u * 0.275, e.y + u * 0.335, Color(250, 246, 232), Color(190, 180, 150))
                g.fill(RoundRectangle2D.Double(px + pw * 0.10, e.y + u * 0.275, pw * 0.38, u * 0.06, 5.0, 5.0))
                g.color = Color(150, 138, 112)
                repeat(7) { j -> g.fillRoundRect(px.toInt(), (e.y + u * 0.38 + j * u * 0.02).toInt(), pw.toInt(), (u * 0.008).toInt() + 1, 3, 3) }
                voyant(g, cx, e.y + e.height - u * 0.03, u * 0.011, Color(255, 150, 60))
            }
            ModeleTele.PLASTIQUE -> { // six touches, une bande dorée, des perforations et le voyant
                val px = e.x + e.width + u * 0.06; val pw = (x0 + u * 0.94) - px
                for (j in 0 until 6) {
                    val yy = e.y + u * (0.03 + j * 0.055)
                    g.paint = degV(yy, yy + u * 0.035, Color(250, 246, 232), Color(196, 186, 158))
                    g.fill(RoundRectangle2D.Double(px, yy, pw, u * 0.035, 4.0, 4.0))
                    g.color = Color(0, 0, 0, 60); g.stroke = BasicStroke(1f); g.draw(RoundRectangle2D.Double(px, yy, pw, u * 0.035, 4.0, 4.0))
                }
                g.paint = degV(e.y + u * 0.38, e.y + u * 0.44, Color(226, 190, 100), Color(160, 120, 44))
                g.fill(RoundRectangle2D.Double(px, e.y + u * 0.38, pw, u * 0.06, 5.0, 5.0))
                g.color = Color(120, 110, 90)
                repeat(5) { j -> g.fillOval((px + pw * (0.18 + j * 0.16)).toInt(), (e.y + e.height - u * 0.06).toInt(), 3, 3) }
                voyant(g, px + pw * 0.50, e.y + e.height - u * 0.015, u * 0.011, Color(255, 70, 50))
            }
            ModeleTele.PORTABLE -> { // les ventilations, le gros bouton, le voyant
                val px = e.x + e.width + u * 0.04
                repeat(7) { g.color = Color(90, 14, 12); g.fillRoundRect(px.toInt(), (e.y + it * u * 0.03).toInt(), (u * 0.12).toInt(), (u * 0.012).toInt() + 1, 4, 4) }
                bouton(g, px + u * 0.06, e.y + e.height * 0.68, u * 0.045, Color(240, 240, 240), Color(120, 120, 124))
                voyant(g, px + u * 0.06, e.y + e.height * 0.95, u * 0.012, Color(80, 255, 90))
            }
            ModeleTele.ARGENT -> { // le boîtier à droite de l'écran, afficheur rouge « 07 », touches et perforations
                val px = e.x + e.width + u * 0.04; val pw = (x0 + u * 0.96) - px
                g.color = Color(28, 28, 32); g.fill(RoundRectangle2D.Double(px, e.y - 6, pw, e.height + 12, 8.0, 8.0))
                g.color = Color(40, 4, 4); g.fillRect((px + pw * 0.15).toInt(), (e.y + u * 0.02).toInt(), (pw * 0.70).toInt(), (u * 0.07).toInt())
                g.color = if (ecran.allume) Color(255, 40, 30) else Color(90, 10, 10)
                g.font = Font("Monospaced", Font.BOLD, maxOf((u * 0.06).toInt(), 8))
                // The "07" text is centred on the box using the measured width of the string.
                val fm = g.fontMetrics; g.drawString("07", (px + pw / 2 - fm.stringWidth("07") / 2).toFloat(), (e.y + u * 0.075).toFloat())
                for (j in 0 until 6) { val yy = e.y + u * (0.13 + j * 0.055); g.paint = degV(yy, yy + u * 0.035, Color(200, 202, 210), Color(120, 122, 130)); g.fill(RoundRectangle2D.Double(px + pw * 0.2, yy, pw * 0.6, u * 0.035, 4.0, 4.0)) }
                voyant(g, px + pw / 2, e.y + e.height - u * 0.02, u * 0.012, Color(255, 50, 40))
                g.color = Color(60, 62, 70); repeat(18) { g.fillOval((x0 + u * 0.08 + it * u * 0.045).toInt(), (e.y + e.height + u * 0.050).toInt(), (u * 0.015).toInt() + 1, (u * 0.015).toInt() + 1) }
            }
            ModeleTele.NOIR -> { // la LED sur la bande et les perforations
                val yb = yc + bh * 0.78
                voyant(g, x0 + u * 0.90, yb + u * 0.055, u * 0.011, Color(80, 255, 110))
                g.color = Color(60, 62, 70)
                for (j in 0 until 8) repeat(3) { r ->
                    g.fillOval((x0 + u * (0.08 + j * 0.022)).toInt(), (yb + u * (0.035 + r * 0.02)).toInt(), 3, 3)
                    g.fillOval((x0 + u * (0.76 - j * 0.022)).toInt(), (yb + u * (0.035 + r * 0.02)).toInt(), 3, 3)
                }
            }
        }
    }

    /** Logo « ROQUE » de l'émission, en haut à gauche de l'écran. */
    private fun peindreLogoCoin(g: Graphics2D, w: Int, h: Int) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        // The logo text is never smaller than 9 px and otherwise scales with 4.5 % of the screen
        // height.
        val fh = maxOf(9, (h * 0.045).toInt())
        g.font = Font("SansSerif", Font.BOLD, fh)
        val fm = g.fontMetrics; val tw = fm.stringWidth("ROQUE")
        val x = w * 0.04; val y = h * 0.04
        g.color = Color(0, 0, 0, 90)
        g.fill(RoundRectangle2D.Double(x, y, tw + fh * 1.8, fh * 1.5, 8.0, 8.0))
        // pastille dorée + « ROQUE »
        g.color = Color(0xE8, 0xB0, 0x4A)
        g.fillOval((x + fh * 0.4).toInt(), (y + fh * 0.4).toInt(), (fh * 0.7).toInt(), (fh * 0.7).toInt())
        g.color = Color(255, 255, 255, 220)
        g.drawString("ROQUE", (x + fh * 1.3).toFloat(), (y + fh * 1.1).toFloat())
    }

    /** Débranche le poste : arrête l'horloge et le son. */
    fun fermer() { minuteur.stop(); son.arreter() }

    /** Gèle ou dégèle l'animation.
     *  - gelé ⇒ le minuteur et le son s'arrêtent ;
     *  - dégelé ⇒ le minuteur ne repart que si la télé est affichée, sinon le listener de
     *    hiérarchie le relancera à l'affichage. */
    fun geler(b: Boolean) {
        gele = b
        // Freezing stops the sound as well as the timer. The timer restarts only when the TV is
        // shown, and otherwise the hierarchy listener starts it once the TV is displayed.
        if (b) { minuteur.stop(); son.arreter() }
        else if (isShowing) { dernierTick = 0; minuteur.start() }
    }

    private companion object {
        /**
         * This factor scales antenna visits and glitches before the test floor and the speech cap
         * are applied.
         */
        const val FORCE_PARASITES = 0.1
    }
}
