/*
 * Returns the attempt status and throws when the model has no engine.
 */
package sch.smkwaskita.cbt

internal suspend fun pollStatus(model: ExamRoomModel) = requireNotNull(model.engine).status()
