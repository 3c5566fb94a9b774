package sch.smkwaskita.cbt

import android.content.Context
import org.json.JSONObject

/**
 * Answers of one student that stay on this device uncounted: unsent answers of archived attempts,
 * answers set aside by a recovery or transfer, answers left at a receipt, and photo changes still
 * in an outbox. Blocking, and read-only: each journal is decoded through a store that never writes.
 */
fun readLocalAnswerEvidence(context: Context, studentId: String): List<LocalAnswerEvidence> {
    val root = EncryptedAttemptStore(context, studentId).read()?.let(::JSONObject) ?: return emptyList()
    val archive = root.optJSONObject("unavailable_attempts")
    val archived = archive?.keys()?.asSequence()?.map { archive.getJSONObject(it) }?.toList().orEmpty()
    return (archived + root).mapNotNull { item ->
        val attempt = item.optJSONObject("grant")?.optString("attempt_id") ?: return@mapNotNull null
        val journal = AttemptJournal(studentId, object : JournalStore {
            override fun read() = item.toString()
            override fun write(value: String) {}
        })
        val answers = if (item === root) journal.finalEvidence() else journal.archivedAnswers() + journal.overlay()
        val photo = EncryptedAttemptStore.photoEpochs(context, studentId, attempt).firstNotNullOfOrNull { epoch ->
            val outbox = EncryptedAttemptStore(context, studentId, attempt, photoEpoch = epoch).read()?.let(::JSONObject)
            val entry = outbox?.takeIf { it.has("body") } ?: outbox?.optJSONObject("evidence") ?: return@firstNotNullOfOrNull null
            val body = JSONObject(entry.getString("body"))
            LocalPhotoEvidence(body.getString("question_id"), body.getString("operation"), entry.getString("phase"), !body.isNull("jpeg"), epoch)
        }
        if (answers.isEmpty() && photo == null) null
        else LocalAnswerEvidence(
            item.getString("exam"),
            attempt,
            answers,
            item.optJSONObject("receipt")?.getInt("answered_total"),
            item.optJSONObject("last_failure")?.optString("code"),
            photo,
        )
    }
}
