package com.zalsavex.echecs.bureau

import java.awt.image.BufferedImage
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Générateur de marbres pour le Bureau. Tout est calculé en code (champs de bruit,
 * veines, brèches) : la matière fait le décor.
 *
 * Les textures sont produites à la demande, en arrière-plan, via [Marbres.image].
 * [Marbres.N] est la taille utilisée pour les marbres du Bureau.
 */
object Marbres {
    enum class Sorte(val fr: String) {
        CARRARE("Carrare blanc"),
        ANTHRACITE("Anthracite à veines blanches"),
        CREME_OCRE("Crème à fissures ocre"),
        ROSE("Onyx rose"),
        BRUN_OR("Brun et or"),
        BRECHE("Brèche crème et or")
    }

    /** Résolution des textures (carrées). */
    const val N = 768

    /**
     * Three parallel n×n channels indexed y·n+x, on a 0..255 scale. Values may stray outside that
     * range until versImage clamps them.
     */
    private class Couleurs(val r: DoubleArray, val g: DoubleArray, val b: DoubleArray)

    // ---------------- petites primitives ----------------

    private fun uni(n: Int, r: Double, g: Double, b: Double): Couleurs {
        val nn = n * n
        return Couleurs(DoubleArray(nn) { r }, DoubleArray(nn) { g }, DoubleArray(nn) { b })
    }

    private fun lisse(x: Double, a: Double, b: Double): Double {
        // Smoothstep between a and b; it needs a ≠ b. Example: x = 0.5, a = 0.36, b = 0.52 gives t
        // = 0.875 and a result of about 0.96.
        val t = ((x - a) / (b - a)).coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

    /** Bruit multi-octaves lissé, normalisé 0..1, tableau n×n. [base] = taille de la grille à l'octave 0. */
    private fun fbm(n: Int, octaves: Int, base: Int, persist: Double, seed: Long): DoubleArray {
        val rng = Random(seed)
        val out = DoubleArray(n * n)
        var amp = 1.0
        var tot = 0.0
        repeat(octaves) { o ->
            val g = base shl o
            // Octave o uses a g×g cell grid. Sample coordinates reach at most (n-1)·g/n < g, so
            // ix+1 ≤ g; the extra rows and columns keep every lookup inside the grid.
            val s = g + 3
            val grille = DoubleArray(s * s) { rng.nextDouble() }
            val k = g.toDouble() / n
            for (y in 0 until n) {
                val fy = y * k
                val iy = fy.toInt()
                val ty = fy - iy
                val wy = ty * ty * (3 - 2 * ty)
                for (x in 0 until n) {
                    val fx = x * k
                    val ix = fx.toInt()
                    val tx = fx - ix
                    val wx = tx * tx * (3 - 2 * tx)
                    val a = grille[iy * s + ix]
                    val b = grille[iy * s + ix + 1]
                    val c = grille[(iy + 1) * s + ix]
                    val d = grille[(iy + 1) * s + ix + 1]
                    out[y * n + x] += amp * ((a + (b - a) * wx) * (1 - wy) + (c + (d - c) * wx) * wy)
                }
            }
            // tot sums the amplitudes, e.g. persist 0.5 over 4 octaves gives 1 + 0.5 + 0.25 +
            // 0.125 = 1.875.
            tot += amp
            amp *= persist
        }
        var mn = Double.MAX_VALUE
        var mx = -Double.MAX_VALUE
        for (i in out.indices) {
            out[i] /= tot
            mn = min(mn, out[i])
            mx = max(mx, out[i])
        }
        // The result is stretched to exactly 0..1. The 1e-9 floor avoids dividing by zero when the
        // field is flat.
        val e = max(1e-9, mx - mn)
        for (i in out.indices) out[i] = (out[i] - mn) / e
        return out
    }

    private fun echantillon(a: DoubleArray, n: Int, x: Double, y: Double): Double {
        // Clamping to n-1.001 keeps ix+1 and iy+1 inside the array, so out-of-range coordinates
        // repeat the edge value. It needs n ≥ 2.
        val xx = x.coerceIn(0.0, n - 1.001)
        val yy = y.coerceIn(0.0, n - 1.001)
        val ix = xx.toInt(); val iy = yy.toInt()
        val tx = xx - ix; val ty = yy - iy
        val v00 = a[iy * n + ix]; val v10 = a[iy * n + ix + 1]
        val v01 = a[(iy + 1) * n + ix]; val v11 = a[(iy + 1) * n + ix + 1]
        return (v00 + (v10 - v00) * tx) * (1 - ty) + (v01 + (v11 - v01) * tx) * ty
    }

    /** Déforme un champ avec un autre bruit : c'est ce qui donne les courbes de veines. */
    private fun deformer(a: DoubleArray, n: Int, force: Double, seed: Long, echelle: Int): DoubleArray {
        val dx = fbm(n, 4, echelle, 0.5, seed)
        val dy = fbm(n, 4, echelle, 0.5, seed + 1)
        // Each pixel is moved by up to ±force/2 pixels in x and y, then resampled bilinearly.
        return DoubleArray(n * n) { i ->
            val x = (i % n) + (dx[i] - 0.5) * force
            val y = (i / n) + (dy[i] - 0.5) * force
            echantillon(a, n, x, y)
        }
    }

    /** « Crêtes » : 1 - |2f - 1| change un bruit en lignes fines. Forme des veines et des fissures. */
    private fun crete(n: Int, seed: Long, echelle: Int, octaves: Int, tordre: Double): DoubleArray {
        var f = fbm(n, octaves, echelle, 0.55, seed)
        if (tordre > 0) f = deformer(f, n, tordre, seed + 40, echelle)
        // The ridge is 1 where f = 0.5 and 0 at f = 0 or 1, e.g. f = 0.49 gives 0.98. Callers then
        // keep only values near 1 to get thin lines.
        return DoubleArray(n * n) { i -> 1 - kotlin.math.abs(2 * f[i] - 1) }
    }

    private fun flou(a: DoubleArray, n: Int, rayon: Int): DoubleArray {
        // With no blur, the input array itself is returned, not a copy.
        if (rayon <= 0) return a
        var cur = a
        repeat(3) {   // trois passes ≈ flou gaussien
            val tmp = DoubleArray(n * n)
            val out = DoubleArray(n * n)
            val w = 2 * rayon + 1
            for (y in 0 until n) {
                var s = 0.0
                for (x in -rayon..rayon) s += cur[y * n + x.coerceIn(0, n - 1)]
                for (x in 0 until n) {
                    tmp[y * n + x] = s / w
                    // Running box sum: add the pixel entering the window and drop the one leaving.
                    // Indices are clamped, so edges repeat the border pixel. With radius 1 the
                    // window is 3 wide.
                    s += cur[y * n + (x + rayon + 1).coerceIn(0, n - 1)] - cur[y * n + (x - rayon).coerceIn(0, n - 1)]
                }
            }
            for (x in 0 until n) {
                var s = 0.0
                for (y in -rayon..rayon) s += tmp[y.coerceIn(0, n - 1) * n + x]
                for (y in 0 until n) {
                    out[y * n + x] = s / w
                    s += tmp[(y + rayon + 1).coerceIn(0, n - 1) * n + x] - tmp[(y - rayon).coerceIn(0, n - 1) * n + x]
                }
            }
            cur = out
        }
        return cur
    }

    /** Mélange une couleur par-dessus, à force a (0..1). */
    private fun mel(c: Couleurs, i: Int, r: Double, g: Double, b: Double, a: Double) {
        // At a = 1 the colour is replaced outright; at 0 it is left unchanged.
        val aa = a.coerceIn(0.0, 1.0)
        c.r[i] += (r - c.r[i]) * aa
        c.g[i] += (g - c.g[i]) * aa
        c.b[i] += (b - c.b[i]) * aa
    }

    // ---------------- les six marbres ----------------

    /**
     * Carrare : veines grises sur blanc lumineux, nuages gris clair très doux, brume grise
     * diffuse. Avec [sombre], la version anthracite : fond quasi noir, veines blanc cassé.
     *
     * @param kv force des veines. À 0 elles disparaissent, la brume reste ; au-delà de 1
     * elles s'élargissent et s'étendent.
     */
    private fun carrare(n: Int, seed: Long, sombre: Boolean, kv: Double): Couleurs {
        val c = uni(n, 0.0, 0.0, 0.0)
        // fort is 0 for kv ≤ 1 and reaches 1 at kv = 1.6. FORCES never exceeds 1.0, so it only
        // matters when fabriquer is called directly.
        val fort = (kv - 1.0).coerceAtLeast(0.0) / 0.6   // surplus de force au-delà de 1
        val f = 2                                    // facteur de densité
        // With n = 1024 (carrare at 4/3 of 768) this is 5 pixels.
        val rb = n / 192                             // rayon de lissage de base
        // Nuages très larges, très clairs, avec un léger contraste entre les zones.
        val nuage = flou(fbm(n, 6, 2 * f, 0.55, seed), n, rb * 1)
        val t = fbm(n, 3, 2 * f, 0.5, seed + 2)      // torsion 1 (gros plis)
        val t2 = fbm(n, 3, 3 * f, 0.5, seed + 3)     // torsion 2
        val larg = fbm(n, 3, 3 * f, 0.5, seed + 4)   // épaisseur variable
        // Le gabarit dit où les veines peuvent vivre.
        val ouv = fbm(n, 3, 2 * f, 0.5, seed + 6)    // gabarit ouvert/fermé
        val sec = fbm(n, 3, 3 * f, 0.5, seed + 7)    // secondaires locales
        val brume = fbm(n, 4, 3 * f, 0.55, seed + 8) // grandes brumes

        val th = Math.toRadians(30.0)
        val th2 = Math.toRadians(8.0)
        val v1 = DoubleArray(n * n)
        val v2 = DoubleArray(n * n)
        for (i in 0 until n * n) {
            val x = (i % n).toDouble() / n
            val y = (i / n).toDouble() / n
            val u = x * cos(th) + y * sin(th)
            val u2 = x * cos(th2) + y * sin(th2)
            // Onde inclinée dont la phase est décalée par deux champs de torsion (t, t2).
            val uu = u * 2.3 * f + t[i] * 1.5 + t2[i] * 0.25
            val uu2 = u2 * 4.1 * f + t[i] * 1.1 + t2[i] * 0.3
            // The fractional part of uu is wrapped into 0..1 even when uu is negative, then
            // folded. d is 1 where uu is a whole number and 0 halfway between, so the Gaussian on
            // 1-d peaks on those lines.
            val d = kotlin.math.abs(((uu % 1.0) + 1.0) % 1.0 - 0.5) * 2
            // The vein half-width is 0.04..0.11 in d units, varying with larg.
            val lg = 0.04 + 0.07 * larg[i]
            // Au-delà de kv = 1, le gabarit s'ouvre et les veines s'élargissent.
            val faille = lisse(ouv[i], 0.36 - 0.14 * fort, 0.52 - 0.12 * fort)
            v1[i] = exp(-Math.pow((1 - d) / (lg * (1 + 0.6 * fort)), 2.0)) * faille * kv.coerceAtMost(1.0)

            val d2 = kotlin.math.abs(((uu2 % 1.0) + 1.0) % 1.0 - 0.5) * 2
            v2[i] = exp(-Math.pow((1 - d2) / 0.032, 2.0)) * lisse(sec[i], 0.47 - 0.1 * fort, 0.7) * 0.45 * kv.coerceAtMost(1.0)
        }
        // Un léger flou pour que le pinceau ne soit pas trop sec.
        val vedettes = flou(v1, n, 1)
        val a2 = flou(v2, n, 1)
        val voile = flou(v1, n, rb * 2)   // voile diffus autour des veines

        for (i in 0 until n * n) {
            // Brume subtile : un léger rehaut, pas une couche qui efface le marbre.
            val ombre = lisse(brume[i], 0.5, 0.85) * 0.28
            if (!sombre) {
                // Fond juste nuancé pour ne pas être plat — jamais sombre.
                val x = teinte(nuage, i, rgb(250, 250, 251), rgb(232, 234, 238))
                c.r[i] = x.first; c.g[i] = x.second; c.b[i] = x.third
                // mel blends in order, so each layer partly covers the earlier ones.
                mel(c, i, 205.0, 209.0, 216.0, ombre)           // ombre grise diffuse
                // Le voile n'est pas une veine : couleur neutre, montée doucement.
                mel(c, i, 196.0, 200.0, 208.0, (voile[i] * 1.6 * 0.5).coerceIn(0.0, 0.5))
                // Les veines : cendre appuyée, pour se détacher du blanc.
                mel(c, i, 104.0, 108.0, 118.0, (vedettes[i] * 0.85 + a2[i]).coerceIn(0.0, 1.0))
            } else {
                // Anthracite : gris quasi noir, brume claire, veines blanc cassé.
                val x = teinte(nuage, i, rgb(38, 40, 48), rgb(58, 62, 72))
                c.r[i] = x.first; c.g[i] = x.second; c.b[i] = x.third
                mel(c, i, 92.0, 98.0, 112.0, ombre * 0.5)       // brume claire
                // In the dark version the veins are laid before the haze, the reverse of the light
                // version.
                mel(c, i, 236.0, 238.0, 244.0, (vedettes[i] * 0.9 + a2[i]).coerceIn(0.0, 1.0))
                mel(c, i, 140.0, 146.0, 160.0, (voile[i] * 1.6 * 0.35).coerceIn(0.0, 0.35))
            }
        }
        return c
    }

    /**
     * Crème à fissures ocre. Plusieurs couches de crêtes à des fréquences différentes
     * donnent des fissures fines. Les ocres ne sont qu'autour des fissures, comme un vernis cuit.
     */
    private fun creme(n: Int, seed: Long, kv: Double): Couleurs {
        val c = uni(n, 0.0, 0.0, 0.0)
        val nuage = flou(fbm(n, 6, 2, 0.6, seed), n, 5)
        val nuage2 = fbm(n, 4, 5, 0.5, seed + 1)
        val clair = fbm(n, 3, 3, 0.5, seed + 2)
        val zoneB = fbm(n, 3, 2, 0.55, seed + 3)   // zones où vivent les fissures

        val m = DoubleArray(n * n) { nuage[it] * 0.7 + nuage2[it] * 0.3 }
        for (i in 0 until n * n) {
            val x = teinte(m, i, rgb(240, 235, 226), rgb(214, 205, 190))
            c.r[i] = x.first; c.g[i] = x.second; c.b[i] = x.third
            mel(c, i, 255.0, 255.0, 255.0, lisse(clair[i], 0.55, 0.8) * 0.35)
        }

        // Quelques veines seulement : on veut un léger relief, pas un cadastre.
        // Trois couches de crêtes, à fréquences différentes : des fissures fines.
        var v = DoubleArray(n * n)
        // Each triple holds a grid size, a ridge threshold and an index. Later layers are weighted
        // 1, 0.85, 0.7, and max keeps the strongest crack per pixel.
        for ((k, e) in listOf(Triple(3, 0.975, 0), Triple(5, 0.972, 1), Triple(9, 0.97, 2)).withIndex()) {
            val cr = crete(n, seed + 10 + k, e.first, 5, 45.0)
            for (i in 0 until n * n) v[i] = max(v[i], lisse(cr[i], e.second, e.second + 0.03) * (1.0 - 0.15 * k))
        }
        // Les fissures ne vivent que dans certaines zones.
        for (i in 0 until n * n) v[i] *= 0.04 + 0.96 * lisse(zoneB[i], 0.52, 0.7)
        // Léger adoucissement des fissures, puis un halo diffus autour.
        v = flou(v, n, 1)
        val diffus = flou(v, n, 6)
        // Brun doré irrégulier.
        val tn = fbm(n, 4, 4, 0.5, seed + 9)
        for (i in 0 until n * n) {
            mel(c, i, 196.0, 158.0, 104.0, (diffus[i] * 2.2).coerceIn(0.0, 1.0) * 0.32)
            val t = tn[i]
            mel(c, i, 176 + -64 * t, 128 + -58 * t, 70 + -40 * t, (v[i] * 0.92 * kv).coerceIn(0.0, 1.0))
        }
        return c
    }

    /** Onyx rose : réseau de veines claires sur fond rose nuagé. */
    private fun rose(n: Int, seed: Long, kv: Double): Couleurs {
        val c = uni(n, 0.0, 0.0, 0.0)

        // Réseau de veines : frontières entre 30 cellules, déformées par du bruit.
        val W = n
        val rng = java.util.Random(seed)
        val px = DoubleArray(30) { rng.nextDouble() * W }
        val py = DoubleArray(30) { rng.nextDouble() * W }
        val wx = fbm(n, 4, 3, 0.55, seed)
        val wy = fbm(n, 4, 3, 0.55, seed + 1)
        var reseau = DoubleArray(n * n)
        val modul = fbm(n, 4, 4, 0.5, seed + 2)
        for (i in 0 until n * n) {
            // Coordinates are moved by up to ±60 pixels, so the cell borders wander.
            val X = (i % W) + (wx[i] - 0.5) * 120
            val Y = (i / W) + (wy[i] - 0.5) * 120
            var d1 = Double.MAX_VALUE; var d2 = Double.MAX_VALUE
            for (k in px.indices) {
                val d = hypot(X - px[k], Y - py[k])
                if (d < d1) { d2 = d1; d1 = d } else if (d < d2) d2 = d
            }
            // d2-d1 is near 0 on the border between the two nearest sites. The Gaussian keeps
            // about a 12-pixel band there. The per-pixel search over 30 sites costs n²·30
            // distances.
            reseau[i] = exp(-Math.pow((d2 - d1) / 12.0, 2.0)) * (0.55 + 0.45 * modul[i])
        }
        reseau = flou(reseau, n, 2)
        val nuage = fbm(n, 6, 2, 0.6, seed + 5)
        val cell = flou(fbm(n, 3, 6, 0.5, seed + 6), n, 6)
        val claire = fbm(n, 4, 3, 0.55, seed + 7)
        val lueur = flou(reseau, n, 10)
        val fin = crete(n, seed + 30, 5, 5, 30.0)

        val m = DoubleArray(n * n) { nuage[it] * 0.6 + cell[it] * 0.4 }
        for (i in 0 until n * n) {
            val x = teinte(m, i, rgb(172, 104, 110), rgb(214, 146, 148))
            c.r[i] = x.first; c.g[i] = x.second; c.b[i] = x.third
            mel(c, i, 255.0, 255.0, 255.0, lisse(claire[i], 0.5, 0.78) * 0.12)
            mel(c, i, 255.0, 255.0, 255.0, (lueur[i] * 1.5 * 0.15).coerceIn(0.0, 0.2))
            // The factor 2 saturates the veins: at kv = 1 a value of 1 gives 1.24, clamped to 1.
            mel(c, i, 246.0, 218.0, 214.0, (reseau[i] * 0.62 * kv * 2).coerceIn(0.0, 1.0))
            mel(c, i, 252.0, 240.0, 238.0, lisse(fin[i], 0.96, 0.99) * 0.12)
        }
        return c
    }

    /** Brun & or : veines or sur fond brun très sombre. */
    private fun brunOr(n: Int, seed: Long, kv: Double): Couleurs {
        val c = uni(n, 0.0, 0.0, 0.0)
        val nuage = flou(fbm(n, 6, 2, 0.6, seed), n, 5)
        val zones = fbm(n, 4, 3, 0.55, seed + 1)
        val sombre = fbm(n, 4, 4, 0.55, seed + 2)
        val rouge = fbm(n, 3, 3, 0.5, seed + 3)

        val m = DoubleArray(n * n) { nuage[it] * 0.8 + zones[it] * 0.2 }
        for (i in 0 until n * n) {
            val x = teinte(m, i, rgb(40, 18, 10), rgb(92, 44, 22))
            c.r[i] = x.first; c.g[i] = x.second; c.b[i] = x.third
            mel(c, i, 22.0, 10.0, 8.0, lisse(sombre[i], 0.55, 0.8) * 0.45)
            // Quelques traces rouge sombre.
            mel(c, i, 110.0, 40.0, 22.0, lisse(rouge[i], 0.6, 0.85) * 0.25)
        }

        // Quelques grosses veines et beaucoup de veines fines.
        val big = crete(n, seed + 10, 2, 4, 140.0)
        val med = crete(n, seed + 11, 3, 5, 90.0)
        val fin = crete(n, seed + 13, 6, 5, 60.0)
        val f3 = crete(n, seed + 14, 11, 5, 40.0)
        val aff = fbm(n, 3, 2, 0.5, seed + 12)
        // The big veins only show where aff is above about 0.4, which leaves some areas bare.
        val vedettes = DoubleArray(n * n) { i -> lisse(big[i], 0.955, 0.985) * lisse(aff[i], 0.4, 0.62) }
        val or = DoubleArray(n * n) { i ->
            (max(max(vedettes[i], lisse(med[i], 0.972, 0.992) * 0.9),
                max(lisse(fin[i], 0.978, 0.994) * 0.8, lisse(f3[i], 0.982, 0.995) * 0.55))).coerceIn(0.0, 1.0)
        }
        val v = flou(or, n, 1)
        val epais = flou(vedettes, n, 3)
        // Lueur diffuse autour des veines.
        val lueur = flou(v, n, 5)
        // Teinte des veines variable.
        val tn = fbm(n, 4, 5, 0.5, seed + 15)

        for (i in 0 until n * n) {
            // Lueur diffuse or-brun.
            mel(c, i, 140.0, 84.0, 20.0, (lueur[i] * 1.6).coerceIn(0.0, 1.0) * 0.35)
            val t = tn[i]
            // Or plus clair là où la veine est épaisse.
            val e = (epais[i] * 2.5).coerceIn(0.0, 1.0) * 0.7
            // e pulls the vein colour toward pale gold (255, 232, 150) where the blurred big veins
            // are thick; t shifts red from 178 to 240.
            val r = (178 + 62 * t) * (1 - e) + 255 * e
            val g = (118 + 72 * t) * (1 - e) + 232 * e
            val bb = (26 + 44 * t) * (1 - e) + 150 * e
            mel(c, i, r, g, bb, (v[i] * 0.97 * kv).coerceIn(0.0, 1.0))
        }
        return c
    }

    /**
     * Brèche crème & or : fragments clairs de teintes voisines, reliés par une matrice
     * ocre-or. L'affectation aux fragments est déformée par du bruit pour leur donner des
     * contours bruts ; chaque fragment s'éclaircit doucement vers son centre.
     */
    private fun breche(n: Int, seed: Long, kv: Double): Couleurs {
        val c = uni(n, 0.0, 0.0, 0.0)
        val rng = java.util.Random(seed)
        val W = n
        val px = DoubleArray(38) { rng.nextDouble() * W }
        val py = DoubleArray(38) { rng.nextDouble() * W }
        // Des teintes claires voisines, jamais très foncées — le foncé, c'est la matrice.
        val bases = listOf(
            rgb(236, 230, 216), rgb(242, 238, 228), rgb(228, 218, 200),
            rgb(246, 242, 234), rgb(232, 224, 210)
        )
        // Each fragment gets its own base tint, drawn from the same generator after the site
        // positions.
        val choix = IntArray(px.size) { rng.nextInt(bases.size) }
        // Contours bruts : on déforme l'affectation par un bruit, donc les
        // frontières des fragments ondulent au lieu d'être droites.
        val wx = fbm(n, 4, 4, 0.55, seed)
        val wy = fbm(n, 4, 4, 0.55, seed + 1)
        val nuage = flou(fbm(n, 5, 3, 0.55, seed + 5), n, 3)
        val chaud = fbm(n, 3, 3, 0.5, seed + 6)
        val lj = fbm(n, 4, 4, 0.5, seed + 7)
        val fj = fbm(n, 4, 3, 0.5, seed + 8)
        val tj = fbm(n, 4, 5, 0.5, seed + 9)

        // Fond : fragments par cellules (site le plus proche), position déformée par du bruit.
        var joint = DoubleArray(n * n)
        val force = DoubleArray(n * n)
        for (i in 0 until n * n) {
            val X = (i % W) + (wx[i] - 0.5) * 60
            val Y = (i / W) + (wy[i] - 0.5) * 60

            // distance au site le plus PROCHE -> le fragment ; 2e distance -> la jointure
            var d1 = Double.MAX_VALUE; var d2 = Double.MAX_VALUE; var idx = 0
            for (k in px.indices) {
                val d = hypot(X - px[k], Y - py[k])
                if (d < d1) { d2 = d1; d1 = d; idx = k } else if (d < d2) d2 = d
            }
            val t = bases[choix[idx]]
            // éclaircissement doux vers le centre du fragment (dôme), + nuance
            val cl = (1 - d1 / 130.0).coerceIn(0.0, 1.0)
            var r = t.first * (0.93 + 0.07 * cl) + (255 - t.first) * cl * 0.10
            var g = t.second * (0.93 + 0.07 * cl) + (255 - t.second) * cl * 0.10
            var b = t.third * (0.93 + 0.07 * cl) + (255 - t.third) * cl * 0.10
            // nu ranges over 0.95..1.02 and can push a channel past 255. versImage clamps it.
            val nu = 0.95 + 0.07 * nuage[i]
            r *= nu; g *= nu; b *= nu
            c.r[i] = r; c.g[i] = g; c.b[i] = b
            // chaleur ivoire très localisée (rien d'unifié)
            mel(c, i, 236.0, 206.0, 150.0, lisse(chaud[i], 0.55, 0.85) * 0.35)

            // matrice : alpha d'autant plus fort que d1 ≈ d2, et que le bruit local pousse
            joint[i] = exp(-Math.pow((d2 - d1) / (3 + 3 * lj[i]), 2.0))
            force[i] = 0.45 + 0.55 * lisse(fj[i], 0.35, 0.75)
        }
        joint = flou(joint, n, 1)

        // Matrice limitée aux jointures
        val jf = DoubleArray(n * n) { joint[it] * force[it] }
        // halo or diffus autour des jointures
        val halo = flou(jf, n, 8)

        // Fissures fines.
        val fis = crete(n, seed + 30, 7, 5, 45.0)

        for (i in 0 until n * n) {
            // halo or très diffus, seulement autour des jointures, jamais sur les fragments
            mel(c, i, 232.0, 188.0, 100.0, (halo[i] * 1.3).coerceIn(0.0, 0.55))
            // la matrice ocre-or tachetée, posée au-dessus
            val t = tj[i]
            val r = 150 + 72 * t; val g = 98 + 70 * t; val b = 42 + 28 * t
            mel(c, i, r, g, b, (jf[i] * 0.90 * kv).coerceIn(0.0, 1.0))
            // puis les fissures fines
            mel(c, i, 176.0, 130.0, 70.0, lisse(fis[i], 0.982, 0.996) * 0.5)
        }
        return c
    }

    // ---------------- utilitaires ----------------

    private fun rgb(r: Int, g: Int, b: Int) = Triple(r, g, b)

    private fun teinte(a: DoubleArray, i: Int, c1: Triple<Int, Int, Int>, c2: Triple<Int, Int, Int>): Triple<Double, Double, Double> {
        val t = a[i]
        return Triple(
            c1.first + (c2.first - c1.first) * t,
            c1.second + (c2.second - c1.second) * t,
            c1.third + (c2.third - c1.third) * t
        )
    }

    private fun versImage(c: Couleurs, n: Int): BufferedImage {
        val img = BufferedImage(n, n, BufferedImage.TYPE_INT_RGB)
        for (i in 0 until n * n) {
            // Values are clamped then truncated, and packed as 0xRRGGBB for TYPE_INT_RGB.
            val r = c.r[i].coerceIn(0.0, 255.0).toInt()
            val g = c.g[i].coerceIn(0.0, 255.0).toInt()
            val b = c.b[i].coerceIn(0.0, 255.0).toInt()
            img.setRGB(i % n, i / n, (r shl 16) or (g shl 8) or b)
        }
        return img
    }

    /** Fabrique un marbre dans la taille demandée. Coûteux : à n'appeler qu'en tâche de fond. */
    fun fabriquer(s: Sorte, n: Int = N, kv: Double = 1.0): BufferedImage {
        // Each sort has a fixed seed, so the same sort, n and kv always give the same texture.
        val c = when (s) {
            // Carrare and anthracite are computed at 4/3 of n (768 gives 1024). versImage below
            // must get that same size, or its n*n indexing no longer matches the arrays.
            Sorte.CARRARE -> carrare(n * 4 / 3, 5, false, kv)
            Sorte.ANTHRACITE -> carrare(n * 4 / 3, 9, true, kv)
            Sorte.CREME_OCRE -> creme(n, 11, kv)
            Sorte.ROSE -> rose(n, 3, kv)
            Sorte.BRUN_OR -> brunOr(n, 31, kv)
            Sorte.BRECHE -> breche(n, 41, kv)
        }
        // Carrare et anthracite sont fabriqués en 4/3 de la taille demandée.
        return versImage(c, if (s != Sorte.CARRARE && s != Sorte.ANTHRACITE) n else n * 4 / 3)
    }

    // ============ CACHE DES TEXTURES ============
    // Une texture coûte cher : on la fabrique une seule fois, à la demande, en tâche de
    // fond, puis on la garde en cache.

    private val cache = HashMap<Pair<Sorte, Int>, BufferedImage>()
    /**
     * Keyed by sort and the level as passed. Levels outside 0..3 give separate entries even though
     * they are built with the clamped force, so 5 and 3 cache the same picture twice.
     */
    private val enCours = HashSet<Pair<Sorte, Int>>()

    /** Prévenus quand une texture vient d'arriver. */
    val ecouteurs = CopyOnWriteArrayList<() -> Unit>()

    /** Niveau de PRÉSENCE de la pierre au plateau — une variante d'image par niveau, en cache. */
    @Volatile
    var niveauPlateau: Int = 1

    /** Niveau de présence des PIÈCES, lui indépendant. */
    @Volatile
    var niveauPieces: Int = 2

    /** Force des veines par niveau : 0 → 0.25 → 0.50 → 1.00. */
    val FORCES = doubleArrayOf(0.0, 0.25, 0.5, 1.0)

    /**
     * Le marbre demandé au [niveau] de présence voulu (0..3). Retourne `null` le temps de la
     * fabrication ; les [ecouteurs] sont prévenus à l'arrivée. Le niveau 0 est le marbre
     * sans veine.
     */
    fun image(s: Sorte, niveau: Int = niveauPlateau): BufferedImage? {
        val cle = s to niveau
        // The cache check and the claim in enCours happen under one lock, so a key is built by at
        // most one thread. Later callers get null until the result is stored.
        synchronized(cache) {
            cache[cle]?.let { return it }
            if (!enCours.add(cle)) return null   // déjà mis au four
        }
        thread(name = "marbre-${s.name}", isDaemon = true) {
            // A failure yields null rather than killing the thread. The key is still removed from
            // enCours below, so a later call retries the build.
            val img = runCatching { fabriquer(s, N, FORCES[niveau.coerceIn(0, 3)]) }.getOrNull()
            synchronized(cache) { if (img != null) cache[cle] = img; enCours.remove(cle) }
            // Listeners run on the Swing event thread, and only after the image is in the cache,
            // so a listener that calls image() again finds it. After a failure nobody is notified.
            if (img != null) SwingUtilities.invokeLater { ecouteurs.forEach { it() } }
        }
        return null
    }

}
