package sch.smkwaskita.cbt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AnswerKeyboardController {
    var target by mutableStateOf<SecureAnswerEdit?>(null)
        private set

    var visible by mutableStateOf(false)
        private set

    /**
     * A disabled editor is ignored, leaving target and visibility unchanged.
     */
    fun show(editor: SecureAnswerEdit) {
        if (!editor.isEnabled) return
        target = editor
        visible = true
        editor.requestFocus()
    }

    fun hide() {
        visible = false
        target?.clearFocus()
    }

    /**
     * Only the current target, compared by identity, is detached; any other editor leaves state
     * unchanged.
     */
    fun detach(editor: SecureAnswerEdit?) {
        if (target === editor) {
            hide()
            target = null
        }
    }
}
