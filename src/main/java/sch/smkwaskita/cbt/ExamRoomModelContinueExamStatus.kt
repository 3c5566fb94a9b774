/*
 * Returns the engine's current attempt status by delegating to its status call.
 */
package sch.smkwaskita.cbt

internal suspend fun continueExamStatus(e: ExamEngine): AttemptStatus = e.status()
