/*
 * Models a scene tree node: a tag, a mutable attribute map, ordered children, a transform, an
 * optional shape, text or painter, and image cache fields, with depth-first lookup by
 * space-separated class names.
 */
package com.zalsavex.echecs.bureau.tele

import java.awt.Graphics2D
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage

// ───────── arbre de scene ─────────
open class Noeud(
    val balise: String,
    val attrs: MutableMap<String, String>,
) {
    val classe: String get() = attrs["class"] ?: ""
    /**
     * Parses attribute k as a Double; a missing or unparsable value gives d, so "abc" yields 0.0
     * by default.
     */
    fun num(k: String, d: Double = 0.0) = attrs[k]?.toDoubleOrNull() ?: d

    val enfants = mutableListOf<Noeud>()
    var tr: AffineTransform = AffineTransform()
    var cache = false
    var texte = ""
    var forme: Shape? = null
    var figer = false
    var peintre: ((Graphics2D) -> Unit)? = null

    // etat cache
    internal var cacheImg: BufferedImage? = null
    internal var cacheCle = 0
    internal var cacheX = 0.0
    internal var cacheY = 0.0

    /**
     * Preorder search: this node is tested before its children, and the first match in child order
     * wins.
     */
    fun trouver(cl: String): Noeud? {
        if (cl in classe.split(' ')) return this
        for (e in enfants) e.trouver(cl)?.let { return it }
        return null
    }
    fun trouverTous(cl: String, out: MutableList<Noeud> = mutableListOf()): List<Noeud> {
        if (cl in classe.split(' ')) out += this
        for (e in enfants) e.trouverTous(cl, out)
        return out
    }
}
