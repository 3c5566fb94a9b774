/*
 * Checks whether the logged-in student has stored answers to recover. It first resets the recovery
 * flags, then loads pending recovery data on the IO dispatcher. Stored data is inspected only when
 * no exam is active and the student has a matching entry, and local answer evidence is then
 * loaded. Any failure becomes a notice message, and the busy and ready flags are always settled in
 * finally.
 */
package sch.smkwaskita.cbt

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.checkRecovery(
  examState: State<ExamRoomState>,
  showRecoveryPrompt: MutableState<Boolean>,
  recoveryReady: MutableState<Boolean>,
  recoveryBusy: MutableState<Boolean>,
  recoveryNotice: MutableState<RecoveryNotice>,
  localAnswerEvidence: MutableState<List<LocalAnswerEvidence>>,
  evidencePrompt: MutableState<Boolean>,
  recovery: MutableState<UpdateRecovery>,
  loginState: State<LoginState>,
  archiveConfirmMissing: MutableState<String?>
) {
  // The prompt is hidden only while an exam is active; otherwise its current visibility is left
  // unchanged.
  if (examState.value.active) {
    showRecoveryPrompt.value = false
  }
  // Results from an earlier check are cleared before the new work starts, so the UI never shows a
  // stale notice or stale evidence while busy.
  recoveryReady.value = false
  recoveryBusy.value = true
  recoveryNotice.value = RecoveryNotice()
  localAnswerEvidence.value = emptyList()
  evidencePrompt.value = false
  try {
    recovery.value = withContext(Dispatchers.IO) { loadPendingUpdateRecovery() }
    val visibleStudentId = loginState.value.student?.id
    // Inspection runs only if some pair in exams has first equal to the student id, e.g. id "S1"
    // with an entry ("S1", …).
    if (!examState.value.active && visibleStudentId != null && recovery.value.exams.any { it.first == visibleStudentId }) {
      recoveryNotice.value = room.inspectStored(
        visibleStudentId,
        archiveConfirmMissing.value
      )
      // Recovery data is loaded again so it reflects the state after inspectStored ran.
      recovery.value = withContext(Dispatchers.IO) { loadPendingUpdateRecoveryAgain() }
      if (recoveryNotice.value.recovered) {
        model.refreshVisible()
      }
    }
    if (!examState.value.active && visibleStudentId != null) {
      localAnswerEvidence.value = withContext(Dispatchers.IO) {
        loadLocalAnswerEvidence(visibleStudentId)
      }
    }
  } catch (error: CancellationException) {
    // Cancellation is rethrown so it is not turned into an error notice.
    throw error
  } catch (error: Exception) {
    // Errors that are not ApiFailure, or that carry an unlisted code, get the generic connection
    // message.
    val code = (error as? ApiFailure)?.code
    val message = when (code) {
            "ARCHIVE_FULL" -> "Arsip simpanan di HP sudah penuh. Hubungi pengawas untuk pemeriksaan; jangan hapus data aplikasi."
            "LOCAL_STORAGE_FAILED" -> "Simpanan di HP belum dapat dibaca atau disimpan. Periksa ruang penyimpanan dan hubungi pengawas; jangan hapus data aplikasi."
            "LOGIN_REQUIRED" -> "Masuk kembali dengan akun pemilik simpanan untuk memeriksa statusnya. Jawaban di HP tetap dilindungi."
            else -> "Status simpanan belum dapat diperiksa. Periksa koneksi, lalu coba lagi. Jawaban di HP tetap dilindungi."
          }
    recoveryNotice.value = RecoveryNotice(message)
  } finally {
    // The missing-archive confirmation is used for one check only and is cleared even on failure.
    archiveConfirmMissing.value = null
    recoveryBusy.value = false
    recoveryReady.value = true
  }
}
