/*
 * Tracks a capped budget of interruption time. unsafe starts timing only for background or
 * multi-window causes, and revision grows with each new cause. returned adds the elapsed time into
 * consumed. check reports the reason once the total reaches limitMs, and continueVerified succeeds
 * only with the current revision and no running timer.
 */
package sch.smkwaskita.cbt

/**
 * Small policy state machine for exam interruption windows.
 */
class InterruptionGrace(private val limitMs: Long = 60_000L) {
    var started: Long? = null
        private set
    var consumed = 0L
        private set
    var reason = "background"
        private set
    var exceeded = false
        private set
    var revision = 0L
        private set
    var awaitingContinue = false
        private set
    private var covered = false
    private var lastCause = ""
    fun unsafe(now: Long, cause: String) {
        // Repeated reports of the same cause keep the revision; it changes only for a new cause or
        // the first report after returned.
        if (!covered || cause != lastCause) {
            revision++
            covered = true
            lastCause = cause
        }
        val tracked = cause in setOf("background", "multi_window")
        if (tracked) {
            if (started == null) { started = now; reason = cause }
        } else if (started != null) returned(now)
        awaitingContinue = true
    }
    fun check(now: Long): String? {
        val s = started ?: return null
        // Fires only once. Example: limit 60000, consumed 50000, started 1000, now 11000 gives
        // 60000, so it returns reason.
        return if (!exceeded && consumed + (now - s).coerceAtLeast(0L) >= limitMs) {
            exceeded = true
            reason
        } else null
    }
    fun returned(now: Long): String? {
        val outcome = check(now)
        consumed = used(now)
        started = null
        covered = false
        // A cover/focus observed after returning is a new distraction, not proof the
        // earlier resume completed. Continue must acknowledge it again.
        return outcome
    }

    fun continueVerified(expectedRevision: Long): Boolean {
        if (started == null && !exceeded && revision == expectedRevision) {
            awaitingContinue = false
            return true
        }
        return false
    }
    /**
     * Never lowers consumed; the restored value is first clamped to 0..limitMs.
     */
    fun restore(value: Long) { consumed = maxOf(consumed, value.coerceIn(0L, limitMs)) }
    fun used(now: Long): Long = (
        consumed + (started?.let { (now - it).coerceAtLeast(0L) } ?: 0L)
        ).coerceAtMost(limitMs)
    fun reset() {
        started = null
        consumed = 0L
        awaitingContinue = false
        exceeded = false
        covered = false
        lastCause = ""
        // Bumping the revision makes a continue token taken before the reset fail.
        revision++
    }
}
