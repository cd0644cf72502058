package com.zalsavex.echecs.bureau

import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

/** Enregistre les réglages quand le champ perd le focus. */
class EnregistrerALaPerteFocus(private val enregistrerDev: () -> Unit) : FocusAdapter() {
    /**
     * This runs on every focus loss, even when the value has not changed.
     */
    override fun focusLost(e: FocusEvent) = enregistrerDev()
}
