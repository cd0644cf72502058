package com.zalsavex.echecs.bureau

/** Réglages gardés dans `memoire.properties`. */
object Memoire : Magasin("memoire.properties")
