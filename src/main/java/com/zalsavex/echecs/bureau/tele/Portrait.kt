package com.zalsavex.echecs.bureau.tele

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.util.Locale
import kotlin.random.Random

/**
 * Un présentateur animé — portrait 2D SVG.
 *
 *  ─ lecture labiale / lip-sync ────────────────────────────────────────
 *  Quand on lui donne le niveau sonore du flux audio, la bouche suit le
 *  rythme de la parole en temps réel. Sinon, il imite la parole par des
 *  syllabes simulées pendant une durée donnée.
 *
 *  ─ gestuelle ─────────────────────────────────────────────────────────
 *  Clignements, regard, sourcils et joues selon l'humeur, mouvements de
 *  tête et de corps, pendants et cheveux longs qui suivent la tête avec
 *  retard, sueur et buée selon la tension.
 */
class Portrait(id: String, private val hasard: Random = Random.Default) {

    val fiche: Fiche = Personnages.fiche(id)
    private val doc: DocSvg
    private val profil: ProfilVisage?
    private val cils: List<Noeud>
    private val dos: Noeud?
    private val cheveux: Noeud?
    private val pendants: List<Noeud>
    //  Balancier des pendants : angle et vitesse.
    private var penA = 0.0; private var penV = 0.0
    //  Bouche — ouverture et largeur, courantes et visées.
    private var ouv = 0.0; private var larg = 0.0
    private var ouvC = 0.0; private var largC = 0.0
    //  Syllabes simulées : phase, fréquence et amplitude.
    private var syll = 0.0; private var syllF = 5.0; private var syllA = 0.8

    // Regard visé.
    private var tgx = 0.0; private var tgy = 0.0; private var proMicro = 0L
    private var mgx = 0.0; private var mgy = 0.0   // micro-saccades du regard
    private var hoche = 0.0; private var hocheV = 0.0; private var proHoche = 0L
    /**
     * Nine phases: oscillation reads three from each base index (0, 3, 6), and ph[8] also drives
     * the slow sway. 6.283 is about 2π.
     */
    private val ph = DoubleArray(9) { hasard.nextDouble() * 6.283 }

    // Cheveux longs : état du ressort qui suit la tête avec retard.
    private var cx = 0.0; private var cy = 0.0; private var cr = 0.0
    private var vx = 0.0; private var vy = 0.0; private var vr = 0.0
    // Pose de la tête calculée à chaque tick.
    private var teteDx = 0.0; private var teteDy = 0.0; private var teteRot = 0.0
    private val tete: Noeud
    private val corps: Noeud
    private val yeux: List<Noeud>
    private val paup: List<Noeud>
    private val bord: List<Noeud>
    private val regard: List<Noeud>
    private val sg: Noeud
    private val sd: Noeud
    private val bouche: Noeud
    private val joues: List<Noeud>
    
    private val lunettes: Noeud?
    var lunettesSurLeNez = true
        set(v) { field = v; lunettes?.cache = !v }
    
    var regardImpose: Pair<Double, Double>? = null

    /**
     * cur is mutated every tick, so it holds a copy rather than the shared table entry.
     */
    private var cur = Humeurs.TOUTES.getValue(fiche.humeur).copie()
    private var cible = Humeurs.TOUTES.getValue(fiche.humeur).copie()
    var humeur = fiche.humeur; private set

    private var forme = cur.forme
    private var sig = ""

    private var dernier = -1L
    private var clin = false; private var clinT = 0L
    private var proClin = 1500L + hasard.nextLong(2500)
    private var regardeAu = 2000L
    private var gx = 0.0; private var gy = 0.0
    /**
     * A random time offset keeps several portraits from moving in step.
     */
    private val t0 = hasard.nextLong(5000)

    // Parole — l'un ou l'autre :
    private var parleJusqua = 0L   //  simulée : ouvertures rythmées jusqu'à cette date.
    private var proForme = 0L
    private var niveauSon: (() -> Double)? = null  //  labiale réelle depuis le niveau sonore.
    private var proLarg = 0L

    // Variation lente de la paupière (avec profil).
    private var lidVie = 0.0

    // Tension du plateau : fait venir la sueur et la buée.
    var tension = 0.0
    // Sueur et buée peintes ou non.
    var effets = true
   
    private var sueur = 0.0; private var buee = 0.0   //  0..1, montent/descendent en douceur
  
    private var tempsEffets = 0L

    // Facteur de vitesse de la bouche, réglable par variable d'environnement.
    private val VITESSE_BOUCHE = System.getenv("ZALSAVEX_VITESSE_BOUCHE")?.toDoubleOrNull() ?: 1.0

    val animeVite: Boolean       // vrai pendant un clin, un saut de regard ou la parole
    get() = parle || clin || profil != null && Math.abs(tgx + mgx - gx) + Math.abs(tgy + mgy - gy) > 0.05
    val aDesLunettes: Boolean get() = lunettes != null

    init {
        doc = DocSvg.analyser(javaClass.getResourceAsStream("/tele/personnage-${fiche.id}.svg")!!
            .use { it.readBytes() }.toString(Charsets.UTF_8))
        Details.appliquer(doc, fiche.id)
        profil = Details.profil(fiche.id)

        cils = doc.racine.trouverTous("cils")
        dos = doc.racine.trouver("c-dos")
        cheveux = doc.racine.trouver("c-cheveux")
        pendants = doc.racine.trouverTous("pendant")
        // These nodes are required. paup, bord and regard need at least as many entries as yeux,
        // while cils may be shorter.
        tete = doc.racine.trouver("c-tete")!!
        corps = doc.racine.trouver("c-corps")!!
        yeux = doc.racine.trouverTous("oeil")
        paup = doc.racine.trouverTous("paupiere")
        bord = doc.racine.trouverTous("bordpaup")
        regard = doc.racine.trouverTous("regard")
        sg = doc.racine.trouver("sg")!!; sd = doc.racine.trouver("sd")!!
        bouche = doc.racine.trouver("c-bouche")!!
        joues = doc.racine.trouverTous("joue")
        // An empty glasses group counts as no glasses.
        lunettes = doc.racine.trouver("c-lunettes")?.takeIf { it.enfants.isNotEmpty() }
        // Avec un profil, la bouche du doc est remplacée par un nœud peint par Bouche2D.
        profil?.let { p ->
            bouche.enfants.clear()
            val noeudBouche = Noeud("path", mutableMapOf()).also { n ->
                n.peintre = { g -> Bouche2D.peindre(g, ouv, larg, cur.smile * (1 - 0.45 * ouv), cur.smirk, fiche.levres, p) }
            }
            bouche.enfants.add(noeudBouche)
        }
    }

    // Géométrie de la pose transformée.
    fun transformationTete(): AffineTransform = AffineTransform(teteTr)

    fun peindre(g: Graphics2D) {
        doc.peindre(g)
        // deux petits effets portés par la tête : quelques gouttes à la tempe et
        // les lunettes embuées. Ils tiennent compte de la pose.
        if (effets && (sueur > 0.03 || buee > 0.03)) peindreEffets(g)
    }

    private var teteTr = AffineTransform()   // pose appliquée ce tick (tête)

    // sueur (gouttes qui glissent) + buée (dans les verres). Coordonnées dans le
    // repère SVG (la même transformation de tête que le reste du visage).
    private fun peindreEffets(g0: Graphics2D) {
        // Work on a copy so the hint and the head transform do not leak into the caller's
        // Graphics2D. It is disposed at the end.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.transform(teteTr)

        // buée : voile blanc léger dans les verres
        if (buee > 0.03 && lunettes != null) {
            for ((vcx, largeur) in listOf(142.0 to 44.0, 214.0 to 44.0)) {
                val verre = RoundRectangle2D.Double(vcx, 167.0, largeur, 31.0, 9.0, 9.0)
                g.paint = RadialGradientPaint(
                    (vcx + largeur / 2).toFloat(), 183f, 30f,
                    floatArrayOf(0f, 1f),
                    arrayOf(Color(235, 242, 248, (215 * buee).toInt().coerceIn(0, 255)),
                        Color(215, 228, 238, (120 * buee).toInt().coerceIn(0, 255)))
                )
                g.fill(verre)
                // quelques gouttelettes de buée
                g.color = Color(255, 255, 255, (150 * buee).toInt().coerceIn(0, 255))
                for (i in 0 until 7) {
                    // The positions come from i and vcx alone, so the droplets stay put from frame
                    // to frame instead of flickering.
                    val ex = vcx + 6 + ((i * 11 + vcx.toInt()) % 32).toDouble()
                    val ey = 170 + ((i * 7 + vcx.toInt()) % 24).toDouble()
                    g.fill(Ellipse2D.Double(ex, ey, 2.2, 2.2))
                }
            }
        }

        // sueur : N gouttes selon le niveau de sueur
        val n = (sueur * 5).toInt().coerceIn(0, 5)
        val origines = listOf(floatArrayOf(160f, 128f), floatArrayOf(248f, 140f),
            floatArrayOf(190f, 118f), floatArrayOf(142f, 168f), floatArrayOf(262f, 175f))
        for (i in 0 until n) {
            val periode = 2600L + i * 530L
            // Each drop has its own period (2600–4720 ms) and offset, so the drops never cycle
            // together.
            val ph = ((tempsEffets + i * 977L) % periode).toDouble() / periode   // 0→1
            val y0 = origines[i][1]
            // gonfle (0–35 %), puis glisse (35–100 %) et s'efface en fin de cycle
            val r = (if (ph < 0.35) 0.35 + 0.65 * (ph / 0.35) else 1.0) * (0.7 + 0.3 * sueur)
            val y = y0 + if (ph < 0.35) 0.0 else 14.0 * ((ph - 0.35) / 0.65)
            // Fades linearly over the last 15 % of the cycle, reaching 0 at the wrap, so the jump
            // back to the top is invisible.
            val alpha = if (ph > 0.85) (1 - ph) / 0.15 else 1.0
            goutte(g, origines[i][0].toDouble(), y, r, alpha)
        }
        g.dispose()
    }

    private fun goutte(g: Graphics2D, x: Double, y: Double, k: Double, alpha: Double) {
        val h = 4.0 * k
        val w = 2.25 * k
        val f = Path2D.Double()
        f.moveTo(x, y - h)
        f.curveTo(x + w * 0.3, y - h * 0.35, x + w, y - h * 0.1, x + w, y + h * 0.35)
        f.curveTo(x + w, y + h * 0.85, x - w, y + h * 0.85, x - w, y + h * 0.35)
        f.curveTo(x - w, y - h * 0.1, x - w * 0.3, y - h * 0.35, x, y - h)
        f.closePath()
        // alpha stays in 0..1, so no clamp is needed here.
        g.color = Color(150, 205, 240, (170 * alpha).toInt())
        g.fill(f)
        g.color = Color(70, 130, 180, (190 * alpha).toInt())
        g.stroke = BasicStroke(0.4f)
        g.draw(f)
        // reflet
        g.color = Color(255, 255, 255, (230 * alpha).toInt())
        g.fill(Ellipse2D.Double(x - w * 0.45, y - h * 0.1, w * 0.45, h * 0.4))
    }

    fun peindreLunettes(g: Graphics2D) {
        val l = lunettes ?: return
        // The glasses are painted even when hidden from the face, and the flag is restored
        // afterwards.
        val avant = l.cache
        l.cache = false
        doc.peindre(g, l, StyleSvg())
        l.cache = avant
    }

    fun definirHumeur(nom: String) {
        val h = Humeurs.TOUTES[nom] ?: return
        humeur = nom; cible = h.copie()
        // While speaking, the mouth shape belongs to the speech code. cesser and the end of
        // simulated speech restore the mood's shape.
        if (!parle) forme = h.forme
    }

    /** Parle un moment en agitant les lèvres (imitation, sans voix). */
    fun parler(maintenant: Long, ms: Long) { niveauSon = null; parleJusqua = maintenant + ms }

    /** Articulation réelle depuis le niveau sonore en temps réel (lip-sync). */
    fun suivre(niveau: () -> Double) { niveauSon = niveau; parleJusqua = 0 }

    fun cesser() { niveauSon = null; parleJusqua = 0; forme = Humeurs.TOUTES.getValue(humeur).forme }

    val parle: Boolean get() = niveauSon != null || parleJusqua > 0

    fun tick(t: Long) {
        if (dernier < 0) { dernier = t; appliquer(0.0, true); return }
        // The step is capped at 50 ms, so a long gap between ticks (for example a stalled frame)
        // advances the springs and easings by at most 50 ms instead of making them jump.
        val dt = minOf(50L, t - dernier).toDouble(); dernier = t

        val ns = niveauSon
        if (profil != null) {
            // avec un profil, la bouche est animée par bougerBouche
            bougerBouche(t, dt, ns)
        } else if (ns != null) {
            // forme de bouche choisie selon le niveau sonore
            if (t > proForme) {
                // A new mouth shape from the sound level at most every 70 ms.
                proForme = t + 70
                val p = ns()
                forme = when {
                    p < 0.012 -> "M"                                                  // quasi silence
                    p < 0.04 -> choisir(listOf("OU", "E", "M", "L"))
                    p < 0.09 -> choisir(listOf("E", "O", "L", "F", "A"))
                    else -> choisir(listOf("A", "A", "O", "E"))
                }
            }
        } else if (parleJusqua > 0) {
            if (t > parleJusqua) { parleJusqua = 0; forme = Humeurs.TOUTES.getValue(humeur).forme }
            else if (t > proForme) { proForme = t + 110 + hasard.nextLong(60); forme = if (hasard.nextDouble() < 0.14) "M" else choisir(ENVIES) }
        }

        // l'expression courante rejoint la cible en douceur
        val k = 1 - Math.pow(0.0015, dt / 1000)
        cur.dy += (cible.dy - cur.dy) * k; cur.dyR += (cible.dyR - cur.dyR) * k
        cur.a += (cible.a - cur.a) * k; cur.lid += (cible.lid - cur.lid) * k
        cur.smile += (cible.smile - cur.smile) * k; cur.smirk += (cible.smirk - cur.smirk) * k
        cur.blush += (cible.blush - cur.blush) * k
        cur.eye += (cible.eye - cur.eye) * k
        cur.gx += (cible.gx - cur.gx) * k; cur.gy += (cible.gy - cur.gy) * k

        // clignement
        if (t > proClin && !clin) { clin = true; clinT = t }
        var clinV = 0.0
        if (clin) {
            val e = (t - clinT).toDouble()
            if (profil != null) {
                // fermeture rapide, bref maintien, réouverture adoucie
                val c = when {
                    // The e ≤ 0 case covers the glance blink, which is scheduled 40 ms ahead, so
                    // the eye stays open until it starts.
                    e <= 0 -> 0.0
                    e < 75 -> Math.pow(e / 75, 1.6)               // fermeture
                    e < 100 -> 1.0                                 // maintien court
                    // Smoothstep reopening: it starts and ends with zero slope, over 150 ms.
                    e < 250 -> { val u = (e - 100) / 150; val s = u * u * (3 - 2 * u); 1.0 - s }
                    else -> 0.0
                }
                clinV = c
                if (e >= 250) {
                    clin = false
                    // prochain clignement dans 1,6–6,2 s, ou parfois un second
                    // clignement rapproché pour rompre la régularité.
                    proClin = when {
                        // 18 % of the time a second blink follows 160–299 ms later.
                        hasard.nextDouble() < 0.18 -> t + 160 + hasard.nextLong(140)   // double clignement
                        else                       -> t + 1600 + hasard.nextLong(4600)
                    }
                }
            } else {
                val x = e / 150.0
                if (x >= 1) { clin = false; proClin = t + 2000 + hasard.nextLong(3500) }
                else clinV = Math.sin(x * Math.PI)
            }
        }

        // variation lente de la paupière
        if (profil != null) {
            val s = (t - t0) / 1000.0
            // Slow lid variation of at most ±0.055.
            lidVie = 0.035 * Math.sin(s * 0.9) + 0.020 * Math.sin(s * 2.3 + 1.7)
        }
        if (profil != null) {
            if (t > regardeAu) {
                // nouvelle cible de regard ; en parlant, souvent proche de la caméra
                val versCamera = parle && hasard.nextDouble() < 0.55
                tgx = if (versCamera) (hasard.nextDouble() - 0.5) * 1.2
                      else (hasard.nextDouble() - 0.5) * 6.0
                tgy = if (versCamera) (hasard.nextDouble() - 0.5) * 0.8
                      else (hasard.nextDouble() - 0.5) * 4.0
                regardeAu = t + (if (parle) 600 else 1000) + hasard.nextLong(2400)
                // A 20 % chance of blinking with each gaze shift. It is skipped during a blink so
                // clinT is not reset mid-blink.
                if (hasard.nextDouble() < 0.20 && !clin) { clin = true; clinT = t + 40 }
            }
            if (t > proMicro) {
                // micro-saccade autour de la cible
                mgx = (hasard.nextDouble() - 0.5) * 0.5
                mgy = (hasard.nextDouble() - 0.5) * 0.4
                proMicro = t + 250 + hasard.nextLong(450)
            }
            // A 22 ms time constant: at dt = 16, about half the gap is crossed per tick, so
            // saccades look abrupt.
            val ks = 1 - Math.exp(-dt / 22.0)   // plus vif (saccade nette)
            gx += (tgx + mgx - gx) * ks; gy += (tgy + mgy - gy) * ks
        } else {
            // Without a profile, the gaze jumps with no easing.
            if (t > regardeAu) { gx = (hasard.nextDouble() - 0.5) * 6; gy = (hasard.nextDouble() - 0.5) * 4; regardeAu = t + 1200 + hasard.nextLong(2600) }
        }
        appliquer(clinV, false)

        if (profil != null) bougerNaturel(t, dt) else bouger(t)
        tempsEffets = t
        // sueur/buée suivent la tension du plateau avec une inertie douce
        val cibleSueur = if (tension >= 0.25) ((tension - 0.15) / 0.85).coerceIn(0.0, 1.0) else 0.0
        val cibleBuee = if (lunettes != null && tension >= 0.7) 1.0 else 0.0   // lunettes embuées sous tension forte
        // Sweat eases in with a 2.5 s time constant and fog with 3.5 s, so short spikes of tension
        // barely show.
        sueur += (cibleSueur - sueur) * (1 - Math.exp(-dt / 2500.0))
        buee += (cibleBuee - buee) * (1 - Math.exp(-dt / 3500.0))
    }

    private fun bougerBouche(t: Long, dt: Double, ns: (() -> Double)?) {
        if (ns != null) {
            // Lip-sync réel : l'ouverture suit le niveau sonore.
            val lvl = ns()
            // Level 0.006 or less gives a closed mouth, and 0.096 or more gives 0.95. The 0.65
            // power opens quiet sounds wider. Example: 0.051 → 0.5^0.65 ≈ 0.64 → 0.61.
            ouvC = Math.pow(((lvl - 0.006) / 0.090).coerceIn(0.0, 1.0), 0.65) * 0.95
            if (t > proLarg) {
                // nouvelle largeur visée à intervalles irréguliers
                proLarg = t + ((80 + hasard.nextLong(90)) / VITESSE_BOUCHE).toLong()
                largC = when {
                    lvl < 0.02 -> -0.6 + hasard.nextDouble() * 0.7         // niveau faible : bouche plus étroite
                    else     -> -0.5 + hasard.nextDouble() * 1.3
                }
            }
        } else if (parleJusqua > 0) {
            if (t > parleJusqua) { parleJusqua = 0; ouvC = 0.0; largC = 0.0 }
            else {
                // Ouvertures d'amplitude variable par syllabe ; quelques
                // syllabes restent fermées.
                syll += dt / 1000.0 * syllF * VITESSE_BOUCHE
                // Each new syllable draws a rate of 4–7 per second, is silent 12 % of the time,
                // and gets a new target width.
                if (syll >= 1) { syll -= 1; syllF = 4.0 + hasard.nextDouble() * 3.0; syllA = if (hasard.nextDouble() < 0.12) 0.0 else 0.4 + hasard.nextDouble() * 0.6; largC = -0.6 + hasard.nextDouble() * 1.4 }
                // syll stays in [0, 1), so the envelope is zero at each syllable boundary and
                // peaks mid-syllable at syllA.
                val env = syllA * Math.pow(Math.sin(Math.PI * syll), 1.3)
                ouvC = env * 0.80
            }
        } else {
            // au repos : bouche en O si l'humeur le demande
            val o = Humeurs.TOUTES.getValue(humeur).forme == "O"
            ouvC = if (o) 0.50 else 0.0; largC = if (o) -0.65 else 0.0
        }
        // suivi rapide de l'ouverture et de la largeur ; l'attaque est plus vive
        // que la relâche.
        val to = (if (ouvC > ouv) 30.0 else 60.0) / VITESSE_BOUCHE
        ouv += (ouvC - ouv) * (1 - Math.exp(-dt / to))
        larg += (largC - larg) * (1 - Math.exp(-dt / (75.0 / VITESSE_BOUCHE)))
        // A wide opening kicks the nod velocity. Because hoche is added to teteDy, the head dips,
        // and it does so at most once every 500–1400 ms.
        if (parle && ouvC > 0.65 && t > proHoche) { hocheV += 3.0 + hasard.nextDouble() * 3.5; proHoche = t + 500 + hasard.nextLong(900) }
    }

    private fun bougerNaturel(t: Long, dt: Double) {
        val s = (t - t0) / 1000.0
        val p = if (parle) 1.5 else 1.0     // plus ample en parlant
        // hochement : ressort amorti, poussé vers le bas quand la bouche s'ouvre fort
        val npas = Math.ceil(dt / 4.0).toInt().coerceIn(1, 20)
        val h = dt / npas / 1000.0
        for (i in 0 until npas) {
            // Stiffness 196 and damping 14 give ω = 14 rad/s and a damping ratio of 14 / (2·14) =
            // 0.5, so the nod overshoots once and settles.
            hocheV += (-hoche * 196.0 - hocheV * 14.0) * h      // k≈14², c≈14 (sous-amorti)
            hoche += hocheV * h
        }
        if (!hoche.isFinite() || !hocheV.isFinite()) { hoche = 0.0; hocheV = 0.0 }

        // Oscillations naturelles de tête : pas toutes réglées sur le même
        // rythme, sinon le corps donne une impression mécanique.
        teteRot = (oscillation(s, 0, 0.45) * 1.3 * p) + (gx + cur.gx) * 0.1 + larg * ouv * 0.35
        teteDx  = oscillation(s, 3, 0.37) * 2.0 * p + (gx + cur.gx) * 0.15
        teteDy = oscillation(s, 6, 0.6) * 1.1 * p + Math.sin(s * 6.283 / 4.3 + ph[8]) * 0.6 + hoche * 6.0 + ouv * 0.9
        // The rotation pivots at (200, 290) in SVG coordinates, below the face.
        val txTete = AffineTransform(); txTete.translate(teteDx, teteDy); txTete.rotate(Math.toRadians(teteRot), 200.0, 290.0)
        tete.tr = txTete
        // A separate copy of the pose is used by the effects and by transformationTete.
        teteTr = AffineTransform(tete.tr)   // pose de la tête, pour les effets et transformationTete
        corps.tr = AffineTransform.getTranslateInstance(teteDx * 0.35, teteDy * 0.25 + Math.sin(s * 6.283 / 4.3 + ph[8]) * 0.5)

        // Pendants : un seul balancier amorti, commun à tous, rappelé vers
        // l'opposé de la rotation de la tête.
        if (pendants.isNotEmpty()) {
            for (i in 0 until npas) {
                // Stiffness 160 and damping 4 give ω ≈ 12.6 rad/s and a damping ratio of about
                // 0.16, so the pendants swing several times before settling. The rest angle is
                // -teteRot.
                penV += ((-teteRot - penA) * 160.0 - penV * 4.0) * h
                penA += penV * h
            }
            if (!penA.isFinite() || !penV.isFinite()) { penA = -teteRot; penV = 0.0 }
            // même angle pour tout le balancier (rotation de chaque maillon autour de son crochet).
            for (pd in pendants) pd.tr = AffineTransform.getRotateInstance(Math.toRadians(penA), pd.num("data-px"), pd.num("data-py"))
        }

        if (profil != null && profil.cheveuxLongs) {
            // Ressort amorti : les cheveux suivent la tête avec retard.
            val k = 70.0; val c = 5.5
            for (i in 0 until npas) {
                vx += ((teteDx - cx) * k - vx * c) * h; cx += vx * h
                vy += ((teteDy - cy) * k - vy * c) * h; cy += vy * h
                vr += ((teteRot - cr) * k - vr * c) * h; cr += vr * h
            }
            // A single NaN or infinity in any of the six values makes the sum non-finite, so one
            // test catches them all. The hair then snaps back onto the head, at rest.
            if (!(cx + cy + cr + vx + vy + vr).isFinite()) {
                cx = teteDx; cy = teteDy; cr = teteRot
                vx = 0.0; vy = 0.0; vr = 0.0
            }
            // Retard des cheveux sur la tête.
            val retard = teteRot - cr + (teteDx - cx) * 0.9

            dos?.tr = AffineTransform().apply {
                translate(cx, cy)
                rotate(Math.toRadians(cr), 200.0, 290.0)                  // suit la rotation tête
                rotate(Math.toRadians(-retard * 2.2), 262.0, 132.0)   // traîne
            }
            cheveux?.tr = AffineTransform().apply {
                rotate(Math.toRadians(-retard * 0.5), 200.0, 100.0)
                translate((cx - teteDx) * 0.30, (cy - teteDy) * 0.30)
            }
        }
    }

    companion object { private val ENVIES = listOf("A", "E", "O", "OU", "M", "F", "L", "A", "E", "L");

    }
    private fun choisir(l: List<String>) = l[hasard.nextInt(l.size)]

    fun cligner(t: Long) { clin = true; clinT = t }

    // ── corps ─────────────────────────────────────────────────────────────

    private fun bouger(t: Long) {
        val s = (t - t0) / 1000.0
        val p = if (parle) 1.6 else 1.0
        val rot = Math.sin(s * 0.70) * 1.1 * p
        val dx = Math.sin(s * 0.53) * 2.0 * p
        val dy = Math.sin(s * 1.10) * 1.4 * p + if (parle) Math.sin(s * 9.0) * 0.8 else 0.0
        val txTete = AffineTransform(); txTete.translate(dx, dy); txTete.rotate(Math.toRadians(rot), 200.0, 290.0)
        tete.tr = txTete
        teteTr = AffineTransform(tete.tr)
        corps.tr = AffineTransform.getTranslateInstance(dx * 0.4, dy * 0.3)
    }

    // ── état ──────────────────────────────────────────────────────────────

    private fun appliquer(clinV: Double, force: Boolean) {
        val c = cur

        // paupière + position de l'iris sur chaque œil
        val lm = fiche.lidMin
        // ouverture de base : humeur, variation lente et regard vers le bas ;
        // le clin l'emporte.
        val vol = (Math.max(c.lid, lm) + lidVie
                + (if (profil != null) (c.gy + gy) * 0.014 else 0.0)).coerceIn(0.0, 1.0)
        // A full blink (clinV = 1) always gives 1, whatever the base. Example: base 0.3 with clinV
        // 0.5 gives 0.65.
        val lid = Math.min(1.0, vol + clinV * (1 - vol))
        for (i in yeux.indices) {
            val x = yeux[i].num("data-cx")
            yeux[i].tr = AffineTransform().apply { translate(x, 182.0); scale(c.eye, c.eye) }
            val h = lid * 24
            if (paup[i].balise == "path") {
                // paupière incurvée en arc
                val y = -14 + h
                // Locale.ROOT keeps a decimal point. A French locale would write commas and break
                // the path data.
                paup[i].attrs["d"] = String.format(Locale.ROOT,
                    "M-23,-17 L23,-17 L23,%.2f Q0,%.2f -23,%.2fZ", y, y + 4, y)
                paup[i].forme = null               
            } else {
                paup[i].attrs["height"] = h.toString()
            }
            bord[i].tr = AffineTransform.getTranslateInstance(0.0, h)
            cils.getOrNull(i)?.tr = AffineTransform.getTranslateInstance(0.0, h)
            val ri = regardImpose
            regard[i].tr = if (ri != null) AffineTransform.getTranslateInstance(ri.first, ri.second) else AffineTransform.getTranslateInstance(c.gx + gx, c.gy + gy)
        }

        // sourcils
        sg.tr = AffineTransform().apply { translate(0.0, c.dy); rotate(Math.toRadians(c.a), 186.0, 158.0) }
        sd.tr = AffineTransform().apply { translate(0.0, c.dyR); rotate(Math.toRadians(-c.a), 214.0, 158.0) }
        // joues
        val bl = Math.max(0.0, c.blush) * 0.55
        joues.forEach { it.attrs["opacity"] = bl.toString() }

        // bouche en fragment SVG, régénérée quand sa signature change ; avec un
        // profil, Bouche2D assure seul le rendu.
        if (profil != null) return
        var f = forme
        // A closed mouth with a strong smile is drawn with the "S" shape.
        if (f == "closed" && c.smile > 0.78) f = "S"
        // Rounding to two decimals means the fragment is re-parsed only when smile or smirk moves
        // by about 0.005 or more, not on every easing step.
        val nouvelleSig = "%s|%.2f|%.2f".format(Locale.ROOT, f, c.smile, c.smirk)
        if (nouvelleSig != sig || force) {
            sig = nouvelleSig
            val frag = profil?.let { Details.bouche(f, c.smile, c.smirk, fiche.levres, it) }
                ?: Bouches.fragment(f, c.smile, c.smirk, fiche.levres)
            val b = DocSvg.analyser("<svg>$frag</svg>").racine
            bouche.enfants.clear(); bouche.enfants.addAll(b.enfants)
        }
    }

    /**
     * The weights sum to 1, so the result stays within ±1.
     */
    private fun oscillation(s: Double, i: Int, f: Double): Double =
        0.6 * Math.sin(s * f + ph[i]) + 0.28 * Math.sin(s * f * 2.31 + ph[i + 1]) + 0.12 * Math.sin(s * f * 5.17 + ph[i + 2])
}
