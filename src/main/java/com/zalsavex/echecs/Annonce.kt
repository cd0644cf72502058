package com.zalsavex.echecs

/** Annonce d'un coup : notation SAN et texte parlé. */
class Annonce(val san: String, val parle: String)
