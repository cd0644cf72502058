package com.zalsavex.echecs.bureau.tele

/** Style de cheveux. */
enum class StyleCheveux { MECHES, BOUCLES, AUCUN }
