/*
 * Returns the journal's overlay of pending answer drafts, keyed by string ID.
 */
package sch.smkwaskita.cbt

internal suspend fun openPending(engine: ExamEngine): Map<String, AnswerDraft> = engine.journal.overlay()
