/*
 * Draws each Icone kind as a Swing Icon whose shapes are defined once on a 24×24 grid and scaled
 * to a size computed at each call. paintIcon copies the Graphics, turns on antialiasing, moves the
 * origin to the icon position, scales by size/24 and picks the component's foreground colour
 * (white when there is no component), then hands over to dessiner. dessiner only sets strokes and
 * draws or fills shapes in whatever colour is already set. Because the size comes from a function,
 * width, height and painting follow any change in its result without rebuilding the icon.
 */
package com.zalsavex.echecs.bureau

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon

/** Icône vectorielle du Bureau (24×24 de base, mise à l'échelle, couleur du thème). */
class IconeJeu(
    val sorte: Icone,
    private val taille: () -> Int = { Echelle.p(22) },
) : Icon {

    // Width and height call taille on each query, so a layout pass and a later paint can see
    // different sizes if the function's result changes in between.
    override fun getIconWidth(): Int = taille()
    override fun getIconHeight(): Int = taille()

    override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
        // Working on a copy keeps the translate, scale, stroke and colour changes off the caller's
        // Graphics; the dispose call at the end releases only this copy.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Translating before scaling keeps x and y in pixels, while every coordinate given after
        // the scale is read in grid units.
        g.translate(x, y)
        val s = taille().toDouble()
        // With taille returning 22, the factor is 22/24 ≈ 0.917, so a 20-unit circle is about 18.3
        // pixels wide; stroke widths shrink by the same factor.
        g.scale(s / 24.0, s / 24.0)
        g.color = c?.foreground ?: Color.WHITE

        dessiner(g, sorte)
        g.dispose()
    }

    companion object {
        /** Dessin vectoriel des icônes dans un contexte 24×24 (couleur déjà réglée). */
        fun dessiner(g: Graphics2D, sorte: Icone) {
            // Each call starts from this 2.6-unit round stroke, so a thinner stroke set inside one
            // branch never carries over to the next icon drawn.
            g.stroke = BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            when (sorte) {
                Icone.GLOBE -> {
                    g.draw(Ellipse2D.Double(2.0, 2.0, 20.0, 20.0))
                    g.stroke = BasicStroke(1.8f)
                    g.draw(Ellipse2D.Double(7.5, 2.0, 9.0, 20.0))
                    g.draw(Line2D.Double(2.5, 12.0, 21.5, 12.0))
                    g.draw(Line2D.Double(4.5, 7.0, 19.5, 7.0))
                    g.draw(Line2D.Double(4.5, 17.0, 19.5, 17.0))
                }
                Icone.PLUS -> {
                    g.draw(Ellipse2D.Double(2.0, 2.0, 20.0, 20.0))
                    g.draw(Line2D.Double(12.0, 7.0, 12.0, 17.0))
                    g.draw(Line2D.Double(7.0, 12.0, 17.0, 12.0))
                }
                Icone.RETOUR -> {
                    // The arc starts at the top (90°) and sweeps 250° clockwise, ending near 200°;
                    // the filled triangle sits in the gap on the upper left.
                    g.draw(Arc2D.Double(4.0, 5.0, 16.0, 15.0, 90.0, -250.0, Arc2D.OPEN))
                    g.fill(Path2D.Double().apply {
                        moveTo(2.0, 6.0); lineTo(10.0, 1.5); lineTo(10.0, 10.5); closePath()
                    })
                }
                Icone.AMPOULE -> {
                    g.fill(Ellipse2D.Double(5.0, 1.5, 14.0, 14.0))
                    g.fill(Path2D.Double().apply {
                        moveTo(8.0, 12.0); lineTo(16.0, 12.0); lineTo(15.0, 18.0); lineTo(9.0, 18.0); closePath()
                    })
                    g.stroke = BasicStroke(1.8f)
                    g.draw(Line2D.Double(9.5, 20.0, 14.5, 20.0))
                    g.draw(Line2D.Double(10.5, 22.5, 13.5, 22.5))
                }
                Icone.MICRO -> {
                    g.fill(RoundRectangle2D.Double(8.0, 1.5, 8.0, 13.0, 8.0, 8.0))
                    g.draw(Arc2D.Double(4.5, 5.0, 15.0, 13.0, 180.0, 180.0, Arc2D.OPEN))
                    g.draw(Line2D.Double(12.0, 18.0, 12.0, 22.0))
                    g.draw(Line2D.Double(8.0, 22.0, 16.0, 22.0))
                }
                Icone.PION, Icone.PION_ADVERSE -> {
                    val silhouette = Path2D.Double().apply {
                        // Appending with connect set to false keeps head, body and base as
                        // separate subpaths of one shape, so a single fill or draw handles all
                        // three.
                        append(Ellipse2D.Double(8.5, 2.0, 7.0, 7.0), false)
                        moveTo(9.0, 9.5); lineTo(15.0, 9.5); lineTo(16.5, 17.0); lineTo(7.5, 17.0); closePath()
                        append(RoundRectangle2D.Double(4.5, 17.5, 15.0, 4.5, 2.0, 2.0), false)
                    }
                    // PION is the filled silhouette; PION_ADVERSE traces the same outline with a
                    // 1.8-unit stroke.
                    if (sorte == Icone.PION) g.fill(silhouette) else {
                        g.stroke = BasicStroke(1.8f); g.draw(silhouette)
                    }
                }
                Icone.GRAPHIQUE -> {
                    g.fill(RoundRectangle2D.Double(3.0, 13.0, 4.5, 9.0, 2.0, 2.0))
                    g.fill(RoundRectangle2D.Double(9.75, 7.0, 4.5, 15.0, 2.0, 2.0))
                    g.fill(RoundRectangle2D.Double(16.5, 2.0, 4.5, 20.0, 2.0, 2.0))
                }
                Icone.HAUT_PARLEUR -> {
                    g.fill(Path2D.Double().apply {
                        moveTo(2.0, 9.0); lineTo(7.0, 9.0); lineTo(13.0, 3.5); lineTo(13.0, 20.5)
                        lineTo(7.0, 15.0); lineTo(2.0, 15.0); closePath()
                    })
                    g.draw(Arc2D.Double(11.0, 7.0, 8.0, 10.0, -60.0, 120.0, Arc2D.OPEN))
                    g.draw(Arc2D.Double(11.0, 3.0, 12.0, 18.0, -60.0, 120.0, Arc2D.OPEN))
                }
                Icone.REVOIR -> {
                    g.draw(Arc2D.Double(3.0, 3.0, 18.0, 18.0, 60.0, 300.0, Arc2D.OPEN))
                    g.fill(Path2D.Double().apply {
                        moveTo(20.5, 1.5); lineTo(21.5, 9.5); lineTo(13.5, 7.5); closePath()
                    })
                    g.fill(Path2D.Double().apply { moveTo(10.0, 8.0); lineTo(16.0, 12.0); lineTo(10.0, 16.0); closePath() })
                }
                Icone.LOUPE -> {
                    g.draw(Ellipse2D.Double(2.5, 2.5, 13.0, 13.0))
                    g.stroke = BasicStroke(3.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(Line2D.Double(14.5, 14.5, 21.0, 21.0))
                }
                Icone.SUIVANT -> {
                    g.fill(Path2D.Double().apply { moveTo(3.0, 4.0); lineTo(13.0, 12.0); lineTo(3.0, 20.0); closePath() })
                    g.fill(Path2D.Double().apply { moveTo(11.0, 4.0); lineTo(21.0, 12.0); lineTo(11.0, 20.0); closePath() })
                }
                Icone.DRAPEAU -> {
                    g.draw(Line2D.Double(5.0, 2.0, 5.0, 22.0))
                    g.fill(Path2D.Double().apply {
                        moveTo(5.0, 3.0)
                        quadTo(11.0, 0.0, 14.0, 3.5)
                        quadTo(17.0, 6.0, 21.0, 4.0)
                        lineTo(21.0, 13.0)
                        quadTo(17.0, 15.0, 14.0, 12.5)
                        quadTo(11.0, 9.5, 5.0, 12.0)
                        closePath()
                    })
                }
                Icone.ENGRENAGE -> {
                    val roue = Path2D.Double()
                    // Sixteen points spaced by π/8 alternate between radius 11 and 8, giving eight
                    // teeth; i = 0 lands at (23, 12), and i = 1 at about (19.4, 15.1).
                    for (i in 0 until 16) {
                        val a = i * Math.PI / 8
                        val r = if (i % 2 == 0) 11.0 else 8.0
                        val px = 12 + r * kotlin.math.cos(a); val py = 12 + r * kotlin.math.sin(a)
                        if (i == 0) roue.moveTo(px, py) else roue.lineTo(px, py)
                    }
                    roue.closePath()
                    // Converting to an Area allows the 7-unit hub circle centred at (12, 12) to be
                    // subtracted, leaving a real hole rather than a shape painted over.
                    val aire = Area(roue)
                    aire.subtract(Area(Ellipse2D.Double(8.5, 8.5, 7.0, 7.0)))
                    g.fill(aire)
                }
                Icone.PALETTE -> {
                    // Corps ovale percé de 4 îlots de couleur + un trou pour le pouce.
                    val corps = Area(Ellipse2D.Double(2.0, 3.0, 20.0, 18.0))
                    // Each pair is the centre of a 3.6-unit hole; for (7, 8) the ellipse runs from
                    // (5.2, 6.2) to (8.8, 9.8).
                    for ((cx, cy) in listOf(7.0 to 8.0, 12.0 to 6.0, 17.0 to 8.5, 7.0 to 13.5)) {
                        corps.subtract(Area(Ellipse2D.Double(cx - 1.8, cy - 1.8, 3.6, 3.6)))
                    }
                    // This larger hole spans 13 to 20 on both axes, inside the body's bounds of
                    // 2–22 across and 3–21 down.
                    corps.subtract(Area(Ellipse2D.Double(13.0, 13.0, 7.0, 7.0)))
                    g.fill(corps)
                }
                Icone.COURBE -> {
                    // Courbe montante avec pointe de flèche.
                    val trace = Path2D.Double().apply { moveTo(2.0, 19.0); lineTo(8.0, 12.0); lineTo(13.0, 15.0); lineTo(21.0, 5.0) }
                    // The polyline is left open and only stroked; the triangle filled next sits
                    // just past its last point at (21, 5).
                    g.draw(trace)
                    g.fill(
                        Path2D.Double().apply {
                            moveTo(22.5, 2.5); lineTo(22.0, 9.5); lineTo(16.0, 4.0); closePath()
                        },
                    )
                }
            }
        }
    }
}
