/*
 * Snapshot returned by Geste.etat: arm state, optional glasses transform, optional gaze.
 */
package com.zalsavex.echecs.bureau.tele

import java.awt.geom.AffineTransform

class EtatGeste(val bras: Bras.Etat, val lunettes: AffineTransform?, val regard: Pair<Double, Double>?)
