/*
 * Detaches the given edit from the answer keyboard controller when the Compose effect that
 * returned this result is disposed.
 */
package sch.smkwaskita.cbt

import androidx.compose.runtime.DisposableEffectResult

class KeyboardDetachEffect(
    private val keyboard: AnswerKeyboardController,
    private val attached: SecureAnswerEdit
) : DisposableEffectResult {
    override fun dispose() {
        keyboard.detach(attached)
    }
}
