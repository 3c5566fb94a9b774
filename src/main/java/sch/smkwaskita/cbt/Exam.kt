/*
 * Holds one exam's schedule, timing and access settings, and works out from them whether the exam
 * can be entered or needs an access check.
 */
package sch.smkwaskita.cbt

data class Exam(
    val id: String,
    val title: String,
    val subject: String,
    val className: String,
    val kind: String,
    val status: String,
    val startsAt: String?,
    val endsAt: String?,
    val minutes: Int,
    val nativeEnabled: Boolean = false,
    val roomName: String? = null,
    val seatNumber: Int? = null,
    val accessNotice: String? = null,
    val requiresToken: Boolean = true,
    val startNotice: String? = null,
    val timingMode: String = "duration",
    val serverTime: String? = null,
    val receivedElapsed: Long = 0L,
    val roomMode: String = "onsite",
    val statusLabel: String? = null
) {
    /**
     * True only when native mode is on, there is no access notice and the status is available or
     * in_progress.
     */
    fun canEnter(): Boolean =
        nativeEnabled &&
            accessNotice == null &&
            status in setOf("available", "in_progress")

    /**
     * Closed and archived exams never need a check; whenever this returns true, canEnter returns
     * false.
     */
    fun needsAccessCheck(): Boolean =
        status !in setOf("closed", "archived") &&
            (accessNotice != null || !nativeEnabled)
}
