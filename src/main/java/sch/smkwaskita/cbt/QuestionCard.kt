/*
 * Renders one exam question as a Compose card: a header with its position, an instruction chosen
 * by question type, the rich question body, attachments with loading and retry states, the answer
 * inputs and a doubtful toggle. Each edit is reported through onEdit as a copy of the current
 * AnswerDraft, so the caller owns the draft and must pass the new value back for the card to
 * change. Every input gets the same enabled flag, which is true only when editable is set and
 * every attachment image is Ready. RichQuestionText measures each formula against the available
 * width to decide how text and math are grouped into Android TextViews.
 */
package sch.smkwaskita.cbt

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.TextView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun QuestionCard(question: NativeQuestion, number: Int, total: Int, draft: AnswerDraft, editable: Boolean, onEdit: (AnswerDraft) -> Unit, images: Map<String, QuestionImage> = emptyMap(), onRetryImage: (String) -> Unit = {}) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Waskita.line)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text("Soal $number dari $total", style = MaterialTheme.typography.titleMedium, color = Waskita.blue)
            // Any type other than the three named ones, including an unknown one, gets the
            // written-answer instruction.
            Text(
                when (question.type) { "true_false" -> "Tentukan apakah pernyataan berikut benar atau salah."; "multiple_choice" -> "Pilih satu jawaban yang paling tepat."; "multiple_select" -> "Pilih semua jawaban yang tepat."; else -> "Tuliskan jawaban Anda dengan jelas."
                }, color = Color(0xFF5F6D85), style = MaterialTheme.typography.bodyMedium
            )
            RichQuestionText(question.content)
            question.media.forEach {
                // A media id with no entry in images counts as Loading, so an attachment that was
                // never fetched shows a progress bar instead of disappearing.
                when (val img = images[it.id] ?: QuestionImage.Loading) {
                    QuestionImage.Loading -> { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("Memuat lampiran soal…") }
                    // The retry callback receives only the media id; the card changes only when
                    // the caller replaces that entry in images.
                    QuestionImage.Failed -> { Text("Lampiran belum dapat dimuat. Muat ulang agar isi soal terlihat lengkap."); OutlinedButton(onClick={onRetryImage(it.id)}){ Text("Muat ulang lampiran") } }
                    is QuestionImage.Ready -> Image(img.bitmap.asImageBitmap(), it.alt, Modifier.fillMaxWidth().heightIn(max = 360.dp))
                }
            }
            // Answers can only be changed once every attachment has loaded.
            val mediaReady = editable && question.media.all { images[it.id] is QuestionImage.Ready }
            // Only "essay" gets free text; every other type, unknown ones included, renders the
            // option list, which shows nothing when options is empty.
            if (question.type == "essay") {
                SecureAnswerInput(draft.text, mediaReady) { onEdit(draft.copy(text = it)) }
            } else question.options.forEach { option ->
                val selected = option.id in draft.selected
                Surface(
                    Modifier.fillMaxWidth().toggleable(selected, enabled = mediaReady, role = if (question.type == "multiple_select") Role.Checkbox else Role.RadioButton) {
                        // For multiple_select the tap adds or removes this id: with {a}, tapping b
                        // gives {a, b} and tapping a then gives {b}. For the other types the new
                        // toggle value is ignored and the selection becomes {this id}, so tapping
                        // an already chosen radio keeps it chosen.
                        onEdit(draft.copy(selected = if (question.type == "multiple_select") if (it) draft.selected + option.id else draft.selected - option.id else setOf(option.id)))
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = if (selected) Color(0xFFEDF2FF) else Color(0xFFF7F8FC),
                    border = BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) Waskita.blue else Waskita.line)
                ) {
                    Row(Modifier.padding(12.dp).heightIn(min = 48.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The indicator gets a null callback because the Surface's toggleable
                        // handles the tap, making the whole option one touch target.
                        if (question.type == "multiple_select") Checkbox(selected, null, enabled = mediaReady, colors = CheckboxDefaults.colors(checkedColor = Waskita.blue))
                        else RadioButton(selected, null, enabled = mediaReady, colors = RadioButtonDefaults.colors(selectedColor = Waskita.blue))
                        Column(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(option.label, color = Color(0xFF5F6D85), style = MaterialTheme.typography.labelLarge)
                            RichQuestionText(option.content)
                        }
                    }
                }
            }
            // The doubtful flag is gated by mediaReady like the answers, so it cannot be toggled
            // while an attachment is missing.
            Row(Modifier.fillMaxWidth().toggleable(draft.doubtful, enabled = mediaReady, role=Role.Checkbox){onEdit(draft.copy(doubtful=it))}.heightIn(min = 48.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)){ Checkbox(draft.doubtful,null,enabled=mediaReady,colors=CheckboxDefaults.colors(checkedColor=Waskita.blue)); Text("Tandai ragu-ragu") }
        }
    }
}

/**
 * Lays out a list of text and math segments, keeping their order, as a column of TextViews where
 * formulas are drawn inline by NativeMathSpan.
 */
@Composable
fun RichQuestionText(segments: List<ContentSegment>) {
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Both the width limit and the 18sp font size are in pixels, because NativeMath.layout
        // measures in pixels.
        val maxPx = with(density) { maxWidth.toPx() }
        val sizePx = with(density) { 18.sp.toPx() }
        // Inline segments are grouped into one text view; math blocks and formulas wider
        // than the available width get their own horizontally scrollable view.
        val groups = ArrayList<Pair<Boolean, List<ContentSegment>>>()
        val pending = ArrayList<ContentSegment>()
        // Closes the current run of inline segments as a non-scrollable group; the list is copied
        // because pending is cleared and reused.
        fun flush() {
            if (pending.isNotEmpty()) {
                groups += false to pending.toList()
                pending.clear()
            }
        }
        segments.forEach { segment ->
            val wide = segment.tree?.let { NativeMath.layout(it, sizePx, android.graphics.Color.BLACK).width > maxPx } == true
            // Text before and after a block lands in separate groups, so the block always sits on
            // its own line.
            if (segment.kind == "math_block" || wide) {
                flush(); groups += true to listOf(segment)
            } else pending += segment
        }
        // Without this final flush, inline segments after the last block would be dropped.
        flush()
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // The factory sets fixed styling once per view; update rebuilds the text whenever the
            // group or size changes.
            groups.forEach { (scrollable, group) ->
                AndroidView(
                    factory = { ctx ->
                        TextView(ctx).apply {
                            setTextColor(0xFF1B2B49.toInt())
                            includeFontPadding = true
                            // Adds 4 dp, converted to pixels, between lines and then multiplies
                            // the spacing by 1.15.
                            setLineSpacing(4f * density.density, 1.15f)
                            setTextIsSelectable(false)
                            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        }
                    },
                    modifier = if (scrollable) Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(vertical = 6.dp)
                    else Modifier.fillMaxWidth(),
                    update = { view ->
                        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
                        view.text = SpannableStringBuilder().apply {
                            group.forEach { s ->
                                if (s.tree == null) append(s.value)
                                else {
                                    val start = length
                                    // The object replacement character is a one-character
                                    // placeholder, and the span covering exactly that character
                                    // lets NativeMathSpan draw the formula in its place.
                                    append('\uFFFC')
                                    setSpan(
                                        NativeMathSpan(s.tree),
                                        start,
                                        length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }
                        }
                        view.contentDescription =
                            group.joinToString("") { if (it.tree == null) it.value else " rumus ${it.value} " }
                    }
                )
                // The scroll hint appears only when a formula in the group is wider than the
                // available width, so a math block that fits gets no hint. Measuring uses a
                // transparent color because only the width is read.
                if (group.any { it.tree?.let { tree -> NativeMath.layout(tree, sizePx, android.graphics.Color.TRANSPARENT).width > maxPx } == true }) {
                    Text("Geser untuk melihat seluruh rumus", color = Color(0xFF5F6D85), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
