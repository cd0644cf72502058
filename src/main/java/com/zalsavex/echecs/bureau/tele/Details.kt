/*
 * Turns a character's SVG tree into a detailed, hand-drawn-looking face chosen by profile id.
 * appliquer reads the skin, iris and brow colours already present and calls naturaliser to define
 * texture patterns and swap plain shapes for noisy paths. It then rewrites ears, skin, cheeks,
 * hair, beard, brows, ear jewels, nose and eyes in place. Details are built as SVG text, turned
 * into nodes by doc.fragment and spliced in with remplacer, inserer or a frozen wrapper from fige.
 * All randomness comes from Randoms seeded by the id, so one id always draws the same face, and
 * adding or moving a draw changes everything drawn after it.
 */
package com.zalsavex.echecs.bureau.tele

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.ranges.ClosedFloatingPointRange

/** Détails de visage (peau, oreilles, poils, nez, yeux, bouche) appliqués selon l'id du profil. */
object Details {
  /**
   * Profile table keyed by the id given to appliquer. cils multiplies eyelash length, taches and
   * rousseur are counts of spots and freckles, and rides weights wrinkle opacity and count. pulpe
   * sets lip thickness, brillant the lip highlight opacity and dents the tooth fill. nez is a type
   * name matched in nez. textiles maps a group class to the pattern id that naturaliser paints
   * over that group.
   */
  val PROFILS: Map<String, ProfilVisage> = mapOf(
    "general" to ProfilVisage(cils = 0.8, taches = 6, rides = 0.8, fossettes = true, oreillesBosselees = 1.0,
      pulpe = 0.55, brillant = 0.22, dents = "#e7ddc2", nez = "aquilin", cheveux = StyleCheveux.AUCUN,
      cheveuxCourtsSousChapeau = true,
      textiles = mapOf("c-corps" to "tex-tissu", "c-chapeau" to "tex-feutre", "c-fond" to "tex-velours")),
    "professeur" to ProfilVisage(cils = 0.8, taches = 2, rides = 0.55, front = true, pulpe = 0.6,
      brillant = 0.2, dents = "#ece4cc", nez = "long"),
    "camille" to ProfilVisage(cils = 1.5, pulpe = 1.35, brillant = 0.5, dents = "#f7f4ec", nez = "droit",
      rousseur = 26, dosCheveux = true, cicatrice = true),
    "mamie" to ProfilVisage(cils = 1.05, taches = 5, rides = 1.0, lobes = 1.3, pulpe = 0.7,
      brillant = 0.3, dents = "#e9ddc2", nez = "retrousse", cheveux = StyleCheveux.BOUCLES, dosCheveux = true),
    "gaston" to ProfilVisage(cils = 0.85, rides = 0.4, pulpe = 0.8, brillant = 0.25, dents = "#ebe0c4",
      nez = "patate", nezRouge = true, textiles = mapOf("c-corps" to "tex-tissu", "c-chapeau" to "tex-feutre")),
    "champion" to ProfilVisage(cils = 0.9, rides = 0.1, pulpe = 1.4, brillant = 0.35, dents = "#fbfbf6",
      nez = "large", textiles = mapOf("c-corps" to "tex-tissu", "c-chapeau" to "tex-tissu")),
    "commentateur" to ProfilVisage(cils = 0.85, rides = 0.15, pulpe = 0.9, brillant = 0.3, dents = "#f4f0e4",
      nez = "casse", barbeNaissante = true),
    "historien" to ProfilVisage(cils = 0.8, taches = 6, rides = 0.85, front = true, lobes = 1.4, pulpe = 0.6,
      brillant = 0.2, dents = "#e6d9bb", nez = "busque", cheveux = StyleCheveux.BOUCLES),
    "sphinx" to ProfilVisage(cils = 1.15, rides = 0.1, pulpe = 1.0, brillant = 0.4, dents = "#f1ead6",
      nez = "droit", cheveux = StyleCheveux.AUCUN, barbeTextile = true,
      textiles = mapOf("c-corps" to "tex-tissu", "c-dos" to "tex-tissu", "c-cheveux" to "tex-tissu", "c-barbe" to "tex-tissu")),
  )

  fun profil(id: String): ProfilVisage? {
    // Setting the ZALSAVEX_SANS_DETAILS environment variable to any value makes every lookup give
    // null, so appliquer returns without touching the document; unknown ids also give null.
    if (System.getenv("ZALSAVEX_SANS_DETAILS") != null) return null
    return PROFILS[id]
  }

  // ────────────────────────────────────────────────────────────────────────
  // naturalisation
  // ────────────────────────────────────────────────────────────────────────

  private fun formatDecimal(x: Double): String = "%.2f".format(Locale.ROOT, x)

  /** Nuance une couleur hex : positif = éclaircit, négatif = assombrit. */
  fun nuance(hex: String, a: Double): String {
    // Works on the six hex digits after an optional '#': lightening moves each channel toward 255
    // by the fraction a, and darkening scales it by 1 + a. Example: nuance("#808080", .5) gives
    // 128 + 127 × .5 = 191.5, truncated to 191, so "#bfbfbf"; with -.5 it gives 64, so "#404040".
    // Digits past the sixth, such as an alpha pair, are left out of the result.
    var h = hex.removePrefix("#")
    // The short form "#abc" becomes "aabbcc" by doubling each digit.
    if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
    // Anything still shorter than six digits, including the empty string, is returned untouched;
    // non-hex digits make toInt(16) throw NumberFormatException.
    if (h.length < 6) return hex
    val rgb = listOf(h.substring(0, 2), h.substring(2, 4), h.substring(4, 6)).map { it.toInt(16).toDouble() }
    // coerceIn keeps each channel in 0..255 when a lies outside -1..1.
    val v = rgb.map { x -> (if (a >= 0) x + (255 - x) * a else x * (1 + a)).toInt().coerceIn(0, 255) }
    return "#%02x%02x%02x".format(v[0], v[1], v[2])
  }

  /** 5 tons autour de la teinte de base, du plus clair au plus sombre (base au milieu). */
  private fun palette(hex: String): List<String> {
    // take(7) hands only "#rrggbb" to Color.decode. The weighted sum .3 R + .59 G + .11 B over 255
    // is a brightness; above .78 the colour counts as light and gets stronger lightening (.5, .2)
    // and gentler darkening (-.07, -.14). Example: a mid grey at 128 per channel has brightness
    // .50, so it takes the second list, from nuance .35 down to -.35, with the base third.
    val c = Color.decode(hex.take(7))
    val clair = (c.red * .3 + c.green * .59 + c.blue * .11) / 255 > .78
    return if (clair) listOf(nuance(hex, .5), nuance(hex, .2), hex, nuance(hex, -.07), nuance(hex, -.14))
    else listOf(nuance(hex, .35), nuance(hex, .15), hex, nuance(hex, -.18), nuance(hex, -.35))
  }

  /** Points échantillonnés à pas constant le long d'un contour. */
  private fun points(f: Shape, pas: Double): List<Point2D.Double> {
    // Flattening with tolerance .3 turns curves into line segments. Only move-to and line-to end
    // points are kept, so a closing segment is not sampled and separate subpaths are joined as if
    // they were one polyline.
    val iter = f.getPathIterator(null, .3)
    val c = DoubleArray(6)
    val brut = ArrayList<Point2D.Double>()
    while (!iter.isDone) {
      when (iter.currentSegment(c)) {
        PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO -> brut.add(Point2D.Double(c[0], c[1]))
      }
      iter.next()
    }
    val res = ArrayList<Point2D.Double>()
    if (brut.isEmpty()) return res
    res.add(brut[0])
    // reste is the distance already covered past the last sample when a segment ends, so spacing
    // stays exactly pas across vertices. Example with pas 1.6 and a first segment of length 4:
    // samples fall at 1.6 and 3.2, reste becomes 0.8, and the next segment's first sample lands
    // 0.8 into it.
    var reste = 0.0
    for (i in 1 until brut.size) {
      val a = brut[i - 1]
      val b = brut[i]
      // Because reste always stays below pas, d starts positive; a zero-length segment therefore
      // skips the loop and never divides by zero.
      val l = a.distance(b)
      var d = pas - reste
      while (d <= l) {
        res.add(Point2D.Double(a.x + (b.x - a.x) * d / l, a.y + (b.y - a.y) * d / l))
        d += pas
      }
      reste = l - (d - pas)
    }
    return res
  }

  /** Contour fermé bruité, rendu en chemin SVG `d`. */
  fun bruiter(f: Shape, amp: Double, r: Random, echelle: Double = 18.0, bosses: Double = 0.0): String {
    // Samples the outline every 1.6 units and pushes each sample along its normal by a noise
    // value. Fewer than three samples gives an empty string, which naturaliserPasser skips via
    // isBlank.
    val p = points(f, 1.6)
    if (p.size < 3) return ""
    // Each Bruit draws eight numbers from r, so both are built before the loop in a fixed order.
    // The second one, at scale 3, gives short bumps that only count when bosses is non-zero.
    val b = Bruit(r, echelle)
    val b2 = Bruit(r, 3.0)
    val sb = StringBuilder()
    var s = 0.0
    for (i in p.indices) {
      // Neighbours wrap around because the contour is closed; the tangent is the chord from the
      // previous sample to the next.
      val a = p[(i - 1 + p.size) % p.size]
      val c = p[(i + 1) % p.size]
      val tx = c.x - a.x
      val ty = c.y - a.y
      val l = hypot(tx, ty).coerceAtLeast(1e-6)
      // The bump term maps b2 from -1..1 to 0..1, so bumps push only to one side of the outline.
      // Example: amp .9, noise .5 and bosses 0 give an offset of .45.
      val d = amp * b.valueAt(s) + bosses * (b2.valueAt(s) * .5 + .5) * 1.6
      // (-ty, tx)/l is the unit normal to the left of the travel direction; which side is outward
      // depends on the contour's winding.
      val x = p[i].x - ty / l * d
      val y = p[i].y + tx / l * d
      sb.append(if (i == 0) "M" else "L").append(formatDecimal(x)).append(',').append(formatDecimal(y)).append(' ')
      // s is arc length from the first sample, so the noise follows distance along the contour
      // rather than sample index.
      if (i > 0) s += p[i].distance(p[i - 1])
    }
    return sb.append("Z").toString()
  }

  /** Le parent d'un nœud dans l'arbre. */
  private fun parent(racine: Noeud, cible: Noeud): Noeud? {
    // Depth-first search by identity (===), so nodes with equal contents are never confused. The
    // root itself, or a node outside the tree, gives null. Each call walks the tree from the root.
    for (e in racine.enfants) {
      if (e === cible) return racine
      parent(e, cible)?.let { return it }
    }
    return null
  }

  private fun remplacer(doc: DocSvg, ancien: Noeud, nouveaux: List<Noeud>) {
    // A node with no parent in the tree is left alone without error.
    val p = parent(doc.racine, ancien) ?: return
    val i = p.enfants.indexOf(ancien)
    p.enfants.removeAt(i)
    // The new nodes take the old node's place in paint order; an empty list simply deletes it.
    p.enfants.addAll(i, nouveaux)
  }

  /** Insère les nouveaux nœuds juste après `apres`, chez son parent. */
  private fun inserer(doc: DocSvg, apres: Noeud, nouveaux: List<Noeud>) {
    val p = parent(doc.racine, apres) ?: return
    // Does nothing when apres has no parent in the tree.
    p.enfants.addAll(p.enfants.indexOf(apres) + 1, nouveaux)
  }

  /** Poils fins (mèches, moustaches) : beaucoup de courbes à pas aléatoires dans la zone. */
  private fun poils(zone: Shape, n: Int, couleurs: List<String>, r: Random,
                    range: ClosedFloatingPointRange<Double>, larg: Double,
                    dir: (Double, Double) -> Pair<Double, Double>, opacite: Double = .95): String {
    // Uses rejection sampling: points are drawn in the bounding box and kept only inside zone.
    // Each kept point starts one quadratic strand of random length within range, running along dir
    // and bent sideways. Attempts stop at n × 30, so a thin or empty zone yields fewer than n
    // strands, or none.
    val b = zone.bounds2D
    val parCouleur = couleurs.map { StringBuilder() }
    var faits = 0
    var essais = 0
    while (faits < n && essais < n * 30) {
      essais++
      val x = b.x + r.nextDouble() * b.width
      val y = b.y + r.nextDouble() * b.height
      if (!zone.contains(x, y)) continue
      val (dx, dy) = dir(x, y)
      val l = range.start + r.nextDouble() * (range.endInclusive - range.start)
      // The control point sits off the midpoint by up to ±25% of the length, perpendicular to dir.
      // Example: l = 10 and a draw of .9 give courbe = .4 × .5 × 10 = 2.
      val courbe = (r.nextDouble() - .5) * .5 * l
      val ex = x + dx * l
      val ey = y + dy * l
      val cx = (x + ex) / 2 - dy * courbe
      val cy = (y + ey) / 2 + dx * courbe
      // Strands are grouped by colour so that each colour becomes a single path element.
      parCouleur[r.nextInt(couleurs.size)].apply {
        append("M${formatDecimal(x)},${formatDecimal(y)} Q${formatDecimal(cx)},${formatDecimal(cy)} ${formatDecimal(ex)},${formatDecimal(ey)} ")
      }
      faits++
    }
    val sb = StringBuilder()
    for ((i, c) in couleurs.withIndex()) {
      if (parCouleur[i].isEmpty()) continue
      // Colours that got no strands emit nothing. Each remaining path gets its own width, .8 to
      // 1.2 × larg, drawn from r after all strands.
      sb.append("<path d=\"${parCouleur[i]}\" fill=\"none\" stroke=\"$c\" stroke-width=\"${formatDecimal(larg * (.8 + .4 * r.nextDouble()))}\" stroke-linecap=\"round\" opacity=\"${formatDecimal(opacite)}\"/>")
    }
    return sb.toString()
  }

  /**
   * Wraps the nodes in one new g with figer set, so callers can replace a group's children with
   * this single wrapper.
   */
  private fun fige(l: List<Noeud>): List<Noeud> =
    listOf(Noeud("g", LinkedHashMap()).also { it.enfants.addAll(l); it.figer = true })

  private fun norm(x: Double, y: Double): Pair<Double, Double> {
    // The 1e-9 floor makes a zero vector come back as (0, 0) instead of NaN.
    val l = hypot(x, y).coerceAtLeast(1e-9)
    return x / l to y / l
  }

  /** Zone (géométrie) des formes pleines d'un élément, descendants compris. */
  private fun formesPleines(n: Noeud, tr: AffineTransform = AffineTransform()): Area {
    // Unites every filled shape below n after applying the accumulated transforms, parent first
    // and then child, as SVG nests them. Shapes with fill none, and stroked paths with no fill,
    // are left out; any other missing fill counts as filled, as with SVG's default.
    val a = Area()
    for (e in n.enfants) {
      val t = AffineTransform(tr).apply { concatenate(e.tr) }
      if (e.balise == "g") { a.add(formesPleines(e, t)); continue }
      if (e.attrs["fill"] == "none" || (e.attrs["fill"] == null && e.attrs["stroke"] != null && e.balise == "path")) continue
      val f = formeDe(e) ?: continue
      a.add(Area(t.createTransformedShape(f)))
    }
    return a
  }

  /** Première couleur de remplissage hex dans l'élément (la teinte principale). */
  private fun couleurPrincipale(n: Noeud): String? {
    // Children are checked in order and groups are searched depth-first where they stand, so a
    // leaf with a '#' fill placed before a group wins over anything inside that group. Fills such
    // as url(...) or colour names are ignored; the result is null when nothing matches.
    for (e in n.enfants) {
      val c = e.attrs["fill"]
      if (c != null && c.startsWith("#") && e.balise != "g") return c
      if (e.balise == "g") couleurPrincipale(e)?.let { return it }
    }
    return null
  }

  /** Aire d'une zone (grossière, par échantillonnage — suffisant pour doser). */
  private fun aire(a: Area): Double {
    // Monte Carlo estimate over the bounding box with 400 points and its own fixed seed, so the
    // result is repeatable and does not consume the caller's Random. Example: a 100 × 50 box with
    // 200 hits gives 5000 × 200 / 400 = 2500. An empty area has empty bounds and gives 0.
    val b = a.bounds2D
    var dans = 0
    val r = Random(1)
    repeat(400) {
      if (a.contains(b.x + r.nextDouble() * b.width, b.y + r.nextDouble() * b.height)) dans++
    }
    return b.width * b.height * dans / 400.0
  }

  // ────────────────────────────────────────────────────────────────────────
  // textures (motifs SVG)
  // ────────────────────────────────────────────────────────────────────────

  private fun textures(doc: DocSvg, r: Random) {
    // Defines the pattern ids tex-tissu, tex-feutre, tex-velours, tex-or and tex-coton, which
    // texturePour returns and naturaliserPasser paints with url(#id). Opacities and positions come
    // from r, so the textures vary with the seed given to naturaliser.
    val sb = StringBuilder()
    // tissu hachuré
    sb.append("<pattern id=\"tex-tissu\" width=\"7\" height=\"7\" patternUnits=\"userSpaceOnUse\">")
    // Diagonals run from (3.5k, 7) to (3.5k + 7, 0). Starting at k = -1 puts the first line partly
    // left of the 7 × 7 tile, so its corners are covered too; each dark line is paired with a
    // fainter light one 1.4 to the right.
    for (k in -1..2) {
      sb.append("<path d=\"M${formatDecimal(k * 3.5)},7 L${formatDecimal(k * 3.5 + 7)},0\" stroke=\"#000\" stroke-width=\".7\" opacity=\"${formatDecimal(.07 + r.nextDouble() * .05)}\"/>")
      sb.append("<path d=\"M${formatDecimal(k * 3.5 + 1.4)},7 L${formatDecimal(k * 3.5 + 8.4)},0\" stroke=\"#fff\" stroke-width=\".5\" opacity=\"${formatDecimal(.03 + r.nextDouble() * .03)}\"/>")
    }
    sb.append("</pattern>")
    // feutre
    sb.append("<pattern id=\"tex-feutre\" width=\"46\" height=\"46\" patternUnits=\"userSpaceOnUse\">")
    // Felt is built from 170 tiny dots, randomly black or white, and then 25 short white fibres of
    // length 3 at random angles.
    repeat(170) {
      val x = r.nextDouble() * 46
      val y = r.nextDouble() * 46
      sb.append("<circle cx=\"${formatDecimal(x)}\" cy=\"${formatDecimal(y)}\" r=\"${formatDecimal(.3 + r.nextDouble() * .8)}\" fill=\"${if (r.nextBoolean()) "#000" else "#fff"}\" opacity=\"${formatDecimal(.04 + r.nextDouble() * .07)}\"/>")
    }
    repeat(25) {
      val x = r.nextDouble() * 46
      val y = r.nextDouble() * 46
      val a = r.nextDouble() * Math.PI
      sb.append("<path d=\"M${formatDecimal(x)},${formatDecimal(y)} l${formatDecimal(cos(a) * 3)},${formatDecimal(sin(a) * 3)}\" stroke=\"#fff\" stroke-width=\".35\" opacity=\".07\"/>")
    }
    sb.append("</pattern>")
    // velours
    sb.append("<pattern id=\"tex-velours\" width=\"60\" height=\"90\" patternUnits=\"userSpaceOnUse\">")
    // Velvet has 26 vertical fibres, .4 to 2 wide, wobbling by up to 1 unit over the 90-high tile;
    // 60% are light and 40% dark, and 60 dark pinpoints follow.
    repeat(26) {
      val x = r.nextDouble() * 60
      val w = .4 + r.nextDouble() * 1.6
      sb.append("<path d=\"M${formatDecimal(x)},0 C${formatDecimal(x + r.nextDouble() * 2 - 1)},30 ${formatDecimal(x + r.nextDouble() * 2 - 1)},60 ${formatDecimal(x)},90\" stroke=\"${if (r.nextDouble() < .6) "#fff" else "#000"}\" stroke-width=\"${formatDecimal(w)}\" opacity=\"${formatDecimal(.025 + r.nextDouble() * .05)}\" fill=\"none\"/>")
    }
    repeat(60) { sb.append("<circle cx=\"${formatDecimal(r.nextDouble() * 60)}\" cy=\"${formatDecimal(r.nextDouble() * 90)}\" r=\".5\" fill=\"#000\" opacity=\".06\"/>") }
    sb.append("</pattern>")
    // or martelé
    sb.append("<pattern id=\"tex-or\" width=\"20\" height=\"20\" patternUnits=\"userSpaceOnUse\">")
    // Gold has 30 small dots, about 55% in the light tone and the rest dark, at .12 to .3 opacity.
    repeat(30) {
      sb.append("<circle cx=\"${formatDecimal(r.nextDouble() * 20)}\" cy=\"${formatDecimal(r.nextDouble() * 20)}\" r=\"${formatDecimal(.3 + r.nextDouble() * .6)}\" fill=\"${if (r.nextDouble() < .55) "#fff6c8" else "#6b4d06"}\" opacity=\"${formatDecimal(.12 + r.nextDouble() * .18)}\"/>")
    }
    sb.append("</pattern>")
    // maillage fin pour fonds blancs
    sb.append("<pattern id=\"tex-coton\" width=\"3\" height=\"3\" patternUnits=\"userSpaceOnUse\"><path d=\"M0,1.5 H3 M1.5,0 V3\" stroke=\"#000\" stroke-width=\".35\" opacity=\".06\"/></pattern>")
    doc.fragment(sb.toString())
  }

  private fun texturePour(fill: String, groupe: String, textiles: Map<String, String>): String? {
    // The fill is lowercased first, so "#FFF" and "#fff" match alike. Fills that already reference
    // a gradient or pattern never get a texture. The four listed hex values always get tex-or
    // whatever their group, and any other fill is textured only when its group has an entry in
    // textiles.
    val c = fill.lowercase()
    if (c.startsWith("url")) return null
    if (c in setOf("#d4a017", "#a97c0b", "#e8c04a", "#8a6a0a")) return "tex-or"
    val t = textiles[groupe] ?: return null
    // Les blancs en tissu reçoivent un maillage fin plutôt que le hachuré.
    if (t == "tex-tissu" && (c == "#e8e2d0" || c == "#fff" || c == "#ffffff" || c == "#f4f4f6")) return "tex-coton"
    return t
  }

  /** Définit les textures, bruite les contours et pose les textures des groupes,
   *  puis fige le fond, le corps, le chapeau (et le dos s'il est texturé). */
  fun naturaliser(doc: DocSvg, r: Random, textiles: Map<String, String>) {
    // The pass starts with an empty group name, so nothing is textured until a descendant's class
    // appears in textiles. Afterwards the background, body and hat groups are flagged figer if
    // present, and c-dos only when the profile textures it.
    textures(doc, r)
    naturaliserPasser(textiles, r, doc.racine, "")
    for (cl in listOf("c-fond", "c-corps", "c-chapeau")) doc.racine.trouver(cl)?.figer = true
    if (textiles.containsKey("c-dos")) doc.racine.trouver("c-dos")?.figer = true
  }

  // ────────────────────────────────────────────────────────────────────────
  // constructeurs de traits (chemins de bouches, bijoux…)
  // ────────────────────────────────────────────────────────────────────────

  /** Éclaircit (`a` positif) ou assombrit (`a` négatif) une couleur hex. */
  private fun ombre(hex: String, a: Double): String {
    // Uses the same lighten and darken rule as nuance, but the channels come from Svg0.hex instead
    // of being parsed here.
    val v = Svg0.hex(hex).map { x -> (if (a >= 0) x + (255 - x) * a else x * (1 + a)).toInt().coerceIn(0, 255) }
    return "#%02x%02x%02x".format(v[0], v[1], v[2])
  }

  /** Rangée de dents : aplat, séparations entre dents, cavités latérales,
   *  trait de contact et petits reflets. */
  private fun dents(xa: Double, ya: Double, yc: Double, xb: Double, yb: Double, h: Double, couleur: String): String {
    // The row's top edge is a quadratic from (xa, ya) through the control point (200, yc) to (xb,
    // yb). The bottom edge lies h × .8 lower at the ends and bows to yc + h × 1.25 in the middle.
    // Layers then paint over this flat fill in order: separations, side cavities, contact line and
    // highlights.
    val sb = StringBuilder()
    sb.append("<path d=\"M${formatDecimal(xa)},${formatDecimal(ya)} Q200,${formatDecimal(yc)} ${formatDecimal(xb)},${formatDecimal(yb)} " +
      "L${formatDecimal(xb - 1)},${formatDecimal(yb + h * .8)} Q200,${formatDecimal(yc + h * 1.25)} ${formatDecimal(xa + 1)},${formatDecimal(ya + h * .8)}Z\" fill=\"$couleur\"/>")
    // Séparations de plus en plus serrées vers les commissures, légèrement décalées.
    val bords = ArrayList<Double>()
    // Tooth edges start at 200.25 and step outward by widths 7.2, 6.048, 5.08 and so on (each ×
    // .84), mirrored through 400 - x and nudged by decal. Example: the first step gives x = 207.2,
    // so edges fall at 207.5 and 192.8 + .2 = 193.0.
    var x = 200.0
    var l = 7.2
    val decal = listOf(.3, -.4, .2, -.2, .4, -.3)
    bords.add(200.25)
    for (k in 0 until 5) {
      x += l
      bords.add(x + decal[k % decal.size])
      bords.add((400 - x) + decal[(k + 2) % decal.size])
      l *= .84
    }
    val sep = StringBuilder()
    for (b in bords) {
      // Edges within 1.5 of either corner are dropped, so narrow mouths get fewer separations.
      if (b <= xa + 1.5 || b >= xb - 1.5) continue
      // Each separation starts on the arch at its own x and runs down about .78 h.
      val y0 = yH(xa, xb, ya, yc, yb, b)
      sep.append("M${formatDecimal(b)},${formatDecimal(y0 + .4)} L${formatDecimal(b + .15)},${formatDecimal(y0 + h * .78)} ")
    }
    // All separations share one path, stroked 25% darker than the teeth.
    sb.append("<path d=\"$sep\" fill=\"none\" stroke=\"${ombre(couleur, -.25)}\" stroke-width=\".6\" opacity=\".85\"/>")
    // cavités latérales
    sb.append("<path d=\"M${formatDecimal(xa)},${formatDecimal(ya)} L${formatDecimal(xa + 8)},${formatDecimal(yH(xa, xb, ya, yc, yb, xa + 8))} " +
      "L${formatDecimal(xa + 8)},${formatDecimal(yH(xa, xb, ya, yc, yb, xa + 8) + h)} L${formatDecimal(xa + 1)},${formatDecimal(ya + h * .8)}Z\" fill=\"#5a3a30\" opacity=\".35\"/>")
    sb.append("<path d=\"M${formatDecimal(xb)},${formatDecimal(yb)} L${formatDecimal(xb - 8)},${formatDecimal(yH(xa, xb, ya, yc, yb, xb - 8))} " +
      "L${formatDecimal(xb - 8)},${formatDecimal(yH(xa, xb, ya, yc, yb, xb - 8) + h)} L${formatDecimal(xb - 1)},${formatDecimal(yb + h * .8)}Z\" fill=\"#5a3a30\" opacity=\".35\"/>")
    // trait de contact le long de l'arcade
    sb.append("<path d=\"M${formatDecimal(xa)},${formatDecimal(ya + .5)} Q200,${formatDecimal(yc + .5)} ${formatDecimal(xb)},${formatDecimal(yb + .5)}\" " +
      "fill=\"none\" stroke=\"#3a1c14\" stroke-width=\"1.6\" opacity=\".28\"/>")
    // reflets sur l'arcade
    sb.append("<ellipse cx=\"196.2\" cy=\"${formatDecimal(yH(xa, xb, ya, yc, yb, 196.2) + 1.9)}\" rx=\"1.2\" ry=\".65\" fill=\"#ffffff\" opacity=\".9\" transform=\"rotate(-12 196.2 ${formatDecimal(yH(xa, xb, ya, yc, yb, 196.2) + 1.9)})\"/>")
    sb.append("<ellipse cx=\"203.4\" cy=\"${formatDecimal(yH(xa, xb, ya, yc, yb, 203.4) + 2.3)}\" rx=\".75\" ry=\".45\" fill=\"#ffffff\" opacity=\".7\"/>")
    sb.append("<circle cx=\"${formatDecimal(189.8)}\" cy=\"${formatDecimal(yH(xa, xb, ya, yc, yb, 189.8) + 1.6)}\" r=\".4\" fill=\"#ffffff\" opacity=\".55\"/>")
    return sb.toString()
  }

  /** Hauteur de la courbe quadratique (xa,ya)–(200,yc)–(xb,yb) à l'abscisse `x`. */
  private fun yH(xa: Double, xb: Double, ya: Double, yc: Double, yb: Double, x: Double): Double {
    // Maps x to t linearly. This matches the curve exactly when xa and xb sit symmetrically about
    // 200, as in every call made from bouche; outside xa..xb, t is clamped to give the end
    // heights. Example: xa 186, xb 214, ya = yb = 246.5 and yc 243.5 at x = 200 give t = .5 and y
    // = .25 × 246.5 + .5 × 243.5 + .25 × 246.5 = 245.0.
    val t = ((x - xa) / (xb - xa)).coerceIn(0.0, 1.0)
    return (1 - t) * (1 - t) * ya + 2 * t * (1 - t) * yc + t * t * yb
  }

  /** Reflet humide de la lèvre. */
  private fun boucheBrillant(p: ProfilVisage, y: Double, demi: Double): String =
    "<path d=\"M${formatDecimal(200 - demi)},${formatDecimal(y)} Q200,${formatDecimal(y + 1.2)} ${formatDecimal(200 + demi)},${formatDecimal(y)}\" " +
      "fill=\"none\" stroke=\"#ffffff\" stroke-width=\"1.2\" stroke-linecap=\"round\" opacity=\"${formatDecimal(p.brillant)}\"/>"

  /**
   * Paint order is the cavity fill, then the interior (teeth, tongue, throat), then the lip as a
   * stroke of width lw over the same outline, a thin darker stroke, and the highlight just below
   * basY. The lip stroke therefore covers the edges of whatever the interior drew.
   */
  private fun boucheOuverte(IN: String, L: String, lw: Double, D: String, p: ProfilVisage, d: String,
                            interieur: String, basY: Double): String =
    "<path d=\"$d\" fill=\"$IN\"/>$interieur<path d=\"$d\" fill=\"none\" stroke=\"$L\" stroke-width=\"${formatDecimal(lw)}\" stroke-linejoin=\"round\"/>" +
      "<path d=\"$d\" fill=\"none\" stroke=\"$D\" stroke-width=\".7\" opacity=\".55\"/>" + boucheBrillant(p, basY + lw * .45, 5.5)

  /** Bouche pour la forme donnée ; fermée par défaut. */
  fun bouche(forme: String, s: Double, smirk: Double, levres: String, p: ProfilVisage): String {
    // Picks the drawing by forme: F, O, E, A, OU, L and S are open shapes, M is a flattened closed
    // mouth, and any other value gives the default closed mouth. s raises both corners and lowers
    // the middle; a positive smirk lifts the right corner by 6 × smirk and drops the left by 4 ×
    // smirk. Example: s = 1 and smirk = 0 put the corners at 242 and the middle at 262, a smile,
    // since SVG y grows downward.
    val L = levres
    val LH = ombre(L, -.12)
    val D = ombre(L, -.42)
    val IN = "#3d0d12"
    val TO = "#d97a82"
    val lc = 248 - 6 * s + smirk * 4
    val rc = 248 - 6 * s - smirk * 6
    val my = 248 + 12 * s + 2
    val pu = p.pulpe
    // The lip stroke width for open mouths grows with pulpe: .55 gives 4.21 and 1.4 gives 6.08.
    val lw = 3.0 + 2.2 * pu
    // A shared dark throat, placed first in the interior of most open shapes so the teeth and
    // tongue cover it.
    val gorge = "<ellipse cx=\"200\" cy=\"258\" rx=\"10\" ry=\"8\" fill=\"#1c0507\" opacity=\".7\"/>"
    // Teeth, tongue and outline coordinates are fixed around x = 200. Only S and the default
    // closed mouth follow both s and smirk; M uses a fixed corner line whose middle drops by 3 ×
    // s.
    return when (forme) {
      "F" -> { "<path d=\"M181,247 Q200,243 219,247 Q200,262 181,247Z\" fill=\"$IN\"/>" +
        dents(186.0, 246.5, 243.5, 214.0, 246.5, 6.5, p.dents) +
        "<path d=\"M181,248 Q200,256 219,248 Q200,${formatDecimal(258 + 4 * pu)} 181,248Z\" fill=\"$L\"/>" + boucheBrillant(p, 255.0, 4.5) }
      "O" -> boucheOuverte(IN, L, lw, D, p, "M200,239 C207.5,239 212,246 212,254 C212,263 207,269 200,269 C193,269 188,263 188,254 C188,246 192.5,239 200,239Z",
        gorge + "<ellipse cx=\"200\" cy=\"263\" rx=\"7\" ry=\"4\" fill=\"$TO\"/>" + dents(191.0, 241.5, 239.8, 209.0, 241.5, 3.2, p.dents), 268.0)
      "E" -> boucheOuverte(IN, L, lw, D, p, "M175,246 Q200,241 225,246 Q217,263 200,264 Q183,263 175,246Z",
        gorge + dents(179.0, 246.0, 242.0, 221.0, 246.0, 6.5, p.dents), 263.0)
      "A" -> boucheOuverte(IN, L, lw, D, p, "M180,243 Q200,237 220,243 Q216,277 200,279 Q184,277 180,243Z",
        gorge + dents(184.0, 244.0, 239.0, 216.0, 244.0, 6.5, p.dents) +
          "<ellipse cx=\"200\" cy=\"271\" rx=\"10\" ry=\"5.5\" fill=\"$TO\" opacity=\".95\"/><path d=\"M200,267 L200,272\" stroke=\"#b5545e\" stroke-width=\".7\" opacity=\".6\"/>", 278.0)
      "OU" -> boucheOuverte(IN, L, lw, D, p, "M200,243.5 C204.5,243.5 207.5,247.5 207.5,252 C207.5,257 204.5,260.5 200,260.5 C195.5,260.5 192.5,257 192.5,252 C192.5,247.5 195.5,243.5 200,243.5Z", "", 260.0)
      "M" -> boucheFermee(pu, LH, L, D, p, 249.0, 249.0, 249.5 + s * 3, 0.75)
      "L" -> boucheOuverte(IN, L, lw, D, p, "M178,246 Q200,241 222,246 Q214,264 200,265 Q186,264 178,246Z",
        gorge + dents(182.0, 246.0, 242.0, 218.0, 246.0, 5.5, p.dents) +
          "<path d=\"M190,255 Q200,249 210,255 Q205,262 200,262 Q195,262 190,255Z\" fill=\"$TO\"/>", 264.0)
      "S" -> boucheOuverte(IN, L, lw, D, p,
        "M176,${formatDecimal(lc - 2)} Q200,${formatDecimal(my - 2)} 224,${formatDecimal(rc - 2)} Q216,${formatDecimal(rc + 22)} 200,${formatDecimal(rc + 24)} Q184,${formatDecimal(lc + 22)} 176,${formatDecimal(lc - 2)}Z",
        gorge + dents(178.0, lc - 1, my - 1, 222.0, rc - 1, 8.5, p.dents), rc + 23)
      else -> boucheFermee(pu, LH, L, D, p, lc, rc, my, 1.0)
    }
  }

  /**
   * h = pulpe × k sets how far the upper lip rises above the line between corners and middle, and
   * how far the lower lip sinks below it. The upper lip is filled with the darker LH and the lower
   * with L; a dark line along their meeting curve, corner dots and a highlight at myx + 3.4 h + 1
   * follow. Example: pulpe .55 and k 1 put the upper lip's centre point at myx - 1.705.
   */
  private fun boucheFermee(pu: Double, LH: String, L: String, D: String, p: ProfilVisage,
                           lcx: Double, rcx: Double, myx: Double, k: Double): String {
    val h = pu * k
    return "<path d=\"M178,${formatDecimal(lcx)} C188,${formatDecimal(lcx - 3.2 * h)} 194,${formatDecimal(myx - 4.6 * h)} 200,${formatDecimal(myx - 3.1 * h)} " +
      "C206,${formatDecimal(myx - 4.6 * h)} 212,${formatDecimal(rcx - 3.2 * h)} 222,${formatDecimal(rcx)} Q200,${formatDecimal(myx)} 178,${formatDecimal(lcx)}Z\" fill=\"$LH\"/>" +
      "<path d=\"M179,${formatDecimal(lcx + .5)} Q200,${formatDecimal(myx + .7)} 221,${formatDecimal(rcx + .5)} Q200,${formatDecimal(myx + 10 * h)} 179,${formatDecimal(lcx + .5)}Z\" fill=\"$L\"/>" +
      "<path d=\"M178,${formatDecimal(lcx)} Q200,${formatDecimal(myx)} 222,${formatDecimal(rcx)}\" fill=\"none\" stroke=\"$D\" stroke-width=\"1.5\" stroke-linecap=\"round\" opacity=\".9\"/>" +
      "<circle cx=\"178.5\" cy=\"${formatDecimal(lcx)}\" r=\"1.1\" fill=\"$D\" opacity=\".5\"/><circle cx=\"221.5\" cy=\"${formatDecimal(rcx)}\" r=\"1.1\" fill=\"$D\" opacity=\".5\"/>" + boucheBrillant(p, myx + 3.4 * h + 1, 5.0)
  }

  // ────────────────────────────────────────────────────────────────────────
  // cheveux et poils
  // ────────────────────────────────────────────────────────────────────────

  private fun traiterCheveux(doc: DocSvg, g: Noeud, style: StyleCheveux, r: Random) {
    // Leaves the group untouched when it is empty or has no '#' fill. Otherwise it gathers all
    // filled shapes into zone and all non-circle shapes into masse while writing their noisy
    // fills, then adds strands. MECHES covers zone and BOUCLES covers masse at half density. The
    // children are then replaced with one frozen wrapper; with any other style only the noisy
    // fills remain.
    if (g.enfants.isEmpty()) return
    val sb = StringBuilder()
    val zone = Area()
    val masse = Area()
    val couleur = couleurPrincipale(g) ?: return
    traiterCheveuxPasser(zone, masse, sb, r, style, g, AffineTransform())
    // Strands are appended after the fills, so they paint on top of them.
    when (style) {
      StyleCheveux.MECHES -> sb.append(meches(zone, couleur, r))
      StyleCheveux.BOUCLES -> if (!masse.isEmpty) sb.append(meches(masse, couleur, r, dens = .5))
      else -> {}
    }
    g.enfants.clear()
    g.enfants.addAll(fige(doc.fragment(sb.toString())))
  }

  /** Remplissage bruité + boucles pour les traits de coiffure. */
  private fun traiterCheveuxPasser(zone: Area, masse: Area, sb: StringBuilder, r: Random, style: StyleCheveux, n: Noeud, tr: AffineTransform) {
    // Outline noise amplitude is 3% of the smaller bounding side, clamped to .4..1.6, so a 30 × 20
    // shape gets .6. Circles feed zone but not masse, and under BOUCLES each circle also receives
    // its own curls.
    for (e in n.enfants) {
      val t = AffineTransform(tr).apply { concatenate(e.tr) }
      if (e.balise == "g") { traiterCheveuxPasser(zone, masse, sb, r, style, e, t); continue }
      val fill = e.attrs["fill"] ?: continue
      if (fill == "none") continue
      val fo = formeDe(e) ?: continue
      val forme = t.createTransformedShape(fo)
      zone.add(Area(forme))
      if (e.balise != "circle") masse.add(Area(forme))
      val b = forme.bounds2D
      sb.append("<path d=\"${bruiter(forme, (minOf(b.width, b.height) * .03).coerceIn(.4, 1.6), r, 7.0)}\" fill=\"$fill\"/>")
      if (style == StyleCheveux.BOUCLES && e.balise == "circle") sb.append(boucles(Area(forme), fill, r))
    }
  }

  /** Boucles : petits arcs en spirale tirés au hasard dans la zone. */
  private fun boucles(zone: Area, couleur: String, r: Random): String {
    // The curl count is the zone area over 10, clamped to 30..900, placed by rejection sampling
    // capped at 30 attempts per curl. Each curl is a 6-step polyline turning 1.1π to 1.8π from a
    // random start angle. Its radius (1.8 to 5) shrinks by a quarter over the turn, in a random
    // tone of the colour's palette.
    val b = zone.bounds2D
    val p = palette(couleur)
    val par = p.map { StringBuilder() }
    val n = (aire(zone) / 10.0).toInt().coerceIn(30, 900)
    var faits = 0
    var essais = 0
    while (faits < n && essais < n * 30) {
      essais++
      val x = b.x + r.nextDouble() * b.width
      val y = b.y + r.nextDouble() * b.height
      if (!zone.contains(x, y)) continue
      val ray = 1.8 + r.nextDouble() * 3.2
      val a0 = r.nextDouble() * 2 * Math.PI
      val span = Math.PI * (1.1 + r.nextDouble() * .7)
      par[r.nextInt(par.size)].apply {
        append("M${formatDecimal(x + cos(a0) * ray)},${formatDecimal(y + sin(a0) * ray)} ")
        val pas = 6
        for (k in 1..pas) {
          val a = a0 + span * k / pas
          val rr = ray * (1 - .25 * k / pas)
          append("L${formatDecimal(x + cos(a) * rr)},${formatDecimal(y + sin(a) * rr)} ")
        }
      }
      faits++
    }
    // Writes one path per palette tone, each with a stroke width of .75 to 1.1 drawn from r.
    return p.indices.joinToString("") { i ->
      "<path d=\"${par[i]}\" fill=\"none\" stroke=\"${p[i]}\" stroke-width=\"${formatDecimal(.75 + r.nextDouble() * .35)}\" stroke-linecap=\"round\" stroke-linejoin=\"round\" opacity=\".9\"/>"
    }
  }

  /** Mèches tirées dans la zone de chevelure, orientées en éventail depuis le haut de la tête. */
  private fun meches(zone: Area, couleur: String, r: Random, dens: Double = 1.0): String {
    // The strand count is area / 7 × dens, clamped to 40..1400, with strands 6 to 13 long. The
    // direction fans out from x = 200 and always points downward, since its y input is at least
    // .75 before normalising. Example at (260, 160): (.72, 1.1) normalises to about (.55, .84),
    // plus jitter on x. The lambda draws from r for every strand, between the draws that poils
    // makes itself.
    val nombre = (aire(zone) / 7.0 * dens).toInt().coerceIn(40, 1400)
    return poils(zone, nombre, palette(couleur), r, 6.0..13.0, .75, { x, y ->
      val dx = x - 200
      val dy = y - 60
      norm(dx * .0120 + (r.nextDouble() - .5) * .35, (dy * .006).coerceAtLeast(.25) + .5)
    }, opacite = .9)
  }

  /**
   * formesPleines gives the filled area; an empty area, or one without a '#' fill, leaves the
   * group untouched. Noisy base fills come first, then strands: moustaches get one per 1.6 units
   * of area and beards one per 4.5, clamped to 150..1800. The group's children are then replaced
   * by one frozen wrapper.
   */
  private fun traiterPoils(doc: DocSvg, g: Noeud, moustache: Boolean, r: Random) {
    val zone = formesPleines(g)
    if (zone.isEmpty) return
    val couleur = couleurPrincipale(g) ?: return
    val sb = StringBuilder()
    // fond plat
    traiterPoilsBases(sb, r, couleur, moustache, g, AffineTransform())
    val n = (aire(zone) / (if (moustache) 1.6 else 4.5)).toInt().coerceIn(150, 1800)
    // Strands are 6 to 11.5 long for moustaches and 7 to 14 for beards, coloured from the palette
    // of the group's main colour.
    val range = if (moustache) 6.0..11.5 else 7.0..14.0
    // Moustache : les poils s'écartent du centre ; barbe : ils descendent.
    val dir: (Double, Double) -> Pair<Double, Double> = if (moustache) {
      { x, _ ->
        val t = ((x - 200) / 62).coerceIn(-1.0, 1.0)
        // The moustache angle from horizontal runs from 72° at the centre to 32° at t = ±1 (x =
        // 200 ± 62), with ±9° of jitter, pointing away from the centre. Example at x = 231: t =
        // .5, the angle is about 52°, and the direction is near (.62, .79). At exactly x = 200,
        // sign(t) is 0, so only jitter moves the strand sideways.
        val ang = Math.toRadians(72 - 40 * abs(t) + (r.nextDouble() - .5) * 18)
        norm(sign(t) * cos(ang) + (r.nextDouble() - .5) * .15, sin(ang))
      }
    } else {
      { x, _ ->
        norm((x - 200) * .006 + (r.nextDouble() - .5) * .35, 1.0)
      }
    }
    sb.append(poils(zone, n, palette(couleur), r, range, .68, dir))
    g.enfants.clear()
    g.enfants.addAll(fige(doc.fragment(sb.toString())))
  }

  /** Aplat de base des poils, bruité. */
  private fun traiterPoilsBases(sb: StringBuilder, r: Random, couleur: String, moustache: Boolean, n: Noeud, tr: AffineTransform) {
    // Each filled shape under n becomes a noisy outline filled with the group's colour darkened by
    // 8%, whatever the shape's own fill. Moustaches get opacity .6 and beards .8.
    for (e in n.enfants) {
      val t = AffineTransform(tr).apply { concatenate(e.tr) }
      if (e.balise == "g") { traiterPoilsBases(sb, r, couleur, moustache, e, t); continue }
      if (e.attrs["fill"] == null || e.attrs["fill"] == "none") continue
      val fo = formeDe(e) ?: continue
      val f = t.createTransformedShape(fo)
      sb.append("<path d=\"${bruiter(f, 1.0, r, 5.0)}\" fill=\"${nuance(couleur, -.08)}\" opacity=\"${if (moustache) ".6" else ".8"}\"/>")
    }
  }

  /** Nez dessiné selon son type ; rougeur en option. */
  private fun nez(type: String, ombre: String, rouge: Boolean, r: Random): String {
    // larg, bosse, rond, bout, retro
    val (larg, bosse, rond, bout, retro) = when (type) {
      "patate" -> listOf(14.5, 0.0, 1.9, 222.0, 0.0)
      "retrousse" -> listOf(9.5, -2.0, 1.15, 216.0, 3.0)
      "busque" -> listOf(11.0, 6.0, 1.1, 223.0, -1.0)
      "aquilin" -> listOf(11.5, 4.5, 1.0, 221.0, 0.0)
      "long" -> listOf(10.0, 1.5, .9, 226.0, -1.0)
      "casse" -> listOf(11.5, 2.5, 1.05, 220.0, 0.0)
      "large" -> listOf(15.5, 0.0, 1.5, 220.0, 0.0)
      else -> listOf(10.5, .5, 1.0, 220.0, .5)
    }
    // The five numbers picked above are half width, bridge bump, tip roundness, tip y and nostril
    // lift, chosen by type name with a fallback for unknown names. j() returns jitter of ±.4 drawn
    // from r.
    fun j() = (r.nextDouble() - .5) * .8
    val IN = ombre

    // Inside this body the name ombre means the parameter, not the function, and darker tones go
    // through nuance. The drawing references the rougeur and ombre-douce gradients that appliquer
    // adds to the document.
    val sb = StringBuilder()
    // Volume ombré du nez.
    sb.append("<path d=\"M199,183 Q${formatDecimal(193 - bosse * .3)},203 ${formatDecimal(200 - larg + 3)},${formatDecimal(bout - 1)} " +
      "Q195,${formatDecimal(bout + 3)} 198,${formatDecimal(bout + 1)} Q${formatDecimal(199 + bosse * .2)},205 203,186Z\" fill=\"$IN\" opacity=\".09\"/>")
    // Arête ; le nez cassé la marque plus loin.
    val cx = if (type == "casse") 205.5 else 202.0 + bosse
    // The bridge curve's control x is 202 + bosse, or a fixed 205.5 for casse; its lower end
    // swings to the left wing at 200 - .55 × larg.
    sb.append("<path d=\"M201,184 Q${formatDecimal(cx + 1.5)},196 ${formatDecimal(202 + bosse * .4)},205 " +
      "Q${formatDecimal(199 - retro)},${formatDecimal(bout - 4)} ${formatDecimal(200 - larg * .55)},${formatDecimal(bout + 1.5)}\" fill=\"none\" stroke=\"${nuance(ombre, -.10)}\" stroke-width=\"1.5\" stroke-linecap=\"round\" opacity=\".34\"/>")
    // Reflet de l'arête.
    sb.append("<path d=\"M${formatDecimal(203.5 + bosse * .4)},188 Q${formatDecimal(206 + bosse * .5)},197 ${formatDecimal(204 + bosse * .2)},206\" ")
    sb.append("fill=\"none\" stroke=\"#ffffff\" stroke-width=\"2.2\" stroke-linecap=\"round\" opacity=\".1\"/>")
    // Rougeur seulement pour un nez rouge.
    if (rouge) sb.append("<ellipse cx=\"201\" cy=\"${formatDecimal(bout - 1)}\" rx=\"${formatDecimal(7 * rond)}\" ry=\"${formatDecimal(5.5 * rond)}\" fill=\"url(#rougeur)\" opacity=\".75\"/>")
    // The soft tip highlight scales with rond and rises with retro.
    sb.append("<ellipse cx=\"${formatDecimal(201.5)}\" cy=\"${formatDecimal(bout - 2 - retro * .5)}\" rx=\"${formatDecimal(4.5 * rond)}\" ry=\"${formatDecimal(3.2 * rond)}\" fill=\"#ffffff\" opacity=\".13\"/>")
    // Sillons des ailes, ombre portée, puis narines.
    val ny = bout + 5.5 - retro
    // Nostrils sit at ny = bout + 5.5 - retro and nx = .72 × larg on either side of 200. Example
    // for patate: larg 14.5 and bout 222 give ny 227.5 and nx 10.44, so the left nostril starts
    // near x 188.36.
    val nx = larg * .72
    sb.append("<path d=\"M${formatDecimal(200 - larg + 1.5 + j())},${formatDecimal(bout + 3.5)} Q${formatDecimal(200 - larg - 3)},${formatDecimal(bout + 1)} ${formatDecimal(200 - larg + .5)},${formatDecimal(bout - 5 + j())}\" fill=\"none\" stroke=\"${nuance(ombre, -.20)}\" stroke-width=\"1.5\" stroke-linecap=\"round\" opacity=\".5\"/>")
    sb.append("<path d=\"M${formatDecimal(200 + larg + 1 + j())},${formatDecimal(bout + 3)} Q${formatDecimal(200 + larg + 5.5)},${formatDecimal(bout + .5)} ${formatDecimal(200 + larg + 3.5)},${formatDecimal(bout - 5.5 + j())}\" fill=\"none\" stroke=\"${nuance(ombre, -.20)}\" stroke-width=\"1.5\" stroke-linecap=\"round\" opacity=\".5\"/>")
    sb.append("<ellipse cx=\"200.5\" cy=\"${formatDecimal(bout + 8)}\" rx=\"${formatDecimal(larg + 1)}\" ry=\"3.2\" fill=\"url(#ombre-douce)\"/>")
    sb.append("<path d=\"M${formatDecimal(200 - nx - 1.2)},${formatDecimal(ny)} q${formatDecimal(2.2 + j() * .3)},${formatDecimal(-2.4 - retro * .3)} ${formatDecimal(5 + j() * .3)},-1.1 q-.6,2 -3.2,2.1 q-1.6,0 -1.8,-1Z\" fill=\"#3e241b\" opacity=\".7\"/>")
    sb.append("<path d=\"M${formatDecimal(200 + nx + 1.6)},${formatDecimal(ny - .2)} q${formatDecimal(-2.4 + j() * .3)},${formatDecimal(-2.6 - retro * .3)} ${formatDecimal(-5.2 + j() * .3)},-.9 q.8,2.1 3.4,2 q1.6,-.1 1.8,-1.1Z\" fill=\"#3e241b\" opacity=\".68\"/>")
    return sb.toString()
  }

  // ────────────────────────────────────────────────────────────────────────
  // la tête
  // ────────────────────────────────────────────────────────────────────────

  /** Applique au document les détails du profil `id` : visage, oreilles, peau, joues,
   *  cheveux, poils, sourcils, bijoux, nez et yeux. Sans profil, ne fait rien. */
  fun appliquer(doc: DocSvg, id: String) {
    // Without a profile the document is left unchanged.
    val pr = profil(id) ?: return
    // Seeded from the id's hashCode, so each id always gets the same details. naturaliser gets a
    // second Random with its own seed, so the number of draws it makes does not shift the details
    // drawn here.
    val r = Random(id.hashCode().toLong() * 7919 + 17)
    val tete = doc.racine.trouver("c-tete") ?: return
    val visage = tete.trouver("c-visage") ?: return

    // Ears are taken to be the head's direct, unclassed ellipses with ry over 15 and cy in
    // 170..220. The first one's fill serves as skin colour, with a fallback when there is none.
    val ellOreilles = tete.enfants.filter { it.balise == "ellipse" && it.attrs["class"] == null && it.num("ry") > 15 && it.num("cy") in 170.0..220.0 }
    val peauC = ellOreilles.firstOrNull()?.attrs?.get("fill") ?: "#dba883"
    val ombreC = nuance(peauC, -.42)
    // Iris tones run from light to dark around the first filled circle in regard, and are used
    // below for the gradient stops, rays and spots.
    val irisBase = doc.racine.trouver("regard")?.enfants
      ?.firstOrNull { it.balise == "circle" && it.attrs["fill"] != "none" }?.attrs?.get("fill") ?: "#4c5a66"
    val iris = listOf(nuance(irisBase, .5), nuance(irisBase, .25), irisBase, nuance(irisBase, -.4))
    // The brow colour comes from the stroke of c-sourcils, with a fallback; ligneC, just below, is
    // the line colour for dimples and wrinkles.
    val brows = doc.racine.trouver("c-sourcils")?.attrs?.get("stroke") ?: "#5a4030"
    val ligneC = nuance(peauC, -.50)

    // Runs before the face edits below, so those edits work on a tree whose textured groups are
    // already noisy paths.
    naturaliser(doc, Random(id.hashCode().toLong() * 31 + 5), pr.textiles)

    // visage : contour bruité, clip du visage et dégradés partagés
    val s = visage.attrs["d"] ?: return
    val formeVisage = CheminSvg.analyser(s)
    // The noisy face outline is reused for the clip path, so skin details are cut to the new
    // outline rather than the old one.
    val dVisage = bruiter(formeVisage, .9, r)
    visage.attrs["d"] = dVisage
    visage.forme = null
    visage.attrs["stroke-width"] = "1.6"
    // Stop offsets spread from .3 to 1; with four tones they are .30, .53, .77 and 1.00, so
    // everything from the centre out to 30% shows the lightest tone.
    val stops = iris.mapIndexed { i, c -> "<stop offset=\"${formatDecimal(.3 + .7 * i / (iris.size - 1.0))}\" stop-color=\"$c\"/>" }
    // The iris gradient id carries the profile id; the other ids are fixed names shared by every
    // part drawn below and by nez.
    doc.fragment(
      "<clipPath id=\"dans-visage\"><path d=\"$dVisage\"/></clipPath>" +
      "<radialGradient id=\"rougeur\" cx=\".5\" cy=\".5\" r=\".5\"><stop offset=\"0\" stop-color=\"#e25d72\" stop-opacity=\".85\"/>" +
        "<stop offset=\".45\" stop-color=\"#e2687a\" stop-opacity=\".42\"/><stop offset=\"1\" stop-color=\"#e47282\" stop-opacity=\"0\"/></radialGradient>" +
      "<radialGradient id=\"sclere\" cx=\".5\" cy=\".45\" r=\".55\"><stop offset=\"0\" stop-color=\"#fbf8f1\"/><stop offset=\".6\" stop-color=\"#f1ebe0\"/><stop offset=\"1\" stop-color=\"#c9b9a8\"/></radialGradient>" +
      "<radialGradient id=\"iris-$id\" cx=\".5\" cy=\".5\" r=\".5\">${stops.joinToString("")}</radialGradient>" +
      "<radialGradient id=\"ombre-douce\" cx=\".5\" cy=\".5\" r=\".5\"><stop offset=\"0\" stop-color=\"$ombreC\" stop-opacity=\".55\"/><stop offset=\"1\" stop-color=\"$ombreC\" stop-opacity=\"0\"/></radialGradient>" +
      "<radialGradient id=\"rose-oreille\" cx=\".5\" cy=\".5\" r=\".5\"><stop offset=\"0\" stop-color=\"#e98f86\" stop-opacity=\".45\"/><stop offset=\"1\" stop-color=\"#e98f86\" stop-opacity=\"0\"/></radialGradient>")

    // oreilles : contour bruité, lobe agrandi, conque, anti-hélice et ombre interne ;
    // les anciens plis d'oreille sont retirés.
    val plisOreilles = tete.enfants.filter { it.balise == "path" && (it.attrs["d"] ?: "").contains("q-3,12") }
    // For each ear, the ellipse grows by .5 and a lobe is added when lobes exceeds 1.05. The
    // union's outline is noised with bumps set by oreillesBosselees, and inner folds are drawn
    // offset away from the face.
    for (o in ellOreilles) {
      val cx = o.num("cx"); val cy = o.num("cy"); val rx = o.num("rx") + .5; val ry = o.num("ry") + .5
      val g = if (cx < 200) 1.0 else -1.0
      val forme = Area(Ellipse2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry))
      if (pr.lobes > 1.05) {
        // The lobe is 11 × lobes wide and 9 × lobes tall, with its top 9 above the ear's bottom.
        // Example: lobes 1.4 gives 15.4 by 12.6.
        forme.add(Area(Ellipse2D.Double(cx - g * 1.5 - 5.5 * pr.lobes, cy + ry - 9, 11 * pr.lobes, 9 * pr.lobes)))
      }
      val d = bruiter(forme, .5, r, 6.0, pr.oreillesBosselees)
      // x(dx) = cx - g × dx, so a positive dx always points away from the face: leftward for the
      // left ear and rightward for the right.
      fun x(dx: Double) = formatDecimal(cx - g * dx)
      val frag = "<path d=\"$d\" fill=\"$peauC\" stroke=\"${nuance(peauC, -.22)}\" stroke-width=\"1.3\"/>" +
        "<ellipse cx=\"${x(1.0)}\" cy=\"${formatDecimal(cy + 1)}\" rx=\"${formatDecimal(rx * .62)}\" ry=\"${formatDecimal(ry * .70)}\" fill=\"url(#rose-oreille)\"/>" +
        "<path d=\"M${x(-2.0)},${formatDecimal(cy - ry + 3)} C${x(rx * .75)},${formatDecimal(cy - ry + 4)} ${x(rx * .85)},${formatDecimal(cy + ry * .55)} ${x(1.0)},${formatDecimal(cy + ry - 4)}\" fill=\"none\" stroke=\"${nuance(peauC, -.32)}\" stroke-width=\"1.3\" stroke-linecap=\"round\" opacity=\".35\"/>" +
        "<path d=\"M${x(-1.0)},${formatDecimal(cy - ry * .45)} C${x(rx * .35)},${formatDecimal(cy - ry * .30)} ${x(rx * .40)},${formatDecimal(cy + ry * .20)} ${x(-1.5)},${formatDecimal(cy + ry * .35)}\" fill=\"none\" stroke=\"${nuance(peauC, -.32)}\" stroke-width=\"1.1\" stroke-linecap=\"round\" opacity=\".4\"/>" +
        "<ellipse cx=\"${x(-2.0)}\" cy=\"${formatDecimal(cy + 2)}\" rx=\"${formatDecimal(rx * .35)}\" ry=\"${formatDecimal(ry * .3)}\" fill=\"url(#ombre-douce)\"/>"
      remplacer(doc, o, doc.fragment(frag))
    }
    // Ear folds are found by the relative curve text q-3,12 in their d, and are removed after the
    // ears are rebuilt.
    for (it in plisOreilles) remplacer(doc, it, emptyList())

    // peau : grain, taches, rousseur, barbe naissante, fossettes, rides et cicatrice,
    // le tout découpé dans le visage.
    val clair = nuance(peauC, .30)
    val fonce = nuance(peauC, -.25)
    // Everything appended here sits in one group clipped by dans-visage, so marks near the edge
    // are cut to the noisy face outline.
    val peau = StringBuilder("<g clip-path=\"url(#dans-visage)\">")
    // Skin grain is 140 faint ellipses, randomly lighter or darker, scattered over x 125..275 and
    // y 105..285.
    repeat(140) {
      val x = 125 + r.nextDouble() * 150
      val y = 105 + r.nextDouble() * 180
      peau.append("<ellipse cx=\"${formatDecimal(x)}\" cy=\"${formatDecimal(y)}\" rx=\"${formatDecimal(1.2 + r.nextDouble() * 3.5)}\" ry=\"${formatDecimal(1.0 + r.nextDouble() * 2.8)}\" fill=\"${if (r.nextBoolean()) fonce else clair}\" opacity=\"${formatDecimal(.04 + r.nextDouble() * .06)}\"/>")
    }
    repeat(pr.taches) {
      val cote = if (r.nextBoolean()) -1 else 1
      val x = 200 + cote * (30 + r.nextDouble() * 40)
      // Spots sit 30 to 70 from the centre line on a random side, over most of the face when front
      // is set, and otherwise on the lower cheeks at y 190..260.
      val y = if (pr.front) 125 + r.nextDouble() * 135 else 190 + r.nextDouble() * 70
      peau.append("<ellipse cx=\"${formatDecimal(x)}\" cy=\"${formatDecimal(y)}\" rx=\"${formatDecimal(1.4 + r.nextDouble() * 1.8)}\" ry=\"${formatDecimal(1.1 + r.nextDouble() * 1.4)}\" fill=\"${nuance(peauC, -.35)}\" opacity=\"${formatDecimal(.18 + r.nextDouble() * .14)}\" transform=\"rotate(${formatDecimal(r.nextDouble() * 180)} ${formatDecimal(x)} ${formatDecimal(y)})\"/>")
    }
    repeat(pr.rousseur) {
      val cote = if (r.nextBoolean()) -1 else 1
      val x = 200 + cote * (12 + r.nextDouble() * 44)
      // Freckles lie in a 30-high band starting at 196 that rises by a tenth of the distance from
      // the centre; at x = 240 the band is 192..222.
      val y = 196 + r.nextDouble() * 30 - abs(x - 200) * .10
      peau.append("<circle cx=\"${formatDecimal(x)}\" cy=\"${formatDecimal(y)}\" r=\"${formatDecimal(.6 + r.nextDouble() * .8)}\" fill=\"#b06a44\" opacity=\"${formatDecimal(.2 + r.nextDouble() * .2)}\"/>")
    }
    if (pr.barbeNaissante) {
      // Bas du visage seulement, sans la zone de la bouche.
      val ombre = Area(formeVisage)
      // Stubble is limited to the face within y 232..292. Of 700 attempts, those outside it or
      // inside the mouth box (|x - 200| < 26, y 238..266) draw nothing, so fewer dots appear.
      ombre.intersect(Area(Rectangle2D.Double(120.0, 232.0, 160.0, 60.0)))
      repeat(700) {
        val x = 135 + r.nextDouble() * 130
        val y = 234 + r.nextDouble() * 55
        if (!ombre.contains(x, y) || (abs(x - 200) < 26 && 238 <= y && y <= 266)) return@repeat
        peau.append("<circle cx=\"${formatDecimal(x)}\" cy=\"${formatDecimal(y)}\" r=\".45\" fill=\"#2a2420\" opacity=\"${formatDecimal(.12 + r.nextDouble() * .12)}\"/>")
      }
    }
    // Dimples start at x 171 and 229 and hook outward.
    if (pr.fossettes) for (cote in listOf(-1.0, 1.0)) peau.append("<path d=\"M${formatDecimal(200 + cote * 29)},248 q${formatDecimal(cote * 2.5)},4 ${formatDecimal(cote * .5)},8\" fill=\"none\" stroke=\"$ligneC\" stroke-width=\"1.1\" stroke-linecap=\"round\" opacity=\".3\"/>")
    if (pr.rides > 0) {
      // Wrinkle opacity grows with rides: .8 gives .14 + .128 = .268, written "0.27".
      val o = formatDecimal(.14 + .16 * pr.rides)
      for (cote in listOf(-1.0, 1.0)) {
        // ex lies 54.5 from the centre, and px moves further outward on either side.
        val ex = 200 + cote * 54.5
        fun px(dx: Double) = formatDecimal(ex + cote * dx)
        // pattes d'oie, pli sous l'œil, sillon naso-génien et pli du menton
        peau.append("<path d=\"M${px(1.0)},178 Q${px(5.0)},175 ${px(9.0)},171 M${px(1.5)},183 Q${px(6.0)},183.5 ${px(10.0)},182 M${px(1.0)},188 Q${px(5.0)},191 ${px(8.5)},195\" fill=\"none\" stroke=\"$ligneC\" stroke-width=\".9\" stroke-linecap=\"round\" opacity=\"$o\"/>")
        // The fold below the eye is centred 37 from the middle, with its dip jittered by up to 1.
        val cx = 200 + cote * 37
        peau.append("<path d=\"M${formatDecimal(cx - 13)},196 Q${formatDecimal(cx)},${formatDecimal(202.5 + r.nextDouble())} ${formatDecimal(cx + 13)},196\" fill=\"none\" stroke=\"$ligneC\" stroke-width=\"1.1\" stroke-linecap=\"round\" opacity=\"${formatDecimal(.12 + .12 * pr.rides)}\"/>")
        peau.append("<path d=\"M${formatDecimal(200 + cote * 13)},226 Q${formatDecimal(200 + cote * 24)},236 ${formatDecimal(200 + cote * 25)},${formatDecimal(254 + r.nextDouble() * 2)}\" fill=\"none\" stroke=\"$ligneC\" stroke-width=\"1.6\" stroke-linecap=\"round\" opacity=\"${formatDecimal(.12 + .12 * pr.rides)}\"/>")
        // The chin fold appears only when rides exceeds .3.
        if (pr.rides > .3) peau.append("<path d=\"M${formatDecimal(200 + cote * 42)},258 Q${formatDecimal(200 + cote * 33)},${formatDecimal(270 + r.nextDouble() * 2)} ${formatDecimal(200 + cote * 20)},276\" fill=\"none\" stroke=\"$ligneC\" stroke-width=\"1.2\" stroke-linecap=\"round\" opacity=\"${formatDecimal(.08 + .08 * pr.rides)}\"/>")
      }
      if (pr.front) {
        // There are 2 + ⌊2 × rides⌋ forehead lines, 7.5 apart from y 126; rides .85 gives three.
        val count = 2 + (pr.rides * 2).toInt()
        repeat(count) { k ->
          val y = 126 + k * 7.5 + r.nextDouble() * 2
          peau.append("<path d=\"M${formatDecimal(166 + r.nextDouble() * 6)},${formatDecimal(y + 1)} Q${formatDecimal(200 + (r.nextDouble() - .5) * 8)},${formatDecimal(y - 3 + r.nextDouble() * 2)} ${formatDecimal(234 - r.nextDouble() * 6)},${formatDecimal(y + 1.5)}\" fill=\"none\" stroke=\"$ligneC\" stroke-width=\"1.1\" stroke-linecap=\"round\" opacity=\"${formatDecimal(.10 + .10 * pr.rides)}\"/>")
        }
      }
    }
    if (pr.cicatrice) peau.append("<path d=\"M160.5,203 Q162.5,212 166,220\" fill=\"none\" stroke=\"${nuance(peauC, -.10)}\" stroke-width=\"2.6\" stroke-linecap=\"round\" opacity=\".55\"/>" +
      "<path d=\"M160.5,203 Q162.5,212 166,220\" fill=\"none\" stroke=\"${nuance(peauC, .5)}\" stroke-width=\"1.1\" stroke-linecap=\"round\" opacity=\".8\"/>" +
      "<path d=\"M161,207 l3,-1 M162.3,212 l3,-1 M164,217 l3,-1\" stroke=\"${nuance(peauC, -.10)}\" stroke-width=\".8\" opacity=\".5\"/>")
    peau.append("</g>")
    // Inserted right after the face, so the skin details paint over the face fill; each top node
    // is flagged figer.
    inserer(doc, visage, doc.fragment(peau.toString()).onEach { it.figer = true })

    // joues
    for (j in tete.trouverTous("joue")) {
      // Cheeks found as joue are moved to fixed symmetric spots at x 147 or 253 and y 222, sized
      // 27 × 19, filled with the shared rougeur gradient and clipped to the face.
      val cote = if (j.num("cx") < 200) -1 else 1
      j.attrs["fill"] = "url(#rougeur)"
      j.attrs["rx"] = "27"; j.attrs["ry"] = "19"
      j.attrs["cx"] = formatDecimal(200 + cote * 53.0)
      j.attrs["cy"] = "222"
      j.attrs["clip-path"] = "url(#dans-visage)"
    }

    // ellipses roses des joues : même rougeur, ou retirées si invisibles
    for (j in tete.enfants.filter { it.balise == "ellipse" && it.attrs["class"] == null && it.attrs["fill"]?.lowercase() == "#e9607a" }) {
      // A missing or unparsable opacity counts as 1; zero or less removes the ellipse instead.
      val opac = (j.attrs["opacity"]?.toDoubleOrNull() ?: 1.0)
      if (opac <= 0) { remplacer(doc, j, emptyList()); continue }
      val cote = if (j.num("cx") < 200) -1 else 1
      j.attrs["fill"] = "url(#rougeur)"
      j.attrs["rx"] = "27"; j.attrs["ry"] = "19"
      j.attrs["cx"] = formatDecimal(200 + cote * 53.0)
      j.attrs["cy"] = "222"
      j.attrs["clip-path"] = "url(#dans-visage)"
    }

    // cheveux
    tete.trouver("c-cheveux")?.let { ch ->
      if (pr.cheveuxCourtsSousChapeau) {
        // With hair kept short under a hat, the hair group is emptied and its colour, or a
        // fallback, is reused for 420 short strands. They go into the face's parent, just before
        // the face, so the face paints over their roots.
        val s = couleurPrincipale(ch) ?: "#c8c8cf"
        val pal = palette(s)
        ch.enfants.clear()
        // Anneau étroit autour du haut du visage, sous le chapeau.
        val bord = Area(BasicStroke(11f).createStrokedShape(formeVisage))
        bord.subtract(Area(formeVisage))
        bord.intersect(Area(Rectangle2D.Double(100.0, 138.0, 200.0, 44.0)))
        val p = parent(doc.racine, visage)!!
        // Strands lean outward by ±.35 on x before normalising, plus jitter, and run downward.
        p.enfants.addAll(p.enfants.indexOf(visage),
          fige(doc.fragment(poils(bord, 420, pal, r, 3.5..7.0, .7,
            { x, _ -> norm((if (x < 200) -.35 else .35) + (r.nextDouble() - .5) * .4, 1.0) }))))
      } else if (pr.cheveux != StyleCheveux.AUCUN) {
        traiterCheveux(doc, ch, pr.cheveux, r)
      }
    }
    // Back hair uses the same style; when that style is AUCUN only the noisy fills are kept.
    if (pr.dosCheveux) doc.racine.trouver("c-dos")?.let { traiterCheveux(doc, it, pr.cheveux, r) }

    // moustache / barbe
    tete.trouver("c-moustache")?.let { traiterPoils(doc, it, true, r) }
    // A textile beard is left as naturaliser drew it.
    if (!pr.barbeTextile) tete.trouver("c-barbe")?.let { traiterPoils(doc, it, false, r) }

    // sourcils
    val palS = palette(brows)
    for (cl in listOf("sg", "sd")) {
      // sg and sd are looked up from the document root, not from the head.
      val gr = doc.racine.trouver(cl) ?: continue
      val chemin = gr.enfants.firstOrNull { it.balise == "path" } ?: continue
      val d = chemin.attrs["d"] ?: continue
      val fo = CheminSvg.analyser(d)
      // The brow's first path is sampled every .8, and brows with fewer than four samples are
      // skipped.
      val pts = points(fo, .8)
      if (pts.size < 4) continue
      // The original brow is redrawn first as a wide base, and 170 hairs go on top of it.
      val sb = StringBuilder("<path d=\"${chemin.attrs["d"]}\" opacity=\".85\" stroke-width=\"7.5\"/>")
      val parCouleur = palS.map { StringBuilder() }
      repeat(170) {
        // i avoids both ends so that each sample has neighbours for its tangent; s is the position
        // along the brow, from 0 to nearly 1.
        val i = r.nextInt(pts.size - 2) + 1
        val s = i.toDouble() / pts.size
        val a = pts[i - 1]
        val b = pts[i + 1]
        val (tx, ty) = norm(b.x - a.x, b.y - a.y)
        // The sideways spread widens from 4.5 to 7.5 along the brow.
        val off = (r.nextDouble() - .5) * (4.5 + 3.0 * s)
        val x = pts[i].x - ty * off
        val y = pts[i].y + tx * off
        // Hairs point back along the tangent with weight 1 - .6 s and are pulled upward by .12 +
        // .45 s. Example at s = .5: tangent weight .7 and upward pull .345, before normalising.
        val (dx, dy) = norm(-tx * (1 - .6 * s) + (r.nextDouble() - .5) * .3, -ty * (1 - .6 * s) - (.12 + .45 * s))
        // Hair length ranges from 3.2 to 6.
        val l = 3.2 + r.nextDouble() * 2.8
        parCouleur[r.nextInt(parCouleur.size)].append("M${formatDecimal(x)},${formatDecimal(y)} q${formatDecimal(dx * l * .5 + dy * .6)},${formatDecimal(dy * l * .5 - dx * .6)} ${formatDecimal(dx * l)},${formatDecimal(dy * l)} ")
      }
      // Writes one path per tone, 1.1 to 1.5 wide.
      for ((k, c) in palS.withIndex()) sb.append("<path d=\"${parCouleur[k]}\" fill=\"none\" stroke=\"$c\" stroke-width=\"${formatDecimal(1.1 + .4 * r.nextDouble())}\" stroke-linecap=\"round\"/>")
      gr.enfants.clear()
      // The brow group keeps only a frozen wrapper holding the base and the hairs.
      gr.enfants.addAll(fige(doc.fragment(sb.toString())))
    }

    // bijoux d'oreille : les petits cercles du chapeau deviennent une boule pendue
    // au lobe par une chaîne de mailles.
    tete.trouver("c-chapeau")?.let { ch ->
      for (b in ch.enfants.toList()) {
        // ch.enfants is copied because remplacer edits that list. Only circles of radius up to 6.5
        // with cy in 215..240 count as ear jewels.
        if (b.balise != "circle" || b.num("r") > 6.5 || b.num("cy") !in 215.0..240.0) continue
        val cx = b.num("cx"); val cy = b.num("cy"); val rr = b.num("r")
        val gauche = cx < 200
        // Point d'attache sur le lobe, abaissé quand le lobe est agrandi.
        val lobeX = if (gauche) 122.0 else 278.0
        // Example: lobes 1.3 lowers the attach point to 212.9.
        val lobeY = 210.5 + (pr.lobes - 1) * 8
        val couleur = (b.attrs["fill"] ?: "#d4a017").lowercase()
        val rgb = Svg0.hex(couleur)
        // A colour counts as gold when red exceeds blue by more than 60: "#c08020" has 192 against
        // 32, so it is gold. Anything else gets the silver-grey metal.
        val or = rgb[0] > rgb[2] + 60
        val metal = if (or) "#c9971c" else "#b9bcc6"
        val metalClair = if (or) "#fff0a8" else "#ffffff"
        // The gradient id depends only on the side.
        val idG = "bijou-${if (gauche) "g" else "d"}"
        val haut = cy - rr
        val sb = StringBuilder()
        sb.append("<radialGradient id=\"$idG\" cx=\".38\" cy=\".35\" r=\".7\">")
          .append("<stop offset=\"0\" stop-color=\"${nuance(couleur, .65)}\"/>")
          .append("<stop offset=\".5\" stop-color=\"$couleur\"/>")
          .append("<stop offset=\"1\" stop-color=\"${nuance(couleur, -.40)}\"/></radialGradient>")
        // anneau de suspension dans le lobe, puis chaîne de mailles ovales vers la boule
        sb.append("<circle cx=\"${formatDecimal(lobeX)}\" cy=\"${formatDecimal(lobeY)}\" r=\"1.1\" fill=\"none\" stroke=\"$metal\" stroke-width=\".7\"/>")
        // data-px and data-py record the pivot point at the lobe for the pendant group.
        sb.append("<g class=\"pendant\" data-px=\"${formatDecimal(lobeX)}\" data-py=\"${formatDecimal(lobeY)}\">")
        val n = 4
        // Four links split the straight line from just below the lobe (lobeY + 1) to the top of
        // the ball (cy - r). Each link is an oval at its segment's middle, half as tall as the
        // segment plus .2, alternating between two metal tones.
        for (k in 0 until n) {
          val t0 = k.toDouble() / n
          val t1 = (k + 1.0) / n
          val x0 = lobeX + (cx - lobeX) * t0
          val y0 = (lobeY + 1) + (haut - lobeY - 1) * t0
          val x1 = lobeX + (cx - lobeX) * t1
          val y1 = (lobeY + 1) + (haut - lobeY - 1) * t1
          val mx = (x0 + x1) / 2
          val my = (y0 + y1) / 2
          sb.append("<ellipse cx=\"${formatDecimal(mx)}\" cy=\"${formatDecimal(my)}\" rx=\".55\" ry=\"${formatDecimal(hypot(x1 - x0, y1 - y0) / 2 + .2)}\" fill=\"none\" stroke=\"${if (k % 2 == 0) metal else nuance(metal, -.20)}\" stroke-width=\".45\"/>")
        }
        // reflet sur la chaîne
        sb.append("<circle cx=\"${formatDecimal(lobeX + (cx - lobeX) * .4)}\" cy=\"${formatDecimal((lobeY + 1) + (haut - lobeY - 1) * .4)}\" r=\".35\" fill=\"$metalClair\" opacity=\".9\"/>")
        // boule
        sb.append("<circle cx=\"${formatDecimal(cx)}\" cy=\"${formatDecimal(cy)}\" r=\"${formatDecimal(rr)}\" fill=\"url(#$idG)\" stroke=\"${nuance(couleur, -.45)}\" stroke-width=\".6\"/>")
        sb.append("<ellipse cx=\"${formatDecimal(cx - rr * .35)}\" cy=\"${formatDecimal(cy - rr * .4)}\" rx=\"${formatDecimal(rr * .32)}\" ry=\"${formatDecimal(rr * .20)}\" fill=\"#ffffff\" opacity=\".9\" transform=\"rotate(-30 ${formatDecimal(cx - rr * .35)} ${formatDecimal(cy - rr * .4)})\"/>")
        sb.append("<circle cx=\"${formatDecimal(cx + rr * .4)}\" cy=\"${formatDecimal(cy + rr * .35)}\" r=\"${formatDecimal(rr * .10)}\" fill=\"#ffffff\" opacity=\".55\"/>")
        sb.append("</g>")
        // The original circle is replaced by the whole pendant: gradient, ring, chain and ball.
        remplacer(doc, b, doc.fragment(sb.toString()))
        // le chapeau n'est plus figé, pour que le pendant puisse bouger
        ch.figer = false
      }
    }

    // nez
    tete.trouver("c-nez")?.let { n ->
      n.enfants.clear()
      // The nose group's children are swapped for the drawing from nez, without a frozen wrapper.
      n.enfants.addAll(doc.fragment(nez(pr.nez, ombreC, pr.nezRouge, r)))
    }
    // yeux : sclère, contour bruité, iris, paupière, pli et cils
    for (oeil in doc.racine.trouverTous("oeil")) {
      // gauche comes from data-cx. ext is -1 for the left eye and 1 for the right, so ext times a
      // positive amount points to the outer corner and -ext to the inner one. Coordinates below
      // are local to the eye, centred on 0, 0.
      val gauche = oeil.num("data-cx") < 200
      val ext = if (gauche) -1.0 else 1.0

      // sclère
      oeil.enfants.firstOrNull { it.balise == "ellipse" && it.attrs["fill"] != "none" }?.attrs?.set("fill", "url(#sclere)")
      // contour de l'œil bruité
      oeil.enfants.lastOrNull { it.balise == "ellipse" && it.attrs["fill"] == "none" }?.let {
        // The outline is rebuilt from a fixed 35 × 24 ellipse, whatever the original's size.
        val d = bruiter(Ellipse2D.Double(-17.5, -12.0, 35.0, 24.0), .30, r, 8.0)
        remplacer(doc, it, doc.fragment("<path d=\"$d\" fill=\"none\" stroke=\"#6a4e3c\" stroke-width=\"1.3\"/>"))
      }
      // rougeur du coin interne, sous le contenu découpé de l'œil
      oeil.enfants.firstOrNull { it.attrs.containsKey("clip-path") }?.let {
        // Added at index 0 of the clipped group, so it lies beneath the clipped content; [0] takes
        // the fragment's first node.
        it.enfants.add(0, doc.fragment("<ellipse cx=\"${formatDecimal(-ext * 15.5)}\" cy=\"1\" rx=\"4\" ry=\"3.2\" fill=\"#e7a4a0\" opacity=\".5\"/>")[0])
      }

      // iris : dégradé, rayons, taches, anneau sombre...
      oeil.trouver("regard")?.let { rg ->
        val sb = StringBuilder()
        // Iris layers in paint order: the gradient disc, 44 alternating light and dark rays from
        // about 4.4 to 8.6, five spots near the rim, a dark ring, the pupil and two highlights.
        sb.append("<circle r=\"8.9\" fill=\"url(#iris-$id)\"/>")
        // rayons : alternance clairs/sombres, longueurs variées
        val clair = StringBuilder(); val fonce = StringBuilder()
        for (k in 0 until 44) {
          // Each ray's outer end is turned .05 rad further, which gives a slight twist.
          val a = 2 * Math.PI * k / 44 + r.nextDouble() * .10
          val r0 = 4.4 + r.nextDouble() * .6
          val r1 = 7.4 + r.nextDouble() * 1.2
          (if (k % 2 == 0) clair else fonce).append(
            "M${formatDecimal(cos(a) * r0)},${formatDecimal(sin(a) * r0)} L${formatDecimal(cos(a + .05) * r1)},${formatDecimal(sin(a + .05) * r1)} ")
        }
        sb.append("<path d=\"$clair\" stroke=\"${iris[0]}\" stroke-width=\".55\" opacity=\".55\"/>")
        sb.append("<path d=\"$fonce\" stroke=\"${iris.last()}\" stroke-width=\".5\" opacity=\".45\"/>")
        // petites taches vers le bord
        repeat(5) {
          val a = r.nextDouble() * 2 * Math.PI
          val d = 5.2 + r.nextDouble() * 2.5
          // Spots use only the two lightest tones.
          sb.append("<circle cx=\"${formatDecimal(cos(a) * d)}\" cy=\"${formatDecimal(sin(a) * d)}\" r=\"${formatDecimal(.4 + r.nextDouble() * .5)}\" fill=\"${iris[r.nextInt(2)]}\" opacity=\".6\"/>")
        }
        sb.append("<circle r=\"8.9\" fill=\"none\" stroke=\"#262d33\" stroke-width=\"1.5\" opacity=\".9\"/>")
        // ...et pupille
        sb.append("<circle r=\"4.1\" fill=\"#0d0d10\"/>")
        sb.append("<path d=\"M-4.6,-3.3 q.6,-1.9 2.3,-2.1 q1.4,.1 1.1,1.5 q-.5,1.6 -2.2,1.9 q-1.3,.1 -1.2,-1.3Z\" fill=\"#ffffff\" opacity=\".95\"/>")
        sb.append("<path d=\"M2.4,2.6 q.9,-.4 1.4,.3 q-.2,.9 -1.1,.8Z\" fill=\"#ffffff\" opacity=\".6\"/>")
        rg.enfants.clear()
        rg.enfants.addAll(fige(doc.fragment(sb.toString())))
      }

      // paupière
      oeil.trouver("paupiere")?.let { remplacer(doc, it, doc.fragment("<path class=\"paupiere\" d=\"M-23,-17 L23,-17 L23,-14 Q0,-10 -23,-14Z\" fill=\"${nuance(peauC, -.06)}\"/>")) }
      // bord de paupière
      oeil.trouver("bordpaup")?.let { it.attrs["d"] = "M-22,-14 Q0,-10 22,-14"; it.forme = null; it.attrs["stroke"] = nuance(peauC, -.62); it.attrs["stroke-width"] = "1.9" }
      // pli supérieur
      val pli = "<path d=\"M${formatDecimal(-ext * 15)},-15.5 Q${formatDecimal(ext * 1.5)},${formatDecimal(-22.5 + r.nextDouble())} ${formatDecimal(ext * 16.5)},-15\" fill=\"none\" stroke=\"${nuance(peauC, -.35)}\" stroke-width=\"1.2\" stroke-linecap=\"round\" opacity=\".45\"/>"
      // cils : plus longs et plus inclinés vers l'extérieur de l'œil
      val cils = StringBuilder()
      // The 22 lashes span t from .10 to about .93, each jittered within its slot, with y
      // following the lid curve. o is 0 at the inner corner and 1 at the outer one for both eyes.
      // Tilt therefore runs from -24.5° to 45.5°, and length from 2 to 4.6 before jitter, all
      // multiplied by cils.
      repeat(22) {
        val t = .10 + .82 * (it + r.nextDouble() * .6) / 22
        val x = -22 + 44 * t
        val y = -14 + 8 * t * (1 - t) - .4
        val o = if (gauche) 1 - t else t
        val tilt = Math.toRadians((o - .35) * 70 + (r.nextDouble() - .5) * 14)
        val l = (2.0 + 2.6 * o + r.nextDouble() * .8) * pr.cils
        // A positive tilt leans the lash outward through ext, and dy is negative, so lashes rise.
        // Example: right eye, t .9, cils .8 and no jitter give o .9, tilt 38.5° and length (2 +
        // 2.34) × .8 ≈ 3.47.
        val dx = ext * sin(tilt) * l
        val dy = -cos(tilt) * l
        cils.append("M${formatDecimal(x)},${formatDecimal(y)} q${formatDecimal(dx * .3 + ext * .4)},${formatDecimal(dy * .6)} ${formatDecimal(dx)},${formatDecimal(dy)} ")
      }
      // cils inférieurs, côté extérieur
      val bas = StringBuilder()
      // Six lower lashes span t .45 to .825, so x runs from 1.7 on the inner side to about 11 on
      // the outer side. They sit on the 17.5 × 12 outline, and sqrtPositif guards any x past 17.5.
      repeat(6) {
        val t = .45 + .45 * it / 6.0
        val x = ext * (-17 + 34 * t)
        val y = 12 * sqrtPositif(1 - (x / 17.5) * (x / 17.5))
        bas.append("M${formatDecimal(x)},${formatDecimal(y)} l${formatDecimal(ext * .4)},${formatDecimal(.9 + r.nextDouble() * .6)} ")
      }
      // Appended last, so the crease and lashes paint over the eye's other layers.
      oeil.enfants.addAll(doc.fragment(pli + "<path class=\"cils\" d=\"$cils\" fill=\"none\" stroke=\"#2b211b\" stroke-width=\".75\" stroke-linecap=\"round\"/>" +
        "<path d=\"$bas\" fill=\"none\" stroke=\"#3a2c22\" stroke-width=\".5\" stroke-linecap=\"round\" opacity=\".35\"/>"))
    }
  }

  /** Racine carrée, nulle pour les valeurs négatives. */
  private fun sqrtPositif(v: Double): Double = sqrt(v.coerceAtLeast(0.0))

  /** Contour bruité SANS fermeture : pour les plis ouverts (par segments). */
  fun bruiterOuvert(f: Shape, amp: Double, r: Random, echelle: Double = 14.0): String {
    // Works like bruiter, but per subpath and left open. Points are gathered until the next
    // move-to, resampled every 1.6 in vider, and shifted along their normal without a closing Z. s
    // carries across subpaths, so the noise continues from one piece to the next. Pieces with
    // fewer than two points are dropped, and when nothing is left the result is an empty string.
    val iter = f.getPathIterator(null, .3)
    val c = DoubleArray(6)
    val sb = StringBuilder()
    val b = Bruit(r, echelle)
    var s = 0.0
    var morceau = ArrayList<Point2D.Double>()
    fun vider() {
      if (morceau.size < 2) { morceau = ArrayList(); return }
      val d = Path2D.Double()
      d.moveTo(morceau[0].x, morceau[0].y)
      for (k in 1 until morceau.size) d.lineTo(morceau[k].x, morceau[k].y)
      val pts = points(d, 1.6)
      for (i in pts.indices) {
        // End samples use themselves as the missing neighbour instead of wrapping, since the line
        // is open.
        val a = pts[max(0, i - 1)]; val z = pts[min(pts.size - 1, i + 1)]
        val tx = z.x - a.x; val ty = z.y - a.y
        val l = hypot(tx, ty).coerceAtLeast(1e-6)
        val d1 = amp * b.valueAt(s)
        if (i > 0) s += pts[i].distance(pts[i - 1])
        sb.append(if (i == 0) "M" else "L").append(formatDecimal(pts[i].x - ty / l * d1)).append(',').append(formatDecimal(pts[i].y + tx / l * d1)).append(' ')
      }
      morceau = ArrayList()
    }
    while (!iter.isDone) {
      when (iter.currentSegment(c)) {
        PathIterator.SEG_MOVETO -> { vider(); morceau.add(Point2D.Double(c[0], c[1])) }
        PathIterator.SEG_LINETO -> morceau.add(Point2D.Double(c[0], c[1]))
        // A close adds the first point again, so a closed subpath keeps its closed shape even
        // though no Z is written.
        PathIterator.SEG_CLOSE -> if (morceau.isNotEmpty()) morceau.add(morceau[0])
      }
      iter.next()
    }
    // The last piece is flushed once the iterator ends.
    vider()
    return sb.toString()
  }

  // ────────────────────────────────────────────────────────────────────────

  private fun formeDe(n: Noeud): Shape? = when (n.balise) {
    "path" -> n.attrs["d"]?.let { CheminSvg.analyser(it) }
    "ellipse" -> Ellipse2D.Double(n.num("cx") - n.num("rx"), n.num("cy") - n.num("ry"), 2 * n.num("rx"), 2 * n.num("ry"))
    "circle" -> { val r = n.num("r"); Ellipse2D.Double(n.num("cx") - r, n.num("cy") - r, 2 * r, 2 * r) }
    "rect" -> Rectangle2D.Double(n.num("x"), n.num("y"), n.num("width"), n.num("height")).takeIf { it.width > 0 && it.height > 0 }
    else -> null
  }

  /** Remplace les formes par des chemins bruités et leur ajoute la texture de leur groupe. */
  private fun naturaliserPasser(textiles: Map<String, String>, r: Random, n: Noeud, groupe: String) {
    // Iterates over a copy because the loop replaces nodes in n.enfants and inserts overlays into
    // it. A class listed in textiles becomes the current group. Any other c- class except c-tout
    // and c-tete clears the group to "", and all other nodes inherit it.
    for (e in n.enfants.toList()) {
      val cl = e.classe
      val g = if (cl in textiles) cl else if (cl.startsWith("c-") && cl != "c-tout" && cl != "c-tete") "" else groupe
      when (e.balise) {
        "g", "svg" -> {
          // groupes transformés du chapeau qui portent des cercles, et calques sans textile : laissés tels quels
          if (e.attrs.containsKey("transform") && g == "c-chapeau" && e.enfants.any { it.balise == "circle" }) continue
          // An unclipped g whose c- class has no textile is skipped along with its whole subtree,
          // so none of its shapes are noised.
          if (e.balise == "g" && e.attrs["clip-path"] == null && cl.isNotEmpty() && cl !in textiles && cl.startsWith("c-") && cl != "c-tout" && cl != "c-tete") continue
          naturaliserPasser(textiles, r, e, g)
        }
        else -> {
          // Leaves change only under a textured group, and only when they carry no class
          // attribute, so classed elements keep their geometry for appliquer.
          if (g.isEmpty() || e.attrs.containsKey("class")) continue
          // cercles cerclés d'or ou du corps : laissés tels quels
          if (e.balise == "circle" && (e.attrs["stroke"] == "#8a6a0a" || g == "c-corps")) continue
          val f = formeDe(e) ?: continue
          // A stroked path without fill is treated as an open line; any other missing fill counts
          // as black, SVG's default.
          val fill = e.attrs["fill"] ?: if (e.balise == "path" && e.attrs["stroke"] != null) "none" else "#000"
          val b = f.bounds2D
          // Noise amplitude is 2% of the smaller bounding side, clamped to .25..1.4: a 40 × 30
          // shape gets .6 and a 5 × 5 one gets .25.
          val amp = (minOf(b.width, b.height) * .02).coerceIn(.25, 1.4)
          // Open lines get 70% of the amplitude and keep their ends; filled shapes get a closed
          // outline at scale 16.
          val d = if (fill == "none") bruiterOuvert(f, amp * .7, r) else bruiter(f, amp, r, 16.0)
          if (d.isBlank()) continue
          // Nouveau chemin avec une copie des attributs, sans ceux de la géométrie d'origine.
          val attrs = e.attrs.toMutableMap()
          attrs.remove("x"); attrs.remove("y"); attrs.remove("width"); attrs.remove("height")
          attrs.remove("cx"); attrs.remove("cy"); attrs.remove("r"); attrs.remove("rx"); attrs.remove("ry")
          attrs["d"] = d
          val nouveau = Noeud("path", attrs); nouveau.tr = e.tr
          // The new path takes the old node's index, which keeps paint order.
          val i = n.enfants.indexOf(e)
          n.enfants[i] = nouveau
          val tex = if (fill != "none") texturePour(fill, g, textiles) else null
          // Shapes 6 or less across are left untextured. The overlay reuses the same d and
          // transform, sits just above the base shape and copies its opacity. Because it is not in
          // the copied list, the loop never visits it.
          if (tex != null && b.width > 6 && b.height > 6) {
            val t = Noeud("path", mutableMapOf("d" to d, "fill" to "url(#$tex)"))
            t.tr = e.tr
            e.attrs["opacity"]?.let { t.attrs["opacity"] = it }
            n.enfants.add(i + 1, t)
          }
        }
      }
    }
  }

  // ────────────────────────────────────────────────────────────────────────

  /** Bruit 1D : somme de quatre sinus aux phases et fréquences tirées au hasard. */
  private class Bruit(r: Random, private val echelle: Double) {
    /**
     * Sums four sines with amplitudes 1, .55, .3025 and .166 and divides by their total of 2.019,
     * so values stay within -1..1. s / echelle sets the wavelength, so a larger echelle gives
     * slower wiggles along the outline. The constructor draws four phases, then four frequency
     * factors between .8 and 1.2, from r.
     */
    private val phases = DoubleArray(4) { r.nextDouble() * 2 * Math.PI }
    private val frequencies = doubleArrayOf(1.0, 2.3, 4.1, 7.7).map { it * (.8 + r.nextDouble() * .4) }
    fun valueAt(s: Double): Double {
      var t = 0.0; var a = 1.0; var n = 0.0
      for (i in 0 until 4) { t += a * sin(s / echelle * frequencies[i] + phases[i]); n += a; a *= .55 }
      return t / n
    }
  }
}
