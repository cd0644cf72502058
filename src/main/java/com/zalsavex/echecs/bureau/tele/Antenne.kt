/*
 * Animates a bird that lands on one rod of an antenna drawing, stays there, is threatened by a
 * randomly chosen tool, startles and flies away, and then schedules its next visit. A caller
 * passes the current time to maj. It advances the state machine ABSENT → VOL → POSE → MENACE →
 * SURSAUT → DEPART → ABSENT, sets transforms on the shared SVG nodes and stores the bird's and
 * tool's positions. peindre then draws only from those stored fields. The next visit time aVenir
 * is set by initier, by reprogrammer or at the end of a departure, while chasser jumps straight to
 * the departure.
 */
package com.zalsavex.echecs.bureau.tele

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Parasites de la ligne : un oiseau vient se poser sur une tige de l'antenne,
 * puis un outil arrive pour le chasser.
 */
class Antenne(private val hasard: Random = Random.Default) {

    /**
     * All drawings are loaded at construction, so a missing resource or a missing rod element
     * throws here.
     */
    private val mat: DocSvg = res("antenne")
    private val tigeG = mat.racine.trouver("tigeG")!!
    private val tigeD = mat.racine.trouver("tigeD")!!
    private val hibou = res("hibou")
    private val mesange = res("mesange")
    private val outils = mapOf("main" to res("outil-main"), "balai" to res("outil-balai"), "tapette" to res("outil-tapette"))

    enum class Etat { ABSENT, VOL, POSE, MENACE, SURSAUT, DEPART }

    var etat = Etat.ABSENT; private set
    var freq = FreqParasites.RARE
    /**
     * Ranges from 0 to 1 and bends the occupied rod by up to 2.2 degrees.
     */
    var poids = 0.0; private set   // tension du fil
    var enVol = false; private set

    private var t0 = 0L
    private var cote = 1          // 1 = perche à droite, -1 = à gauche
    private var type = "hibou"
    private var duree = 2300L
    private var dureePose = 6000L
    /**
     * Long.MAX_VALUE means no visit is scheduled, because t > aVenir can then never hold.
     */
    private var aVenir = Long.MAX_VALUE
    private var outilType: String? = null   // outil présent
    private var outilEtat = ""              // arrive | salue | recule
    private var outilT0 = 0L
    private var px = 0.0
    private var py = 0.0

    /**
     * Written by maj and majOutil, read by peindre.
     */
    private var sc = 1.0
    private var ox = 0.0
    private var oy = 0.0
    val actif: Boolean get() = etat != Etat.ABSENT

    /** Délai aléatoire avant le prochain passage, selon la fréquence réglée. */
    private fun delai(): Long = when (freq) {
        // Otherwise uniform between freq.min and freq.max, e.g. min 10000, max 30000 and a draw of
        // 0.5 give 20000.
        FreqParasites.JAMAIS -> Long.MAX_VALUE
        else -> freq.min + (hasard.nextDouble() * (freq.max - freq.min)).toLong()
    }

    /**
     * With RARE the first visit is fixed at 60000 after t; other frequencies are capped at 30000.
     */
    fun initier(t: Long) { aVenir = t + if (freq == FreqParasites.RARE) 60_000L else min(delai(), 30_000L) }

    /** Replanifie le prochain passage. */
    fun reprogrammer(t: Long) {
        // Same draw as a natural reschedule, but capped at 20000.
        aVenir = if (freq == FreqParasites.JAMAIS) Long.MAX_VALUE else t + min(delai(), 20_000L)
    }

    fun venir(t: Long) {
        if (etat == Etat.ABSENT && freq != FreqParasites.JAMAIS) {
            // 65% chance of the right perch and 60% chance of an owl.
            cote = if (hasard.nextDouble() < .65) 1 else -1
            type = if (hasard.nextDouble() < .6) "hibou" else "mesange"
            etat = Etat.VOL; t0 = t; duree = 2300
            // Perching lasts between 5500 and 9000.
            dureePose = 5500 + (hasard.nextDouble() * 3500).toLong()
            vu = false
        }
    }

    /**
     * Backdating t0 by 1200 starts DEPART at u ≈ 0.71 of its 1700 span, so the bird is already
     * partway out and its weight is already zero. Any tool vanishes at once.
     */
    fun chasser(t: Long) { if (etat != Etat.ABSENT) { etat = Etat.DEPART; t0 = t - 1200; outilType = null } }

    private fun perche() = if (cote > 0) doubleArrayOf(283.0, 20.0) else doubleArrayOf(121.0, 24.0)
    private fun sortie() = if (cote > 0) doubleArrayOf(470.0, -70.0) else doubleArrayOf(-70.0, -70.0)
    /**
     * Quadratic Bézier; at t = 0.5 it returns 0.25a + 0.5b + 0.25c.
     */
    private fun bez(a: DoubleArray, b: DoubleArray, c: DoubleArray, t: Double): DoubleArray {
        val u = 1 - t
        return doubleArrayOf(u * u * a[0] + 2 * u * t * b[0] + t * t * c[0], u * u * a[1] + 2 * u * t * b[1] + t * t * c[1])
    }
    /**
     * Transforms are set on these shared nodes, so each bird's pose persists between visits.
     */
    private val doc get() = if (type == "hibou") hibou else mesange

    /**
     * Needs at least two "aile" nodes; the first turns by -a and the second by +a, which makes the
     * flap symmetric.
     */
    private fun ailes(a: Double) {
        val l = doc.racine.trouverTous("aile")
        if (l.size < 2) return
        val (g, d) = if (type == "hibou") Pair(-8.0 to -24.0, 8.0 to -24.0) else Pair(-6.0 to -14.0, 6.0 to -14.0)
        l[0].tr = rotation(-a, g.first, g.second)
        l[1].tr = rotation(a, d.first, d.second)
    }
    private fun rotation(deg: Double, cx: Double, cy: Double): AffineTransform =
        AffineTransform().apply { rotate(Math.toRadians(deg), cx, cy) }
    private fun tete(deg: Double) { doc.racine.trouver("tete")?.tr = rotation(deg, 0.0, -28.0) }
    /**
     * Either shifts every pupil sideways by dx or scales it 1.5× about its own centre.
     */
    private fun pupilles(dx: Double, grossir: Boolean) {
        doc.racine.trouverTous("pup").forEach { o ->
            val cx = o.num("cx")
            val cy = o.num("cy")
            o.tr = if (grossir) AffineTransform().apply { translate(cx, cy); scale(1.5, 1.5); translate(-cx, -cy) }
                   else AffineTransform.getTranslateInstance(dx, 0.0)
        }
    }

    private var vu = false

    /** Si [occupe], la visite prévue est repoussée de 8 s au lieu de commencer. */
    fun maj(t: Long, occupe: Boolean) {
        if (etat == Etat.ABSENT) {
            if (freq != FreqParasites.JAMAIS && t > aVenir) {
                if (occupe) aVenir = t + 8_000 else venir(t)
            }
            poids = 0.0; majOutil(t); return
        }
        val dt = t - t0
        sc = if (type == "hibou") 1.15 else 1.05
        var p: DoubleArray
        val s = cote
        enVol = false
        when (etat) {
            Etat.VOL -> {
                val u = min(1.0, dt.toDouble() / duree)
                // Ease-out: u = 0.5 gives e ≈ 0.78.
                val e = 1 - (1 - u).pow(2.2)
                // The control point leans 60 toward the perch side.
                p = bez(sortie(), doubleArrayOf(200.0 + s * 60, -90.0), perche(), e)
                ailes(sin(dt / 38.0) * 52); enVol = true; tete(0.0); pupilles(0.0, false)
                if (u >= 1.0) { etat = Etat.POSE; t0 = t }
            }
            Etat.POSE -> {
                // The bird sinks 3 units and its weight ramps to 1 over the first 500.
                val pc = perche(); val r = min(1.0, dt / 500.0)
                p = doubleArrayOf(pc[0], pc[1] + 3 * r); ailes(10 + sin(dt / 700.0) * 2)
                poids = r; tete(sin(dt / 1100.0) * 10); pupilles(0.0, false)
                // The tool's arrival (OUTIL_ARRIVE, 2300) matches the 2300 of MENACE, so the tool
                // reaches the bird as SURSAUT begins.
                if (dt > dureePose) { etat = Etat.MENACE; t0 = t; lancerOutil(t) }
            }
            Etat.MENACE -> {
                val pc = perche(); p = doubleArrayOf(pc[0], pc[1] + 3)
                poids = 1.0; ailes(10.0)
                val u = min(1.0, dt / 2300.0)
                // The gaze turns toward the side; the head trembles with an amplitude that grows
                // as u².
                pupilles(s * 1.8, false); tete(s * 8 + sin(dt / 60.0) * u * u * 4)
                if (dt >= 2300) { etat = Etat.SURSAUT; t0 = t; outilEtat = "salue"; outilT0 = t; surCri() }
            }
            Etat.SURSAUT -> {
                val u = min(1.0, dt / 380.0)
                // Hops up by 18 at u = 0.5 and lands back by u = 1.
                val pc = perche(); p = doubleArrayOf(pc[0], pc[1] + 3 - sin(Math.PI * u) * 18.0)
                poids = 1 - u; ailes(sin(dt / 30.0) * 60); pupilles(0.0, true)
                if (u >= 1.0) { etat = Etat.DEPART; t0 = t }
            }
            else -> {
                // Ease-in (e = u²) toward the side opposite the perch.
                val u = min(1.0, dt / 1700.0); val e = u * u; val pc = perche()
                p = bez(doubleArrayOf(pc[0], pc[1] + 3), doubleArrayOf(200.0 - s * 40, -100.0),
                        doubleArrayOf(if (s > 0) -80.0 else 480.0, -80.0), e)
                // The weight reaches 0 by u = 0.25.
                ailes(sin(dt / 36.0) * 55); poids = max(0.0, 1 - u * 4); enVol = true; pupilles(0.0, false)
                // The next visit is scheduled without the caps used elsewhere. majOutil still
                // runs, so a retreating tool keeps moving.
                if (u >= 1.0) { etat = Etat.ABSENT; aVenir = if (freq == FreqParasites.JAMAIS) Long.MAX_VALUE else t + delai(); poids = 0.0; enVol = false; majOutil(t); return }
            }
        }
        px = p[0]; py = p[1]
        // Seule la tige qui porte l'oiseau ploie sous son poids
        val tg = if (cote > 0) tigeD else tigeG
        // Both rods are reset each frame so only the occupied one bends.
        tigeD.tr = AffineTransform(); tigeG.tr = AffineTransform()
        // Pivots at (200, 88); a weight of 0.5 on the right rod gives 1.1°.
        tg.tr = rotation(cote * poids * 2.2, 200.0, 88.0)
        majOutil(t)
    }

    private fun lancerOutil(t: Long) {
        outilType = listOf("main", "balai", "tapette")[hasard.nextInt(3)]
        outilEtat = "arrive"; outilT0 = t
    }

    private fun majOutil(t: Long) {
        // Without a tool it returns early and leaves ox and oy unchanged.
        val ty = outilType ?: return; val pc = perche(); val s = cote; val dt = t - outilT0
        var off = 0.0; var rot = 0.0; var dy = 0.0
        when (outilEtat) {
            "arrive" -> { val u = min(1.0, dt / OUTIL_ARRIVE.toDouble())
                // Approche (0→0.45), hésitation (0.45→0.7), puis arrivée finale
                val e = when { u < .45 -> .6 * (u / .45).pow(1.6); u < .7 -> .6 + .03 * sin(u * 60); else -> .6 + .4 * ((u - .7) / .3).pow(2.0) }
                // off shrinks from 250 to 0; at u = 0.45, e = 0.6 gives off = 100. The broom also
                // starts tilted by -8°.
                off = (1 - e) * 250; rot = sin(dt / 110.0) * 4 * (1 - e) + (if (ty == "balai") -8 * (1 - e) else 0.0); dy = sin(dt / 260.0) * 5 * (1 - e) }
            "recule" -> { val u = min(1.0, dt / 900.0); off = u * u * 300; rot = sin(dt / 120.0) * 6 * (1 - u); if (u >= 1.0) { outilType = null; return } }
            "salue" -> { off = -6 * max(.0, 1 - dt / 200.0); rot = sin(dt / 75.0) * (if (ty == "balai") 18 else 11)
                         // After 1500 of waving it retreats; after 900 more outilType is cleared
                         // and the tool disappears.
                         dy = sin(dt / 150.0) * 3; if (dt > 1500) { outilEtat = "recule"; outilT0 = t } }
        }
        // The tool sits 26 + off outward from the perch, on the bird's side.
        ox = pc[0] + s * (26 + off); oy = pc[1] - 6 + dy; orot = rot
    }
    private var orot = 0.0

    /** Intensité de la visite en cours, selon l'état de l'oiseau. */
    fun niveauVisite(t: Long): Double = when (etat) {
        // Rises to 0.25 only in the last 30% of the flight in.
        Etat.VOL -> if (t - t0 > duree * 0.7) 0.25 else 0.0
        // Oscillates between 0.55 and 0.95.
        Etat.POSE, Etat.MENACE -> 0.55 + 0.4 * abs(sin(t / 900.0))
        Etat.SURSAUT -> 0.8
        Etat.DEPART -> poids * 0.6
        else -> 0.0
    }

    fun peindre(g0: Graphics2D) {
        mat.peindre(g0)
        val ty = outilType
        if (etat != Etat.ABSENT) {
            // A copy keeps translate and scale from affecting g0.
            val g = g0.create() as Graphics2D
            g.translate(px, py); g.scale(sc, sc)
            doc.peindre(g)
            if (etat == Etat.SURSAUT) { g.font = Font("SansSerif", Font.BOLD, 22); g.color = Color(255, 210, 58); g.drawString("!", -4, -50) }
            g.dispose()
        }
        if (ty != null) {
            val g = g0.create() as Graphics2D
            // scale(cote, 1) mirrors the tool for the left perch.
            g.translate(ox, oy); g.scale(cote.toDouble(), 1.0); g.rotate(Math.toRadians(orot))
            // getValue throws for an unknown key; lancerOutil only picks keys present in outils.
            outils.getValue(ty).peindre(g)
            g.dispose()
        }
    }
    companion object {
        const val SVG_ANTENNE = ""
        const val OUTIL_ARRIVE = 2300L
    }
    /**
     * Called once when SURSAUT begins; does nothing by default.
     */
    var surCri: () -> Unit = {}
    /**
     * Reads /tele/<nom>.svg from the classpath as UTF-8; a missing file throws.
     */
    private fun res(nom: String): DocSvg = DocSvg.analyser(Antenne::class.java.getResourceAsStream("/tele/$nom.svg")!!.use { it.readBytes() }.toString(Charsets.UTF_8))
}
