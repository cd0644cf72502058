package com.zalsavex.echecs.bureau.tele

import com.zalsavex.echecs.tr

/**
 * Une cadence horaire : `secondes` de temps et `increment`, avec un libellé en français et en anglais.
 */
class Cadence(val fr: String, val en: String, val secondes: Int, val increment: Int) {
    /** Libellé localisé. */
    override fun toString(): String = tr(fr, en)
}
