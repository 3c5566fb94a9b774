/*
 * When an active exam reports EXAM_TOKEN_INVALID, this shows an entry-failure message and returns
 * the room to its detail view.
 */
package sch.smkwaskita.cbt

import androidx.compose.runtime.State

internal fun MainActivity.handleInvalidToken(examState: State<ExamRoomState>) {
  if (examState.value.active && examState.value.errorCode == "EXAM_TOKEN_INVALID") {
    model.entryFailed("Token ujian tidak sesuai. Periksa kembali token dari pengawas, lalu coba lagi.")
    room.returnToDetailOnInvalidToken()
  }
}
