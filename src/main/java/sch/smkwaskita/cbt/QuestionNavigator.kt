/*
 * Decides whether the exam screen should stay awake, and draws a grid of numbered buttons, one per
 * question, that report taps by zero-based position through onNavigate. Each button takes its
 * label, colours and symbol from a QuestionMark built from the question's draft and whether an
 * answer photo exists for it. The question at state.index gets a thicker highlight border and is
 * flagged as selected for accessibility. Buttons are laid out five per row.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Returns true only while an attempt is running with nothing stopping it: no receipt yet, not
 * blocked or shielded, environment not unsafe, time remaining, and a server status that is
 * in_progress, unlocked and unexpired. A null status yields false, because let returns null and
 * null == true is false.
 */
fun ExamRoomState.shouldKeepScreenOn(): Boolean =
    active &&
        receipt == null &&
        !blocked &&
        !shielded &&
        !environmentUnsafe &&
        remaining > 0 &&
        status?.let { it.status == "in_progress" && !it.locked && !it.expired } == true

@Composable
fun QuestionNavigator(state: ExamRoomState, onNavigate: (Int) -> Unit) {
    Text("Nomor soal", fontWeight = FontWeight.Bold)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        ComposableSingletonsQuestionNavigatorKt.legendChips(this)
    }
    Text(
        "Tanda terisi mengikuti jawaban di HP. Periksa status jawaban server sebelum mengumpulkan. " +
            "Garis biru: soal yang sedang dibuka.",
        color = Waskita.muted, style = MaterialTheme.typography.bodySmall
    )
    // Turns the photos into a set of question ids once, so each button's check is a set lookup
    // rather than a scan of every photo.
    val answeredQuestionIds = state.answerPhotos.map { it.question }.toSet()
    // Five buttons per row; short rows are padded with weighted spacers.
    state.questions.indices.chunked(5).forEach { row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            row.forEach { position ->
                val question = state.questions[position]
                val mark = QuestionMark.of(
                    state.drafts[question.id],
                    question.id in answeredQuestionIds
                )
                // position indexes state.questions and is the same value compared with state.index and
                // passed to onNavigate.
                val current = position == state.index
                OutlinedButton(
                    onClick = { onNavigate(position) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .semantics {
                            // Screen readers hear the one-based number and the mark label, plus an
                            // extra phrase only for the open question.
                            contentDescription =
                                "Soal ${position + 1}, ${mark.label}" +
                                    if (current) ", sedang dibuka" else ""
                            selected = current
                        },
                    shape = RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(4.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = mark.paper,
                        contentColor = mark.ink
                    ),
                    border = BorderStroke(
                        if (current) 2.dp else 1.dp,
                        if (current) Color(0xFF244CCD) else mark.ink.copy(alpha = 0.30f)
                    )
                ) {
                    Text("${position + 1} ${mark.symbol}", fontWeight = FontWeight.SemiBold)
                }
            }
            // Fills the empty slots of a short last row so its buttons keep the width of full
            // rows; for example, 12 questions give rows of 5, 5 and 2, and the last row gets 3
            // spacers.
            repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** A question's mark in the navigator; the legend lists the entries in this order. */
enum class QuestionMark(val symbol: String, val label: String, val paper: Color, val ink: Color) {
    Empty("○", "Belum diisi", Color(0xFFF7F8FC), Waskita.muted),
    Answered("✓", "Terisi", Color(0xFFE2F5EC), Waskita.green),
    Doubtful("?", "Ragu-ragu", Color(0xFFFFF4D6), Waskita.amber);

    companion object {
        // Filled means non-blank text, a selection or a photo, as the answered counts take it; the
        // doubtful flag outranks it.
        fun of(draft: AnswerDraft?, hasPhoto: Boolean): QuestionMark = when {
            draft?.doubtful == true -> Doubtful
            draft?.text?.isNotBlank() == true || draft?.selected?.isNotEmpty() == true || hasPhoto -> Answered
            else -> Empty
        }
    }
}
