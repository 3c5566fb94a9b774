/*
 * Submits the attempt through the engine, throwing if none exists.
 */
package sch.smkwaskita.cbt

internal suspend fun submitExam(model: ExamRoomModel) {
    requireNotNull(model.engine).submit()
}
