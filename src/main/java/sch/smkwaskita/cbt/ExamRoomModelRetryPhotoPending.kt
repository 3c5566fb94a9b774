/*
 * Retries outbox storage, then returns its pending JSON, or null when there is no outbox.
 */
package sch.smkwaskita.cbt

import org.json.JSONObject

internal suspend fun retryPhotoPending(model: ExamRoomModel): JSONObject? {
    model.photoOutbox?.retryStorage()
    return model.photoOutbox?.pending()
}
