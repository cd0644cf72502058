/*
 * Disposes the wrapped dialog whenever this action is performed, releasing its window resources.
 */
package com.zalsavex.echecs.bureau

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JDialog

/** Action qui ferme le dialogue. */
class FermerDialogue(private val d: JDialog) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) = d.dispose()
}
