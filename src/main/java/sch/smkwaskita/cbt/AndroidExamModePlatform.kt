package sch.smkwaskita.cbt

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class AndroidExamModePlatform(
    private val activity: Activity,
    private val resumed: () -> Boolean,
) : ExamModePlatform {
    /**
     * Maps the system lock-task state: LOCKED is app-requested or managed lock task, PINNED is
     * user screen pinning, anything else becomes Unknown.
     */
    override fun pinning(): ExamPinning = when (activity.getSystemService(ActivityManager::class.java).lockTaskModeState) {
        ActivityManager.LOCK_TASK_MODE_NONE -> ExamPinning.None
        ActivityManager.LOCK_TASK_MODE_LOCKED -> ExamPinning.Managed
        ActivityManager.LOCK_TASK_MODE_PINNED -> ExamPinning.Pinned
        else -> ExamPinning.Unknown
    }
    /**
     * Ready only when resumed, focused, not finishing or destroyed, in a single full-screen
     * window, and with the keyguard unlocked.
     */
    override fun ready() = resumed() && activity.hasWindowFocus() && !activity.isFinishing &&
        !activity.isDestroyed && !activity.isInMultiWindowMode && !activity.isInPictureInPictureMode &&
        !activity.getSystemService(KeyguardManager::class.java).isKeyguardLocked
    override fun requestPinning() = activity.startLockTask()
    override fun releasePinning() = activity.stopLockTask()
    /**
     * commit() writes synchronously and returns false on failure, which check turns into an
     * IllegalStateException.
     */
    override fun rememberOwnership(owned: Boolean) = check(
        activity.getSharedPreferences("exam_mode", Context.MODE_PRIVATE).edit()
            .putBoolean("owned", owned).commit(),
    )
    override fun fullscreen(enabled: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Set before hide or show so that, while hidden, a swipe only reveals the bars
        // temporarily.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (enabled) controller.hide(WindowInsetsCompat.Type.systemBars())
        else controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
