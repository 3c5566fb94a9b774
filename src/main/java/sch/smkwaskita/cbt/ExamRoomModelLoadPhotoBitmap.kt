/*
 * Fetches one answer photo's bitmap through the model's photos source, which may return null.
 */
package sch.smkwaskita.cbt

import android.graphics.Bitmap

internal suspend fun loadPhotoBitmap(model: ExamRoomModel, grant: ContentGrant, photo: AnswerPhoto): Bitmap? = model.photos.image(grant, photo)
