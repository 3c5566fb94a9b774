/*
 * Shows, inside a scrollable alert dialog, every LocalAnswerEvidence item passed in: exam and
 * attempt, how many answers the server last received, each saved answer, any pending photo change
 * and a reference code. Closing and dismissing both call the same onDismiss, and the student ID is
 * printed once above all items.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lists the answers kept on this phone for the signed-in student's earlier attempts, to be checked
 * with the supervisor. Nothing here is sent to the server.
 */
@Composable
fun LocalAnswerEvidenceDialog(items: List<LocalAnswerEvidence>, studentId: String, onDismiss: () -> Unit) {
    // The close TextButton reuses onDismiss, so the button and a dismiss outside the dialog end
    // the same way; the title row's content comes from MainActivitySingletons.
    ExamAlertDialog(
        onDismiss,
        { TextButton(onDismiss, content = MainActivitySingletons.closeButtonText) },
        { Row(content = MainActivitySingletons.checkAnswerBackupText) },
        {
            // The 420 dp cap with its own scroll keeps a long list of attempts inside the dialog,
            // so the list scrolls instead of the dialog growing.
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Printed before the loop, so it still shows when items is empty and nothing else
                // is listed.
                Text("ID siswa: $studentId", style = MaterialTheme.typography.bodySmall)
                // Items keep the order of the list passed in, each with a bold exam and attempt
                // header.
                items.forEach { item ->
                    Text("Ujian ${item.exam} · percobaan ${item.attempt}", fontWeight = FontWeight.Bold)
                    // No line when serverAnswered is null; with 5 it reads "Terakhir diterima
                    // server: 5 soal".
                    item.serverAnswered?.let { Text("Terakhir diterima server: $it soal") }
                    // As in the exam room's list: typed text first, else the sorted choice IDs.
                    item.answers.forEach { (questionId, draft) ->
                        Text(
                            "ID soal $questionId: " + if (draft.text.isNotEmpty()) draft.text
                            else "ID pilihan: ${draft.selected.sorted().joinToString(", ").ifEmpty { "Kosong" }}",
                        )
                    }
                    // An item carries at most one photo, shown by question ID, operation and
                    // phase.
                    item.photo?.let { Text("Foto untuk ID soal ${it.question}: ${it.operation}, ${it.phase}") }
                    // The diagnostic code is omitted when null and otherwise set in the smallest
                    // label style.
                    item.diagnostic?.let { Text("Referensi: $it", style = MaterialTheme.typography.labelSmall) }
                }
            }
        },
    )
}
