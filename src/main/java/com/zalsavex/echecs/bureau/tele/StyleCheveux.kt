package com.zalsavex.echecs.bureau.tele

/** Style de cheveux. */
internal enum class StyleCheveux { MECHES, BOUCLES, AUCUN }
