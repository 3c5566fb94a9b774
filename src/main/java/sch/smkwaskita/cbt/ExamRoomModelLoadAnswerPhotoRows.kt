/*
 * Lists the answer photos for a content grant through the model's photos source.
 */
package sch.smkwaskita.cbt

internal suspend fun loadAnswerPhotoRows(model: ExamRoomModel, grant: ContentGrant): List<AnswerPhoto> = model.photos.list(grant)
