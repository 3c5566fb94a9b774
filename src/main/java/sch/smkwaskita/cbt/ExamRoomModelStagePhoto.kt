package sch.smkwaskita.cbt

import org.json.JSONObject
import java.util.UUID

internal suspend fun stagePhoto(
    model: ExamRoomModel,
    engine: ExamEngine,
    question: String,
    photoId: String?,
    jpeg: ByteArray?
): JSONObject {
    // Throws when no outbox or grant exists; a missing photoId gets a fresh random UUID.
    val outbox = model.photoOutbox!!
    val grant = requireNotNull(engine.journal.grant())
    return outbox.stage(grant, question, photoId ?: UUID.randomUUID().toString(), jpeg)
}
