/*
 * Device operations the controller needs; storing ownership defaults to doing nothing.
 */
package sch.smkwaskita.cbt

interface ExamModePlatform {
    fun pinning(): ExamPinning
    fun ready(): Boolean
    fun requestPinning()
    fun releasePinning()
    fun fullscreen(enabled: Boolean)
    fun rememberOwnership(owned: Boolean) {}
}
