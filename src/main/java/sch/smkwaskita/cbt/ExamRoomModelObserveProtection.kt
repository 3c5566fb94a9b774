/*
 * Forwards a protection observation to the journal with a fixed true final argument.
 */
package sch.smkwaskita.cbt

internal suspend fun observeProtection(engine: ExamEngine, grant: ContentGrant, returned: Boolean, elapsed: Long): Boolean = engine.journal.observe(grant, returned, elapsed, true)
