/*
 * Opens an exam attempt, creating a new ExamEngine when none exists or the existing one belongs to
 * another student. The engine's journal keeps per-student data in an encrypted store and asks the
 * model for pending photo evidence.
 */
package sch.smkwaskita.cbt

import android.app.Application
import sch.smkwaskita.cbt.auth.AuthCoordinator

internal suspend fun openResult(model: ExamRoomModel, student: Student, exam: Exam, token: String?): Pair<AttemptStatus, List<NativeQuestion>> {
    StudentApi(AuthCoordinator.get(model.getApplication<Application>())).securityPolicy()
    if (model.owner != student.id || model.engine == null) {
        val auth = AuthCoordinator.get(model.getApplication<Application>())
        model.engine = ExamEngine(AttemptJournal(student.id, EncryptedAttemptStore(model.getApplication<Application>(), student.id)) { question ->
            model.pendingPhotoEvidence(student.id, question)
        }, AttemptCommandApi(auth), model.api, AttemptContentApi(auth), ExamProcess.id)
        // Setting owner lets later calls for the same student reuse this engine.
        model.owner = student.id
    }
    return requireNotNull(model.engine).open(exam.id, token, exam.status == "in_progress")
}
