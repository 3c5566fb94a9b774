/*
 * Flushes one queued item through the engine, or returns null when no engine exists.
 */
package sch.smkwaskita.cbt

internal suspend fun syncOne(model: ExamRoomModel): Boolean? = model.engine?.flushOne()
