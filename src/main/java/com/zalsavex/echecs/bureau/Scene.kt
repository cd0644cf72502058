package com.zalsavex.echecs.bureau

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import javax.swing.JPanel

/**
 * Surface de travail : cadres disposés librement, aimantés à une grille
 * pendant le déplacement et le dimensionnement quand l'aimantation est
 * active.
 *
 * Géré manuellement (pas de layout manager) pour pouvoir superposer les
 * cadres.
 */
class Scene : JPanel(null) {

    /**
     * Kept in sync with the Swing children by ajouter/enlever; the z-order relies on it.
     */
    val cadres = ArrayList<CadreWidget>()
    var surChange: () -> Unit = {}

    /** Pas de la grille en pixels. */
    var grille = 16

    /** Aimantation à la grille activée ? */
    var grilleActive = true

    /** Points de grille visibles, seulement pendant le geste. */
    var montrerGrille = false

    init {
        isOpaque = true
        background = Color(0x26, 0x24, 0x21)
        grille = 16
        grilleActive = true
    }

    // --- composition ---------------------------------------------------------

    fun ajouter(c: CadreWidget) {
        // add must come before ranger: setComponentZOrder requires c to already be a child.
        cadres.add(c)
        add(c)
        c.surChange = { surChange() }
        ranger()
        doLayout()
    }

    fun enlever(c: CadreWidget) {
        cadres.remove(c)
        remove(c)
        revalidate(); repaint()
    }

    /** Place le cadre juste derrière les cadres « devant », s'il n'en fait
     *  pas partie. */
    fun devant(c: CadreWidget) {
        if (!c.ap.devant) {
            // Assumes the "front" frames occupy the first indices; c goes just behind them.
            val i = cadres.count { it.ap.devant }
            setComponentZOrder(c, i)
        }
    }

    /** Ordonne la superposition : les cadres « devant » passent au
     *  premier plan. */
    fun ranger() {
        // Pushes each frame to the back in turn, front ones first, so they end up ahead of the
        // rest. The second loop then brings them to index 0, where Swing paints last.
        for (c in cadres.sortedBy { if (it.ap.devant) 0 else 1 }) {
            setComponentZOrder(c, componentCount - 1)
        }
        for (c in cadres.filter { it.ap.devant }) {
            setComponentZOrder(c, 0)
        }
    }

    /**
     * Size in pixels from the fractions. Example for a 1000 px width, fx=0.1234, fw=0.25:
     * 373-123=250.
     */
    private fun taille(c: CadreWidget): Dimension {
        // géométrie en cellules pures : le bord droit de l'un est le bord
        // gauche du suivant, donc aucun écart parasite ne peut apparaître
        val w = maxOf(1, Math.round((c.fx + c.fw) * width).toInt()
                       - Math.round(c.fx * width).toInt())
        val h = maxOf(1, Math.round((c.fy + c.fh) * height).toInt()
                       - Math.round(c.fy * height).toInt())
        if (!c.carre) return Dimension(w, h)
        // Example of a square with border 1 and a title in 300×320: extra=20, bar=20, s=min(280,
        // 280)=280, so 300×320.
        val extra = 2 * (9 + c.ap.bordure)
        val barre = if (c.ap.titre) 20 else 0
        val s = minOf(w - extra, h - extra - barre).coerceAtLeast(60)
        return Dimension(s + extra, s + extra + barre)
    }

    /** Place chaque cadre selon sa fraction de la surface. Les effets de
     *  bord (carré qui s'ajuste) n'altèrent jamais la valeur stockée. */
    override fun doLayout() {
        // With no size yet, the fractions would give zero boxes; the previous placement is kept.
        if (width <= 0 || height <= 0) return
        for (c in cadres) {
            val d = taille(c)
            c.setBounds(
                Math.round(c.fx * width).toInt(),
                Math.round(c.fy * height).toInt(),
                d.width, d.height)
        }
    }

    /** Mémorise la géométrie du cadre en fractions de la surface. */
    private fun memoriser(c: CadreWidget) {
        // Avoids a division by zero before the first layout.
        if (width <= 0 || height <= 0) return
        c.fx = c.x.toDouble() / width; c.fy = c.y.toDouble() / height
        c.fw = c.width.toDouble() / width; c.fh = c.height.toDouble() / height
    }

    // --- grille --------------------------------------------------------------

    private fun alignerSurGrille(v: Int): Int =
        if (grilleActive && grille > 1) Math.round(v.toDouble() / grille).toInt() * grille
        else v

    /** Fin du geste : efface la grille. */
    fun finGeste() { departs = null; if (montrerGrille) { montrerGrille = false; repaint() } }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // The loop advances by grille, which must be strictly positive.
        if (!montrerGrille || !grilleActive) return
        // A copy of the Graphics, so the colour does not leak to the caller's painting.
        val g2 = g.create() as Graphics2D
        g2.color = Color(255, 255, 255, 40)
        var x = 0
        while (x <= width) {
            var y = 0
            while (y <= height) { g2.fillRect(x, y, 2, 2); y += grille }
            x += grille
        }
        g2.dispose()
    }

    // --- déplacement ----------------------------------------------------------

    /** Déplace un cadre vers (x, y) en s’aimantant à la grille. */
    fun deplacer(c: CadreWidget, x: Int, y: Int) {
        montrerGrille = true
        val mx = Math.max(0, width - c.width)
        val my = Math.max(0, height - c.height)
        // aimante le bord dont le déplacement force la moindre correction
        fun ali(v: Int, taille: Int, max: Int): Int {
            val a = alignerSurGrille(v)
            val b = alignerSurGrille(v + taille) - taille
            return (if (kotlin.math.abs(a - v) <= kotlin.math.abs(b - v)) a else b).coerceIn(0, max)
        }
        c.setLocation(ali(x, c.width, mx), ali(y, c.height, my))
        memoriser(c)
    }

    // --- redimensionnement par bords ------------------------------------------

    /** Redimensionne un cadre par ses bords (f : 1 gauche, 2 droite,
     *  4 haut, 8 bas), aimantés à la grille.
     *  - sans adaptation : seul ce cadre change ;
     *  - en mode adaptatif : les voisins en contact sont repoussés dans
     *    le respect de leurs tailles mini, et le geste est borné à la
     *    course possible. */
    fun redimensionnerBords(c: CadreWidget, d: Rectangle, f: Int, dx: Int, dy: Int) {
        montrerGrille = true
        val dep = departs
        // departs is null outside a debutGeste/finGeste pair, and hidden frames are not in it; in
        // both cases the frame is resized alone.
        if (!adaptatif || dep == null || dep[c] == null) {
            // sans adaptation : seul ce cadre change
            val r = calculer(c, d, f, dx, dy)
            c.setBounds(r); memoriser(c); c.revalidate(); c.repaint()
            return
        }
        // adaptatif : plus grande part de la course autorisée (recherche)
        var plan = planifier(c, calculer(c, d, f, dx, dy), dep)
        // Binary search on the fraction of the delta that still gives a valid plan; 12 halvings
        // give a precision of 1/4096 of the gesture.
        if (plan == null) {
            var bas = 0.0; var haut = 1.0
            repeat(12) {
                val m = (bas + haut) / 2
                if (planifier(c, calculer(c, d, f, (dx * m).toInt(), (dy * m).toInt()), dep) != null)
                    bas = m else haut = m
            }
            // Even a zero delta can fail, because of grid snapping or minimum sizes; c and its
            // neighbours then return to their starting bounds.
            plan = planifier(c, calculer(c, d, f, (dx * bas).toInt(), (dy * bas).toInt()), dep)
                ?: dep   // aucun pas valide : on reste au départ
        }
        // Only geometries that actually changed are applied, which avoids needless revalidations.
        for ((o, r) in plan) if (o.bounds != r) {
            o.setBounds(r); memoriser(o); o.revalidate(); o.repaint()
        }
    }

    /** Adaptation des blocs voisins lors d'un redimensionnement. */
    var adaptatif: Boolean
        get() = Prefs.bool("blocsAdaptatifs", true)
        set(v) = Prefs.mettre("blocsAdaptatifs", v)

    /** Géométries au début du geste (mémoire du repoussement). */
    private var departs: Map<CadreWidget, Rectangle>? = null

    fun debutGeste() {
        // Copies of the bounds: setBounds during the gesture does not alter these references.
        departs = cadres.filter { it.isVisible }.associateWith { Rectangle(it.bounds) }
    }

    // --- planification ----------------------------------------------------------

    private fun miniL(c: CadreWidget): Int = if (c.carre) 100 else 56
    private fun miniH(c: CadreWidget): Int = if (c.carre) 60 else 30

    /** Calcule les nouvelles géométries de c (placé en r) et des voisins
     *  qu'il repousse. Retourne null si r sort de la surface, si un voisin
     *  carré devrait bouger, si une taille mini serait cassée ou si c
     *  recouvrirait un cadre (l'appelant rétrécit alors la demande). */
    fun planifier(c: CadreWidget, r: Rectangle, depart: Map<CadreWidget, Rectangle>): Map<CadreWidget, Rectangle>? {
        val d = depart[c] ?: return null
        // Contact radius: a neighbour whose facing edge lies within 24 px of c's starting edge is
        // treated as touching, so it follows that edge. A farther neighbour is only pushed once
        // the edge reaches it.
        if (r.x < 0 || r.y < 0 || r.x + r.width > width || r.y + r.height > height) return null
        val borne = 24   // rayon de contact (px)
        val plan = linkedMapOf<CadreWidget, Rectangle>().apply { put(c, r) }
        for ((o, o0) in depart) {
            // Neighbours that already overlapped c at the start are left where they are.
            if (o == c || o0.intersects(d)) continue       // seuls les voisins sans recouvrement avec c bougent
            var x1 = o0.x; var y1 = o0.y
            var x2 = o0.x + o0.width; var y2 = o0.y + o0.height
            // chevauchement des projections verticales / horizontales
            fun chevH() = minOf(y2, r.y + r.height) > maxOf(y1, r.y) - borne ||
                minOf(y2, d.y + d.height) > maxOf(y1, d.y) - borne
            fun chevV() = minOf(x2, r.x + r.width) > maxOf(x1, r.x) - borne ||
                minOf(x2, d.x + d.width) > maxOf(x1, d.x) - borne
            val dD = d.x + d.width; val rD = r.x + r.width
            val dB = d.y + d.height; val rB = r.y + r.height
            // Only the first matching side applies, so each neighbour moves by one edge at most.
            // Example for a neighbour on the right: if its left edge is within 24 px of c's old
            // right edge, it jumps to c's new right edge, even when c shrinks; otherwise it moves
            // only as far as c's new right edge when that edge passes it.
            when {
                o0.x >= dD - borne && chevH() ->
                    if (rD != dD) x1 = if (kotlin.math.abs(x1 - dD) <= borne) rD else maxOf(x1, rD)
                o0.x + o0.width <= d.x + borne && chevH() ->
                    if (r.x != d.x) x2 = if (kotlin.math.abs(x2 - d.x) <= borne) r.x else minOf(x2, r.x)
                o0.y >= dB - borne && chevV() ->
                    if (rB != dB) y1 = if (kotlin.math.abs(y1 - dB) <= borne) rB else maxOf(y1, rB)
                o0.y + o0.height <= d.y + borne && chevV() ->
                    if (r.y != d.y) y2 = if (kotlin.math.abs(y2 - d.y) <= borne) r.y else minOf(y2, r.y)
            }
            val n = Rectangle(x1, y1, x2 - x1, y2 - y1)
            if (n == o0) { plan[o] = n; continue }
            // Square neighbours are never resized, so any push on them rejects the whole plan.
            if (o.carre || n.width < miniL(o) || n.height < miniH(o)) return null
            plan[o] = n
        }
        // refuse un recouvrement avec c qui n'existait pas au départ
        val fin = depart.mapValues { (o, a) -> plan[o] ?: a }
        // Only pairs involving c are checked: a new overlap between two neighbours is accepted.
        for ((o, a) in fin) for ((p, b) in fin) {
            if (o != p && (o == c || p == c) && a.intersects(b) && !depart.getValue(o).intersects(depart.getValue(p)))
                return null
        }
        return plan
    }

    /** Géométrie calculée UNIQUEMENT à partir du point de départ absolu
     *  (bounds + delta). Reproductible, un geste n'accumule rien. */
    private fun calculer(c: CadreWidget, d: Rectangle, f: Int, dx: Int, dy: Int): Rectangle {
        var (gx, dr, ht, bs) = listOf(d.x, d.x + d.width, d.y, d.y + d.height)
        val mini = if (c.carre) 100 else 56
        // Each edge is clamped so it keeps the minimum size from the opposite edge and stays
        // inside the surface.
        if (f and 1 != 0) gx = alignerSurGrille(d.x + dx).coerceIn(0, dr - mini)
        if (f and 2 != 0) dr = alignerSurGrille(d.x + d.width + dx).coerceIn(gx + mini, width)
        val miniH = if (c.carre) 60 else 30
        if (f and 4 != 0) ht = alignerSurGrille(d.y + dy).coerceIn(0, bs - miniH)
        if (f and 8 != 0) bs = alignerSurGrille(d.y + d.height + dy).coerceIn(ht + miniH, height)
        var w = dr - gx
        var h = bs - ht
        if (c.carre) {
            val barre = if (c.ap.titre) 20 else 0
            // le carré suit l'axe modifié, ou le plus petit côté si les
            // deux axes sont modifiés
            val s = when {
                // f and 3 covers the left/right edges, f and 12 covers the top/bottom edges.
                f and 3 != 0 && f and 12 == 0 -> w      // bords gauche/droit seuls
                f and 12 != 0 && f and 3 == 0 -> h - barre
                else -> minOf(w, h - barre)
            }.coerceAtLeast(100)
            w = s; h = s + barre
            // ancre le bord qui N'A PAS été manipulé
            if (f and 1 != 0) gx = dr - w
            if (f and 4 != 0) ht = bs - h
        }
        return Rectangle(gx, ht, w, h)
    }

    /** Redimensionne par le coin bas-droit, dans les limites de la
     *  surface. Un panneau carré garde ses proportions. */
    fun redimensionner(c: CadreWidget, w0: Int, h0: Int) {
        var w = w0.coerceIn(if (c.carre) 100 else 56, Math.max(100, width - c.x))
        var h = h0.coerceIn(40, Math.max(60, height - c.y))
        if (c.carre) {
            // carré parfait : le côté suit l’axe le plus en retrait
            val barre = if (c.ap.titre) 20 else 0
            val s = minOf(w, h - barre).coerceAtLeast(100)
            w = s; h = s + barre
        }
        c.setSize(w, h)
        memoriser(c)
        c.revalidate(); c.repaint()
    }

    // --- placement automatique ---------------------------------------------------

    /** Place un cadre sans recouvrir les autres, au plus près de sa
     *  position ; il est rétréci si rien ne tient. */
    fun placerAutour(c: CadreWidget) {
        val autres = cadres.filter { it != c && it.isVisible }.map { it.bounds }
        var w = c.width; var h = c.height
        val ratio = if (c.carre) 1.0 else 0.0
        for (essai in 0 until 12) {
            // Candidates: the surface edges and every position flush against the side of another
            // frame.
            val xs = sortedSetOf(0, width - w)
            for (a in autres) { xs += a.x + a.width; xs += a.x - w; xs += a.x; xs += a.x + a.width - w }
            val ys = sortedSetOf(0, height - h)
            for (a in autres) { ys += a.y + a.height; ys += a.y - h; ys += a.y; ys += a.y + a.height - h }
            var meilleur: Rectangle? = null; var dist = Double.MAX_VALUE
            for (x in xs) for (y in ys) {
                val r = Rectangle(x, y, w, h)
                if (libre(autres, r)) {
                    // The nearest free spot by Euclidean distance from the current position.
                    val d = Math.hypot((x - c.x).toDouble(), (y - c.y).toDouble())
                    if (d < dist) { dist = d; meilleur = r }
                }
            }
            if (meilleur != null) {
                var r = meilleur!!
                // les blocs non carrés s'étirent par pas de grille, jusqu'à
                // 1,6 fois leur taille, sans jamais toucher d'autre cadre
                if (!c.carre) {
                    var e = Rectangle(r)
                    // The stretch can exceed 1.6 times by up to one grid step; it measures against
                    // the original size of c.
                    while (e.x + e.width < width && libre(autres, Rectangle(e.x, e.y, e.width + grille, e.height)) && e.width < c.width * 1.6)
                        e = Rectangle(e.x, e.y, e.width + grille, e.height)
                    while (e.y + e.height < height && libre(autres, Rectangle(e.x, e.y, e.width, e.height + grille)) && e.height < c.height * 1.6)
                        e = Rectangle(e.x, e.y, e.width, e.height + grille)
                    r = e
                }
                c.setBounds(r.x, r.y, r.width, r.height)
                memoriser(c)

                c.revalidate(); c.repaint(); return
            }
            // si rien ne tient : on RÉTRÉCIT le cadre plutôt que de le
            // superposer
            w = (w * 0.85).toInt().coerceAtLeast(100)
            h = if (c.carre) w + (if (c.ap.titre) 20 else 0) else (h * 0.85).toInt().coerceAtLeast(60)
        }
    }

    // --- aimantation de proximité -------------------------------------------------

    /** Colle un cadre aux bords de la surface et aux autres cadres quand
     *  il passe à moins de 14 px. */
    fun coller(c: CadreWidget) {
        val seuil = 14
        var x = c.x
        var y = c.y
        val bords = mutableListOf<Rectangle>()
        bords += Rectangle(0, 0, width, height)                 // bord d’écran
        bords += cadres.filter { it != c && it.isVisible }.map { it.bounds }
        // Frames are handled in order: a later snap overrides an earlier one on the same axis.
        for (r in bords) {
            // bords de l’écran, vus de l’intérieur
            if (r == Rectangle(0, 0, width, height)) {
                if (x < seuil) x = 0
                else if (width - (x + c.width) < seuil) x = width - c.width
                if (y < seuil) y = 0
                else if (height - (y + c.height) < seuil) y = height - c.height
            } else {
                // côtés côte à côte : contre les bords extérieurs de r
                if (kotlin.math.abs(x - (r.x + r.width)) < seuil) x = r.x + r.width
                else if (kotlin.math.abs(x + c.width - r.x) < seuil) x = r.x - c.width
                if (kotlin.math.abs(y - (r.y + r.height)) < seuil) y = r.y + r.height
                else if (kotlin.math.abs(y + c.height - r.y) < seuil) y = r.y - c.height
            }
        }
        // The final clamp cancels any snap that would push the frame out of the surface.
        c.setLocation(x.coerceIn(0, maxOf(0, width - c.width)), y.coerceIn(0, maxOf(0, height - c.height)))
        memoriser(c)
    }

    /** Libre : pas de recouvrement, dans les limites. */
    private fun libre(autres: List<Rectangle>, r: Rectangle): Boolean {
        if (r.x < 0 || r.y < 0 || r.x + r.width > width || r.y + r.height > height) return false
        return autres.none { it.intersects(r) }
    }
}
