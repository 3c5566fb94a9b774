package sch.smkwaskita.cbt

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText

/**
 * The essay's edit field. Text comes only from the exam keyboard through key(): no system
 * keyboard, no clipboard menu and no autofill. Every change is reported to setAnswerChanged's
 * listener; render() shows the saved answer without reporting it back.
 */
@SuppressLint("ViewConstructor")
class SecureAnswerEdit(context: Context) : AppCompatEditText(context) {
    private var answerChanged: (String) -> Unit = {}

    init {
        showSoftInputOnFocus = false
        isLongClickable = false
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        gravity = Gravity.TOP or Gravity.START
        background = null
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? = null

    fun setAnswerChanged(listener: (String) -> Unit) {
        answerChanged = listener
    }

    fun render(value: String) {
        if (text.toString() == value) return
        // The cursor stays where it was, as far as the new text reaches.
        val cursor = selectionEnd.coerceIn(0, value.length)
        setText(value)
        setSelection(cursor)
    }

    /**
     * Applies one key of the exam keyboard at the cursor. Special keys come by their labels;
     * repeat is the number of characters a held "⌫" deletes. Moves and deletes go by code point,
     * and text past 10,000 code points is refused, as the counter under the field shows.
     */
    fun key(text: String, repeat: Int) {
        val value = this.text ?: return
        val start = selectionStart.coerceAtLeast(0)
        val end = selectionEnd.coerceAtLeast(start)
        when (text) {
            "←" -> if (start > 0) setSelection(Character.offsetByCodePoints(value, start, -1))
            "→" -> if (end < value.length) setSelection(Character.offsetByCodePoints(value, end, 1))
            "⌫" -> if (start != end) value.delete(start, end) else if (start > 0) {
                value.delete(Character.offsetByCodePoints(value, start, -minOf(repeat, Character.codePointCount(value, 0, start))), start)
            }
            else -> {
                val typed = if (text == "Spasi") " " else if (text == "↵") "\n" else text
                if (Character.codePointCount(value, 0, value.length) - Character.codePointCount(value, start, end) +
                    typed.codePointCount(0, typed.length) > 10_000
                ) return
                value.replace(start, end, typed)
            }
        }
        if (text != "←" && text != "→") answerChanged(value.toString())
    }
}
