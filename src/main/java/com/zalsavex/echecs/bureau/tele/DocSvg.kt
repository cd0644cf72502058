package com.zalsavex.echecs.bureau.tele

import java.awt.BasicStroke
import java.awt.Color
import java.awt.LinearGradientPaint
import java.awt.MultipleGradientPaint
import java.awt.Paint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.TexturePaint
import java.awt.geom.AffineTransform
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.util.HashMap
import java.util.IdentityHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.ceil
import org.w3c.dom.Element

/**
 * Rendu d'un sous-ensemble de SVG : le document est d'abord transformé en une arborescence,
 * puis chaque élément est dessiné dans l'ORDRE du document (ce qui assure l'empilement voulu),
 * avec ses dégradés, motifs, découpes, transformations et opacités. Les éléments `<animate>`
 * sont ignorés.
 *
 * Tout se passe dans l'espace du document SVG.
 */
class DocSvg(
    val racine: Noeud,
    val degrades: MutableMap<String, DefDegrade>,
    val motifs: MutableMap<String, Pair<Noeud, Rectangle2D>>,  // id → (pattern, tuile)
    val decoupes: MutableMap<String, Noeud>,                    // id → clipPath
) {
    /** Cache des motifs rastérisés (un pattern est généré une seule fois par id). */
    private val cacheMotifs = HashMap<String, Paint>()

    /** Cache des formes découpées (clipPath) — recalculées sinon à chaque frame. */
    private val cacheDecoupes = IdentityHashMap<Noeud, Shape>()

    fun peindre(g: java.awt.Graphics2D) = peindre(g, racine, StyleSvg())

    fun peindre(g: java.awt.Graphics2D, n: Noeud, parent: StyleSvg) {
        if (n.cache || n.balise == "defs" || n.balise == "clipPath" || n.balise == "pattern" ||
            n.balise == "linearGradient" || n.balise == "radialGradient") return   // non rendu (définitions, nœuds masqués)
        if (n.attrs["display"] == "none") return
        val e = fusion(parent, n)
        val ancienne = g.transform
        // Transform and clip are saved before any change and restored on every exit path,
        // including the early returns for text and custom painters.
        val ancienClip = g.clip                 // préserver l'état du parent
        g.transform(n.tr)
        // The clip is applied after this node's transform and intersected with the inherited clip,
        // so clipPath children are read in this node's coordinates.
        n.attrs["clip-path"]?.let { ref -> idRef(ref)?.let { decoupes[it]?.let { c -> g.clip(formeDecoupe(c)) } } }
        when (n.balise) {
            "text" -> { texte(g, n, e); g.transform = ancienne; g.clip = ancienClip; return }
            "g", "svg" -> if (n.figer) peindreFige(g, n, e) else n.enfants.forEach { peindre(g, it, e) }
            else -> {
                // A custom painter replaces shape drawing for this node entirely.
                n.peintre?.let { it(g); g.transform = ancienne; g.clip = ancienClip; return }
                forme(n)?.let { dessiner(g, it, e) }
            }
        }
        g.transform = ancienne
        g.clip = ancienClip
    }

    /** Boîte englobante (document) du sous-arbre (pour pré-rasteriser un groupe figé). */
    private fun bornes(n: Noeud, tr: AffineTransform, e: StyleSvg, frc: java.awt.font.FontRenderContext, acc: Rectangle2D?): Rectangle2D? {
        var a = acc
        for (c in n.enfants) {
            if (c.balise == "defs" || c.balise == "clipPath" || c.balise == "pattern") continue
            val t = AffineTransform(tr).apply { concatenate(c.tr) }
            val s = fusion(e, c)
            // A nested group contributes its children's bounds with its transform composed, not a
            // shape of its own.
            if (c.balise == "g") { a = bornes(c, t, s, frc, a); continue }
            val estTexte = c.balise == "text"
            val b = (if (estTexte) contourTexte(c, s, frc) else forme(c))?.let { t.createTransformedShape(it).bounds2D } ?: continue
            // The stroke margin comes from the child's own stroke-width, defaulting to 2, plus 2
            // units; a text, with no shape of its own, takes the inherited stroke width. With the
            // default, bounds grow by 4 units on every side.
            val m = (if (estTexte) s.sw else c.num("stroke-width", 2.0)) + 2
            val bb = Rectangle2D.Double(b.x - m, b.y - m, b.width + 2 * m, b.height + 2 * m)
            a = a?.apply { add(bb) } ?: bb
        }
        return a
    }

    /**
     * `<g>` figé : on le pré-rasterise une fois dans une image, puis on la plaque au lieu de
     * re-dessiner tous les chemins vectoriels à chaque frame. L'image est refaite quand
     * l'échelle change.
     */
    private fun peindreFige(g: java.awt.Graphics2D, n: Noeud, e: StyleSvg) {
        val t = g.transform
        // The square root of the determinant's absolute value gives the uniform scale of the
        // current transform, e.g. scale(1.5) gives determinant 2.25 and scale 1.5. It is clamped
        // to 0.05..8 so the cached image stays bounded.
        val echelle = kotlin.math.sqrt(kotlin.math.abs(t.determinant)).coerceIn(0.05, 8.0)
        // Quantizing lets small zoom changes reuse the image. Scales 1.50 and 1.51 both give key
        // 36, so no re-rasterization happens.
        val cle = (echelle * 24).toInt().coerceAtLeast(1)          // échelle quantifiée par pas de 1/24
        if (n.cacheImg == null || n.cacheCle != cle) {
            val b = bornes(n, AffineTransform(), e, g.fontRenderContext, null) ?: return
            val k = cle / 24.0 // px par unité document
            // Bounds of 100×50 document units at k = 1.5 give a 150×75 pixel image. Each side is
            // capped at 4096 pixels.
            val w = ceil(b.width * k).toInt().coerceIn(1, 4096)
            val h = ceil(b.height * k).toInt().coerceIn(1, 4096)
            val img = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB_PRE)
            val gi = img.createGraphics()
            gi.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            gi.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            gi.scale(k, k); gi.translate(-b.x, -b.y)               // repère document
            n.enfants.forEach { peindre(gi, it, e) }
            gi.dispose()
            n.cacheImg = img; n.cacheCle = cle; n.cacheX = b.x; n.cacheY = b.y
        }
        val img = n.cacheImg ?: return
        val k = n.cacheCle / 24.0
        val vieux = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The current transform already holds the scale, so the image is shrunk by 1/k and placed
        // at the cached document origin to land where the vectors would have been.
        g.drawImage(img, AffineTransform(1 / k, 0.0, 0.0, 1 / k, n.cacheX, n.cacheY), null)
        // When the previous hint was null it is not restored, because a null hint value cannot be
        // set.
        if (vieux != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, vieux)
    }

    private fun formeDecoupe(d: Noeud): Shape =
        cacheDecoupes.getOrPut(d) {
            val a = Area()
            // Each child's own transform is applied; the clipPath element's transform is not.
            for (c in d.enfants) forme(c)?.let { a.add(Area(c.tr.createTransformedShape(it))) }
            a
        }

    private fun idRef(s: String): String? = Regex("url\\(#([^)]+)\\)").find(s)?.groupValues?.get(1)

    private fun fusion(p: StyleSvg, n: Noeud): StyleSvg {
        val a = n.attrs
        // Ne créer une copie que si l'élément définit réellement un attribut de style.
        if (a.keys.none { it in PROPS }) return p
        return StyleSvg(
            fill = a["fill"] ?: p.fill,
            stroke = a["stroke"] ?: p.stroke,
            sw = a["stroke-width"]?.toDoubleOrNull() ?: p.sw,
            cap = a["stroke-linecap"]?.let { when (it) { "round" -> BasicStroke.CAP_ROUND; "square" -> BasicStroke.CAP_SQUARE; else -> BasicStroke.CAP_BUTT } } ?: p.cap,
            join = a["stroke-linejoin"]?.let { when (it) { "round" -> BasicStroke.JOIN_ROUND; "bevel" -> BasicStroke.JOIN_BEVEL; else -> BasicStroke.JOIN_MITER } } ?: p.join,
            dash = a["stroke-dasharray"]?.let {
                val v = it.trim().split(Regex("[ ,]+")).mapNotNull { s -> s.toFloatOrNull() }.toFloatArray()
                if (v.isNotEmpty()) v else p.dash
            } ?: p.dash,
            fillOp = a["fill-opacity"]?.toDoubleOrNull() ?: p.fillOp,
            strokeOp = a["stroke-opacity"]?.toDoubleOrNull() ?: p.strokeOp,
            opacite = p.opacite * (a["opacity"]?.toDoubleOrNull() ?: 1.0),
            fontFamily = a["font-family"]?.split(',')?.first()?.trim() ?: p.fontFamily,
            fontBold = a["font-weight"]?.let { it == "bold" || (it.toIntOrNull() ?: 400) >= 600 } ?: p.fontBold,
            fontSize = a["font-size"]?.toDoubleOrNull() ?: p.fontSize,
            anchor = a["text-anchor"] ?: p.anchor,
        )
    }

    private fun forme(n: Noeud): Shape? = when (n.balise) {
        "rect" -> {
            // rx falls back to ry. RoundRectangle2D takes arc diameters, hence rx * 2.
            val rx = n.num("rx", n.num("ry")); val w = n.num("width"); val h = n.num("height")
            // A rectangle with zero or negative width or height is not drawn.
            if (w <= 0 || h <= 0) null
            else if (rx > 0) RoundRectangle2D.Double(n.num("x"), n.num("y"), w, h, rx * 2, rx * 2)
            else Rectangle2D.Double(n.num("x"), n.num("y"), w, h)
        }
        "circle" -> { val r = n.num("r"); Ellipse2D.Double(n.num("cx") - r, n.num("cy") - r, r * 2, r * 2) }
        "ellipse" -> { val rx = n.num("rx"); val ry = n.num("ry")
            Ellipse2D.Double(n.num("cx") - rx, n.num("cy") - ry, rx * 2, ry * 2) }
        "line" -> Line2D.Double(n.num("x1"), n.num("y1"), n.num("x2"), n.num("y2"))
        "path" -> n.forme ?: CheminSvg.analyser(n.attrs["d"] ?: "").also { n.forme = it }
        else -> null
    }

    private fun dessiner(g: java.awt.Graphics2D, f: Shape, e: StyleSvg) {
        val bornes = f.bounds2D
        // Lines are never filled, only stroked.
        if (f !is Line2D && e.fill != "none") paint(e.fill, bornes, e.fillOp * e.opacite)?.let {
            val vieux = g.composite
            // Combined opacity can leave 0..1 through the attributes, so it is clamped before
            // deriving the composite.
            g.composite = java.awt.AlphaComposite.SrcOver.derive(it.second.toFloat().coerceIn(0f, 1f))
            g.paint = it.first; g.fill(f); g.composite = vieux
        }
        if (e.stroke != "none" && e.sw > 0) paint(e.stroke, bornes, e.strokeOp * e.opacite)?.let {
            val vieux = g.composite
            g.composite = java.awt.AlphaComposite.SrcOver.derive(it.second.toFloat().coerceIn(0f, 1f))
            g.paint = it.first
            // Dashed strokes use a miter limit of 10 and start at dash phase 0.
            g.stroke = e.dash?.let { d -> BasicStroke(e.sw.toFloat(), e.cap, e.join, 10f, d, 0f) }
                ?: BasicStroke(e.sw.toFloat(), e.cap, e.join)
            g.draw(f); g.composite = vieux
        }
    }

    private fun texte(g: java.awt.Graphics2D, n: Noeud, e: StyleSvg) = dessiner(g, contourTexte(n, e, g.fontRenderContext), e)

    /** Contour du texte de n, placé selon x, y et l'ancrage. */
    private fun contourTexte(n: Noeud, e: StyleSvg, frc: java.awt.font.FontRenderContext): Shape {
        // Arial is mapped to the logical SansSerif font.
        val fam = if (e.fontFamily.equals("Arial", true)) "SansSerif" else e.fontFamily
        val style = if (e.fontBold) java.awt.Font.BOLD else java.awt.Font.PLAIN
        // The Font constructor takes an integer size, so the font is built at size 1 and derived
        // to the fractional size.
        val police = java.awt.Font(fam, style, 1).deriveFont(e.fontSize.toFloat())
        val gv = police.createGlyphVector(frc, n.texte)
        var x = n.num("x"); val y = n.num("y")
        val larg = gv.logicalBounds.width
        // A 40-unit-wide text with anchor middle starts 20 units left of x.
        if (e.anchor == "middle") x -= larg / 2 else if (e.anchor == "end") x -= larg
        return gv.getOutline(x.toFloat(), y.toFloat())
    }

    /** Paint résolu et opacité. Une référence `url(#id)` désigne un dégradé ou un motif ; sinon une couleur. */
    private fun paint(spec: String, b: Rectangle2D, op: Double): Pair<Paint, Double>? {
        if (spec == "none") return null
        idRef(spec)?.let { id ->
            degrades[id]?.let { return degrade(it, b) to op }
            motifs[id]?.let { return motif(id, it) to op }
            return null
        }
        val (c, sa) = couleur(spec)
        return c to (sa * op)
    }

    private fun degrade(d: DefDegrade, b: Rectangle2D): Paint {
        // fractions croissantes + couleurs, comme l'exige le moteur.
        val fr = FloatArray(d.stops.size); val co = Array<Color>(d.stops.size) { Color.BLACK }
        var dernier = -1f
        d.stops.forEachIndexed { i, (off, c, a) ->
            val o = off.coerceIn(0f, 1f).let { if (it <= dernier) dernier + 0.0001f else it }
            fr[i] = o; dernier = o
            // Stop alpha is stop-opacity times colour alpha, e.g. 0.5 × 255 gives 127.
            co[i] = Color(c.red, c.green, c.blue, (255 * a * (c.alpha / 255f)).toInt().coerceIn(0, 255))
        }
        // With fewer than two stops a gradient is not possible. The only stop's colour, or black
        // with no stops, is used instead.
        if (fr.size < 2) return co.firstOrNull() ?: Color.BLACK
        // Nudging can push the last fraction above 1, so all fractions are rescaled to end at 1.
        if (fr.last() > 1f) { val k = 1f / fr.last(); for (i in fr.indices) fr[i] *= k }
        // objectBoundingBox : on transforme l'espace unité (0..1) par la boîte de l'élément.
        val bw = if (b.width > 0) b.width else 1.0; val bh = if (b.height > 0) b.height else 1.0
        // Maps the unit square onto the shape's bounds. A zero width or height is replaced by 1 so
        // the transform stays invertible.
        val tf = AffineTransform(bw, 0.0, 0.0, bh, b.x, b.y)
        return if (d.radial) {
            val cx = u(d, "cx", 0.5); val cy = u(d, "cy", 0.5); val r = u(d, "r", 0.5)
            RadialGradientPaint(Point2D.Double(cx, cy), r.toFloat(), Point2D.Double(cx, cy),
                fr, co, MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, tf)
        } else {
            val x1 = u(d, "x1", 0.0); val y1 = u(d, "y1", 0.0); val x2 = u(d, "x2", 1.0); val y2 = u(d, "y2", 0.0)
            // Equal start and end points give a zero-length gradient, which is replaced by the
            // last stop's colour.
            if (x1 == x2 && y1 == y2) co.last()
            else LinearGradientPaint(Point2D.Double(x1, y1), Point2D.Double(x2, y2), fr, co,
                MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, tf)
        }
    }

    private fun u(d: DefDegrade, k: String, def: Double) = d.attrs[k]?.toDoubleOrNull() ?: def

    /**
     * Cached by id, so the first rendering of a pattern is reused until the id is redefined.
     */
    private fun motif(id: String, m: Pair<Noeud, Rectangle2D>): Paint = cacheMotifs.getOrPut(id) {
        val (n, r) = m
        // Le pattern est rastérisé dans une image ; le facteur d'échelle garde le motif net.
        val k = 4.0
        val img = java.awt.image.BufferedImage(
            (r.width * k).toInt().coerceAtLeast(1), (r.height * k).toInt().coerceAtLeast(1),
            java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.scale(k, k)
        // Pattern children start from the default style and inherit nothing from the shape being
        // filled.
        n.enfants.forEach { peindre(g, it, StyleSvg()) }
        g.dispose()
        // The tile is anchored at the user-space origin, not at the filled shape.
        TexturePaint(img, r)
    }

    /**
     * Definitions with the same id replace existing ones. Cached pattern paints for those ids are
     * dropped.
     */
    fun ajouterDefs(autre: DocSvg) { degrades.putAll(autre.degrades); motifs.putAll(autre.motifs); cacheMotifs.keys.removeAll(autre.motifs.keys); decoupes.putAll(autre.decoupes) }

    /**
     * Analyse un fragment d'éléments SVG (sans racine) contenant ses propres <defs> :
     * renvoie les nœuds, à insérer dans un doc parent partageant les mêmes defs.
     */
    fun fragment(contenu: String): List<Noeud> {
        // Wrapping in a root lets a fragment hold several top-level elements.
        val d = DocSvg.analyser("<svg>$contenu</svg>")
        ajouterDefs(d)                 // remonte les dégradés/motifs/découpes du fragment
        return d.racine.enfants
    }

    companion object {
        private val PROPS = setOf("fill", "stroke", "stroke-width", "stroke-linecap", "stroke-linejoin",
            "stroke-dasharray", "fill-opacity", "stroke-opacity", "opacity", "font-family", "font-weight", "font-size", "text-anchor")

        // ─── Parsing ───

        /** Couleur CSS (#rgb/#rgba/#rrggbb/#rrggbbaa, nommée) → (couleur, alpha 0..1). */
        fun couleur(s: String): Pair<Color, Double> {
            val v = s.trim()
            return when {
                v.startsWith("#") -> { val h = v.substring(1); when (h.length) {
                    // Les couleurs 3 (#rgb) / 4 (#rgba) chiffres dupliquent chaque composant
                    // (0xf → 0xff), contrairement aux 6/8 chiffres lus tels quels.
                    3 -> Color(h[0].hx() * 17, h[1].hx() * 17, h[2].hx() * 17) to 1.0
                    6 -> Color(h.substring(0, 2).toInt(16), h.substring(2, 4).toInt(16), h.substring(4, 6).toInt(16)) to 1.0
                    4 -> Color(h[0].hx() * 17, h[1].hx() * 17, h[2].hx() * 17) to (h[3].hx() * 17 / 255.0)
                    8 -> Color(h.substring(0, 2).toInt(16), h.substring(2, 4).toInt(16), h.substring(4, 6).toInt(16)) to (h.substring(6, 8).toInt(16) / 255.0)
                    else -> Color.MAGENTA to 1.0
                } }
                v == "white" -> Color.WHITE to 1.0
                v == "black" -> Color.BLACK to 1.0
                else -> Color.MAGENTA to 1.0
            }
        }

        private fun Char.hx() = Character.digit(this, 16)

        /** Analyse un document SVG en arbre + dictionnaire des défs. */
        fun analyser(svg: String): DocSvg {
            // DOCTYPE interdit : aucune entité externe n'est résolue (XXE).
            val f = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                // A document containing a DOCTYPE makes parse throw rather than being read.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val doc = f.newDocumentBuilder().parse(java.io.ByteArrayInputStream(svg.toByteArray()))
            val degrades = HashMap<String, DefDegrade>()
            val motifs = HashMap<String, Pair<Noeud, Rectangle2D>>()
            val decoupes = HashMap<String, Noeud>()
            val racine = lire(degrades, motifs, decoupes, doc.documentElement)
            return DocSvg(racine, degrades, motifs, decoupes)
        }

        private fun lire(degrades: HashMap<String, DefDegrade>, motifs: HashMap<String, Pair<Noeud, Rectangle2D>>,
                         decoupes: HashMap<String, Noeud>, el: Element): Noeud {
            val at = HashMap<String, String>()
            val m = el.attributes
            for (i in 0 until m.length) at[m.item(i).nodeName] = m.item(i).nodeValue
            val n = Noeud(el.tagName, at)
            at["transform"]?.let { n.tr = transform(it) }
            if (el.tagName == "text") n.texte = el.textContent
            var c = el.firstChild
            while (c != null) {
                // Stops are left out of the tree and read separately below. Animations are dropped
                // entirely.
                if (c is Element && c.tagName != "animate" && c.tagName != "stop") n.enfants.add(lire(degrades, motifs, decoupes, c))
                c = c.nextSibling
            }
            when (el.tagName) {
                "linearGradient", "radialGradient" -> {
                    val stops = ArrayList<Triple<Float, Color, Float>>()
                    // This returns stop descendants in document order, and their order sets the
                    // gradient order.
                    val st = el.getElementsByTagName("stop")
                    for (i in 0 until st.length) {
                        val s = st.item(i) as Element
                        // A stop without stop-color is black.
                        val (c, a) = couleur(s.getAttribute("stop-color").ifEmpty { "#000" })
                        val off = s.getAttribute("offset").toFloatOrNull() ?: 0f
                        val sop = s.getAttribute("stop-opacity").toFloatOrNull() ?: 1f
                        stops.add(Triple(off, c, (sop * a).toFloat()))
                    }
                    degrades[at["id"] ?: ""] = DefDegrade(el.tagName == "radialGradient", at, stops)
                }
                "pattern" -> motifs[at["id"] ?: ""] = n to Rectangle2D.Double(0.0, 0.0, n.num("width", 1.0), n.num("height", 1.0))
                "clipPath" -> decoupes[at["id"] ?: ""] = n
            }
            return n
        }

        /** Transformations SVG (translate/scale/rotate/matrix/skewX) → AffineTransform. */
        fun transform(s: String): AffineTransform {
            val t = AffineTransform()
            // Operations are concatenated in written order, matching SVG's left-to-right
            // composition. With "translate(10,0) scale(2)", point (1,0) becomes (2,0) and then
            // (12,0). Unknown operation names are ignored.
            Regex("(\\w+)\\(([^)]*)\\)").findAll(s).forEach { mm ->
                val v = mm.groupValues[2].trim().split(Regex("[ ,]+")).filter { it.isNotEmpty() }.map { it.toDouble() }
                when (mm.groupValues[1]) {
                    "translate" -> t.translate(v[0], v.getOrElse(1) { 0.0 })
                    "scale" -> t.scale(v[0], v.getOrElse(1) { v[0] })
                    "rotate" -> if (v.size >= 3) t.rotate(Math.toRadians(v[0]), v[1], v[2]) else t.rotate(Math.toRadians(v[0]))
                    "matrix" -> t.concatenate(AffineTransform(v[0], v[1], v[2], v[3], v[4], v[5]))
                    "skewX" -> t.concatenate(AffineTransform.getShearInstance(Math.tan(Math.toRadians(v[0])), 0.0))
                }
            }
            return t
        }
    }
}
